/*
 * Resumption state for ProfileManager.updateProfileOverrideData: each resume stores the result,
 * sets the label's sign bit without clearing its low bits, and re-enters that method.
 */
package com.belnovo.diodos.model

import kotlin.coroutines.jvm.internal.ContinuationImpl

class UpdateProfileOverrideDataContinuation(
    private val manager: ProfileManager,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var localManager: ProfileManager? = null
    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return manager.updateProfileOverrideData(null, null, this)
    }
}
