/*
 * Holds the paused state of the manager's prepareEffectiveForProfile while it is suspended,
 * including a saved UUID, mutex and two locals needed to continue.
 */
package com.belnovo.diodos.util

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

private class PrepareEffectiveForProfileContinuation(
    private val manager: JsOverrideManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var savedUuid: UUID? = null
    var savedMutex: Mutex? = null
    var savedLocal0: Any? = null
    var savedLocal1: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit of label before re-entering with this object is the Kotlin
        // coroutine convention that marks the call as a resumption rather than a fresh call.
        label = label or Integer.MIN_VALUE
        return manager.prepareEffectiveForProfile(null, null, this)
    }
}
