/*
 * Resumption state for ProfileManager.getProfile; invokeSuspend stores the resumed result and
 * re-enters getProfile with null arguments and this continuation.
 */
package com.belnovo.diodos.model

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class GetProfileContinuation(
    private val manager: ProfileManager,
    continuation : Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var localManager: ProfileManager? = null
    var uuid: Any? = null
    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing keeps the low bits, so the stored resume point stays intact while the high bit is
        // set.
        this.label = this.label or Int.MIN_VALUE
        return manager.getProfile(null, this)
    }
}
