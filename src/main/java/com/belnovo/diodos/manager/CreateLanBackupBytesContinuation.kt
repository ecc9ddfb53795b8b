/*
 * Keeps the suspension state of createLanBackupBytes, with label holding the step to resume at and
 * result the value delivered on resumption. invokeSuspend stores that value and calls
 * createLanBackupBytes again with this same object, so the work continues from the saved step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belnovo.diodos.manager

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CreateLanBackupBytesContinuation(
    private val manager: BackupRestoreManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var stateManager: BackupRestoreManager? = null

    var label: Int = 0

    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this object as an existing continuation being resumed, not a
        // fresh caller.
        label = label or Int.MIN_VALUE
        // Re-enters the suspend function's state machine with this continuation
        return (manager::createLanBackupBytes as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
