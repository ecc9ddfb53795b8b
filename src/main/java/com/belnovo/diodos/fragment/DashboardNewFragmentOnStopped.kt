/*
 * Cleans up the dashboard after the service stops. It returns early if the fragment is detached or
 * its start button views are not bound. Otherwise it clears any pending starting animation and
 * lets the traffic manager record the stop. A non-blank cause is shown in a dialog, with a toast
 * as fallback. Finally it stops traffic updates, resets the counters and refreshes the status.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast

import com.belnovo.diodos.dialog.DisableAppLockDialog

internal suspend fun DashboardNewFragment.onStoppedCleanup(cause: String?) {
    if (!isAdded || context == null) {
        Log.w("DashboardNewFragment", "Fragment not attached, skipping onStopped")
        return
    }
    if (startButtonText == null || startButton == null) {
        Log.w("DashboardNewFragment", "UI components not initialized yet, skipping onStopped")
        return
    }
    // Only a start still in progress needs its animation cleared and the button restored.
    if (isStarting) {
        hideStartingAnimation()
        updateStartButton()
    }
    // A failure here is only logged, so the error dialog and the final reset below still run.
    try {
        connectionTrafficManager.onServiceStopped()
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to save connection traffic manager: ${e.message}")
    }
    if (!cause.isNullOrBlank()) {
        Log.e("DashboardNewFragment", "=== SHOWING ERROR DIALOG ===")
        Log.e("DashboardNewFragment", "Error cause: $cause")
        try {
            if (isAdded && context != null) {
                DisableAppLockDialog(requireContext(), cause, 1).show()
            } else {
                Log.w("DashboardNewFragment", "Fragment not attached, cannot show error dialog")
            }
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Failed to show error dialog", e)
            try {
                Toast.makeText(context, "服务启动失败: $cause", Toast.LENGTH_LONG).show()
            } catch (toastException: Exception) {
                Log.e("DashboardNewFragment", "Failed to show toast as fallback", toastException)
            }
        }
    } else {
        Log.d("DashboardNewFragment", "No error cause, normal stop")
    }
    stopTrafficUpdates()
    resetTrafficStats(true)
    updateStatus()
}
