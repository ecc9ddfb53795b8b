/*
 * Waits 200 ms, then sets the modern toggle from getActualClashRunning and isServiceStopping. Any
 * exception is logged instead of thrown.
 */
package com.belnovo.diodos

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Check service state after a short delay
 */
suspend fun MainActivity.checkServiceStateDelayed() {
    try {
        delay(200) // Small delay before checking
        
        // Stops early if the activity is closing or has no modern design.
        if (isDestroyed || isFinishing || modernDesign == null) return
        
        // Toggle shows running only when the service is up and not stopping
        if (getActualClashRunning() && !isServiceStopping) {
            modernDesign?.updateServiceToggleState(true, false)
        } else {
            modernDesign?.updateServiceToggleState(false, false)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error in delayed service state check", e)
    }
}
