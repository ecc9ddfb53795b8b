/*
 * Keeps the suspended state of processJavaScriptOverride, including a saved manager reference, so
 * the method can continue from where it paused.
 */
package com.belnovo.diodos.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ProcessJavaScriptOverrideContinuation(
    private val manager: JsOverrideManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var savedManager: JsOverrideManager? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // Re-enters the method with this object, whose flagged label marks a resumption.
        return manager.processJavaScriptOverride(null, null, this)
    }
}
