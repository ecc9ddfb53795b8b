/*
 * Resumption state for ProfileManager.getProfileOverrideData: invokeSuspend records the result,
 * sets the label's high bit and calls back in with itself.
 */
package com.belnovo.diodos.model

import kotlin.coroutines.jvm.internal.ContinuationImpl

class GetProfileOverrideDataContinuation(
    private val manager: ProfileManager,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return manager.getProfileOverrideData(null, this)
    }
}
