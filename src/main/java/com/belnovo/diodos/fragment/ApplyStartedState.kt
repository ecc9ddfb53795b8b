/*
 * Moves the dashboard into its started state once Clash reports that it started. When running is
 * confirmed, it sets the running flag, stops the starting animation and the polling job, and
 * redraws the start button. It then resets connection traffic tracking, re-sends the user's saved
 * mode to Clash, refreshes the status and schedules the ranking update on scope. Each of the two
 * service calls has its own try, so a failure in one does not skip the steps after it.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies the "Clash started" state to [DashboardNewFragment].
 * [scope] is used to launch the delayed ranking update.
 */
suspend fun applyStartedState(scope: CoroutineScope, fragment: DashboardNewFragment) {
    if (!fragment.isAdded || fragment.context == null) return
    if (fragment.startButtonText == null || fragment.startButton == null) {
        Log.w("DashboardNewFragment", "UI components not initialized yet, skipping onStarted")
        return
    }

    // Only update UI if Clash is confirmed to be actually running
    if (fragment.actualClashRunning) {
        fragment.isClashRunning = true

        // Service confirmed running, hide connecting state
        fragment.hideStartingAnimation()

        // Stop polling since service is now running
        fragment.startingPollingJob?.cancel()
        // The field is cleared after cancelling so it no longer holds the finished job.
        fragment.startingPollingJob = null

        // Update to started state
        fragment.updateStartButton()
    }

    // Reset connection traffic manager when service starts
    try {
        fragment.connectionTrafficManager.onServiceStarted()
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to reset connection traffic manager: ${e.message}")
    }

    // Re-apply user's selected mode to Clash
    try {
        val userMode = fragment.modeManager.getCurrentModeSync()
        val switched = fragment.modeManager.switchMode(userMode)

        if (switched) {
            // currentMode changes only when Clash accepted the mode; otherwise the old value
            // stays.
            fragment.currentMode = userMode
        } else {
            Log.w("DashboardNewFragment", "Failed to apply user mode to Clash: $userMode")
        }
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Error applying user mode to Clash", e)
    }

    fragment.updateStatus()

    // Delay ranking update
    scope.launch {
        updateRankingAfterDelay(fragment)
    }
}
