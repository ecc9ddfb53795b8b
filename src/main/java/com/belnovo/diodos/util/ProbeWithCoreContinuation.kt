/*
 * Holds the engine, config, label and result of a suspended probeWithCore call. Resuming stores
 * the result, sets the sign bit of label and calls probeWithCore again with this object as its
 * continuation.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.MTRConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ProbeWithCoreContinuation(
    val engine: MTREngine, uCont: Continuation<Any?>?
) : ContinuationImpl(uCont) {
    var savedEngine: MTREngine? = null
    var savedConfig: MTRConfig? = null
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return engine.probeWithCore(null, 0, null, this)
    }
}
