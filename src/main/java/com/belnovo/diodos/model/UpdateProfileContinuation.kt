/*
 * Resumption state for ProfileManager.updateProfile; invokeSuspend saves the result, flags the
 * label's high bit and re-calls updateProfile with itself.
 */
package com.belnovo.diodos.model

import kotlin.coroutines.jvm.internal.ContinuationImpl

class UpdateProfileContinuation(
    private val manager: ProfileManager,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return manager.updateProfile(null, null, this)
    }
}
