/*
 * Resumption state for ProfileManager.readProfileContent; each resume saves the result and
 * re-enters that method with itself.
 */
package com.belnovo.diodos.model

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReadProfileContentContinuation(
    private val manager: ProfileManager,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var localManager: ProfileManager? = null
    var uuid: UUID? = null
    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing sets the high bit while keeping the low bits, so the recorded resume point is
        // unchanged.
        this.label = this.label or Int.MIN_VALUE
        return manager.readProfileContent(null, this)
    }
}
