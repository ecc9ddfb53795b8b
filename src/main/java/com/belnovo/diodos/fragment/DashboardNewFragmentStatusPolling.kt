/*
 * Waits for the service to come up after a start request. It checks actualClashRunning every 500
 * ms for up to 30 s, while the fragment stays attached and isStarting stays set. Once the service
 * is running, it marks it running and refreshes the button and status. On timeout or error it
 * stops the starting animation instead, and cancellation just returns.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun DashboardNewFragment.pollStartStatus() {
    try {
        val startTime = System.currentTimeMillis()
        val pollInterval = 500L
        val maxWaitTime = 30000L
        
        while (isStarting && isAdded && context != null) {
            val elapsed = System.currentTimeMillis() - startTime
            
            // With 500 ms steps, this cap allows about 60 checks.
            if (elapsed > maxWaitTime) {
                Log.w("DashboardNewFragment", "Status polling timeout")
                break
            }
            
            val clashRunning = actualClashRunning
            if (clashRunning) {
                isClashRunning = true
                hideStartingAnimation()
                updateStartButton()
                updateStatus()
                break
            }
            delay(pollInterval)
        }
        
        if (isStarting && !actualClashRunning) {
            Log.w("DashboardNewFragment", "Service failed to start, stopping animation")
            hideStartingAnimation()
            updateStartButton()
        }
    } catch (e: CancellationException) {
        return
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Error in status polling", e)
        hideStartingAnimation()
        updateStartButton()
    }
}
