/*
 * Keeps the suspension state of createOptimizedEnhancedBackupZipBytes between suspensions. When
 * resumed, invokeSuspend records the delivered result, flags label and passes this object back
 * into that function so it picks up at the saved step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belnovo.diodos.manager

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CreateOptimizedEnhancedBackupZipBytesContinuation(
    private val manager: BackupRestoreManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0

    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells the receiving function that this continuation is resuming rather than
        // starting a new call.
        label = label or Int.MIN_VALUE
        // Re-enters the suspend function's state machine with this continuation
        return (manager::createOptimizedEnhancedBackupZipBytes as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
