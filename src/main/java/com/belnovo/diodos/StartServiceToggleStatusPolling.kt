/*
 * Waits for the clash service to come up, then shows the modern toggle as started, or resets it on
 * timeout or error. Each round makes a new StatusClient and checks the current profile, the
 * running broadcast flag and the tunnel query.
 */
package com.belnovo.diodos

import android.util.Log

import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.remote.StatusClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polling helper used by MainActivity to verify that the clash service has
 * actually started before turning off the “busy” animation.
 */
internal suspend fun MainActivity.startServiceToggleStatusPolling(scope: CoroutineScope) {
    // Poll for service status to confirm it has started
    try {
        // startTime is taken before the 2000 ms initial delay, so that delay counts toward the
        // 45000 ms limit, leaving about 43 one-second rounds.
        val startTime = System.currentTimeMillis()
        delay(2000) // Initial delay to let service start
        val timeoutDuration = 45000 // 45 seconds timeout
        val pollInterval = 1000L // Check every 1 second

        // Continue polling until service is confirmed running or timeout
        while (scope.isActive && (System.currentTimeMillis() - startTime) <= timeoutDuration) {
            var isStarted = false
            try {
                val hasProfile = StatusClient(this).currentProfile() != null
                val clashRunning = Remote.broadcasts.clashRunning
                // A failed tunnel query only means the tunnel is not ready yet
                val isTunnelReady = try {
                    clashManager.queryTunnelState()
                    true
                } catch (_: Exception) { false }

                // A profile alone is not enough; it must come with either the running broadcast or
                // a tunnel query that did not throw.
                isStarted = hasProfile && (clashRunning || isTunnelReady)
            } catch (e: Exception) {
                // Any failure leaves isStarted false, so polling continues instead of stopping
                // early.
                Log.w("MainActivity", "Error checking service status: ${e.message}")
            }

            if (isStarted) {
                if (useModernNavigation) {
                    modernDesign?.updateServiceToggleState(true, false)
                }
                // Returning here skips the reset below, so the toggle is reset only when no round
                // succeeded.
                return
            }

            delay(pollInterval)
        }

        // Only log the timeout if scope is still active (not cancelled)
        if (scope.isActive) {
            Log.w("MainActivity", "Service toggle status polling timeout")
        }
        // If we get here, service didn't start within timeout
        Log.w("MainActivity", "Service failed to start within timeout, stopping toggle animation")
        if (useModernNavigation) {
            modernDesign?.updateServiceToggleState(false, false)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Cancellation of the calling coroutine is passed on above and does not reach this
        // handler.
        Log.e("MainActivity", "Error in service toggle status polling", e)
        // Ensure service toggle is stopped on error
        if (useModernNavigation) {
            modernDesign?.updateServiceToggleState(false, false)
        }
    }
}
