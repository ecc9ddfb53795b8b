/*
 * Resumption state for ProfileManager.updateProfileParallel; invokeSuspend stores the result, sets
 * the label's high bit and re-enters that method with itself.
 */
package com.belnovo.diodos.model

import kotlin.coroutines.jvm.internal.ContinuationImpl

class UpdateProfileParallelContinuation(
    private val manager: ProfileManager,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return manager.updateProfileParallel(null, this)
    }
}
