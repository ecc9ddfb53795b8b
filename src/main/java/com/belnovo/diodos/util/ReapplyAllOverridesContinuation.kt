/*
 * Carries the state of reapplyAllOverrides across suspensions: the mutex and whether it is locked,
 * enabled scripts, linked overrides, the active profile, collected results and the loop position.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.Profile
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state for reapplyAllOverrides.
 */
private class ReapplyAllOverridesContinuation(
    private val manager: JsOverrideManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var result: Any? = null
    var label: Int = 0
    var savedMutex: Any? = null
    var savedLocal1: Any? = null
    var savedEnabledScripts: List<*>? = null
    var savedLinkedOverrides: List<*>? = null
    /**
     * The iterator and three indices record the loop position, so work continues from the item
     * where the method suspended.
     */
    var savedIterator: Iterator<*>? = null
    var savedActiveProfile: Profile? = null
    var savedResults: List<*>? = null
    var savedIndex0: Int = 0
    var savedIndex1: Int = 0
    var savedIndex2: Int = 0
    var savedMutexLocked: Boolean = false

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit in label tells reapplyAllOverrides that this call resumes a suspension.
        label = label or Integer.MIN_VALUE
        return manager.reapplyAllOverrides(null, false, null, false, this)
    }
}
