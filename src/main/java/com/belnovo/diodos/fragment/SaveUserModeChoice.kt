/*
 * Switches the outbound mode through modeManager. On success it records the mode in currentMode
 * and refreshes the mode UI. A false result or a thrown exception shows a short failure toast
 * instead, and the exception case includes its message.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R

internal suspend fun DashboardNewFragment.saveUserModeChoice(mode: String) {
        try {
            if (modeManager.switchMode(mode)) {
                currentMode = mode
                // Update UI
                updateOutboundModeUI()
                Log.d("DashboardNewFragment", "User choice saved and notified: $mode")
            } else {
                Toast.makeText(context, getString(R.string.mode_switch_failed), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Failed to save user choice", e)
            Toast.makeText(context, getString(R.string.mode_switch_failed_with_error, e.message), Toast.LENGTH_SHORT).show()
        }
    }
