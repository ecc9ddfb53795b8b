/*
 * Reacts to a profile change by pausing 100 ms and then running the manager's config switch, and
 * only logs any failure.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Handle profile changed event
 */
internal suspend fun handleProfileChanged(manager: JsOverrideManager) {
    try {
        delay(100)

        manager.handleConfigSwitch()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("JsOverrideManager", "Failed to handle profile change", e)
    }
}
