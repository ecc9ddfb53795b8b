/*
 * Ends the app's own process once it is in the background: only the process named after the
 * package qualifies, and it stops if the process lifecycle is at least STARTED or
 * ApplicationObserver reports the app visible. Visibility is checked again after a cancellation
 * check, then Remote.service is unbound, and after a 500 ms pause the process exits. Any exception
 * is logged and not rethrown.
 */
package com.belnovo.diodos.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.belnovo.diodos.common.log.Log
import com.belnovo.diodos.remote.Remote

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun ApplicationObserver.killFrontendProcess() {
    try {
        val processName = context.getCurrentProcessName()
        val mainPkgName = context.packageName
        
        // Other processes of the app are never ended here.
        if (processName != mainPkgName) {
            Log.w("LightweightModeManager: Current process is not main process ($processName), skipping termination")
            return
        }
        
        val lifecycleStarted = ProcessLifecycleOwner.get()
            .lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // A failing read counts as not visible, which leaves only the lifecycle state to stop the
        // exit.
        val appVisibleFlag = try {
            ApplicationObserver.appVisible
        } catch (e: Exception) {
            false
        }
        
        if (lifecycleStarted || appVisibleFlag) {
            return
        }

        currentCoroutineContext().ensureActive()

        // This second read lets a return to the foreground since the first check still stop the
        // exit.
        val finalAppVisibleFlag = try {
            ApplicationObserver.appVisible
        } catch (e: Exception) {
            false
        }
        
        if (finalAppVisibleFlag) {
            return
        }

        try {
            Remote.service.unbind()
        } catch (e: Exception) {
            android.util.Log.e("Diodos", "LightweightModeManager: Failed to unbind remote service", e)
        }

        currentCoroutineContext().ensureActive()

        // If the coroutine is cancelled during this pause, the next check stops the exit.
        delay(500)
        currentCoroutineContext().ensureActive()

        System.exit(0)
    } catch (e: Exception) {
        android.util.Log.e("Diodos", "LightweightModeManager: Failed to terminate frontend process", e)
    }
}
