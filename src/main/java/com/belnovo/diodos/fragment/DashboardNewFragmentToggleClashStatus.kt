/*
 * Sends a toggle request to the main design if the fragment is attached. On failure it clears the
 * stopping flag, resyncs the running flag with the actual state and restores the button.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import com.belnovo.diodos.design.FlyMainDesign

internal fun DashboardNewFragment.requestToggleClashStatus() {
    try {
        if (!isAdded || context == null) return
        mainDesign?.request(FlyMainDesign.Request.ToggleService)
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to toggle clash status", e)
        isStopping = false
        isClashRunning = actualClashRunning
        if (isStarting) {
            hideStartingAnimation()
        }
        updateStartButton()
    }
}
