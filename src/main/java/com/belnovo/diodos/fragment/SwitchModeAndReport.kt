/*
 * Asks the fragment's mode manager to switch to the named mode and shows a short toast for
 * success, failure or an exception. On success it also records the new mode and refreshes the
 * outbound mode UI. The finally block always hands control to modeSwitchFinished through the given
 * scope.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Switches the global mode via [ModeManager]. Show loading, toast result, update UI.
 */
suspend fun switchModeAndReport(
    scope: CoroutineScope,
    fragment: DashboardNewFragment,
    modeName: String,
) {
    try {
        // Show loading state for mode switch
        val previousMode = fragment.currentMode
        // The flag is raised before the suspending switch call, and nothing in this function
        // lowers it again.
        fragment.isModeChanging = true
        val switched = fragment.modeManager.switchMode(modeName)

        if (switched) {

            // Update current mode
            fragment.currentMode = modeName
            Toast.makeText(fragment.context, fragment.getString(R.string.mode_switched_to, modeName), Toast.LENGTH_SHORT).show()
            // Ensure mode UI reflects final state
            fragment.updateOutboundModeUI()
            Log.d("DashboardNewFragment", "Mode switch completed: $modeName")
        } else {
            Toast.makeText(fragment.context, fragment.getString(R.string.mode_switch_failed), Toast.LENGTH_SHORT).show()
        }

        
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to switch mode", e)
        Toast.makeText(fragment.context, fragment.getString(R.string.mode_switch_failed_with_error, e.message), Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on success, on failure and after an exception alike, and it is launched as its
        // own coroutine on scope rather than awaited here.
        scope.launch { fragment.clearModeChangingAfterDelay() }
    }
}
