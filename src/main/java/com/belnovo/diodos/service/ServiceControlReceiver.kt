/*
 * Handles broadcasts that ask to start or stop the Clash service. A start request names a mode by
 * its wire value. Under ServiceController.lock the receiver then starts that mode, ignores a
 * repeat request, or records it as pending and stops the service now running. The shared fields
 * pending, starting, stopping and cancelStarting are changed here only inside that lock, and the
 * actual stop and start calls happen after leaving it. Stop requests go straight to
 * ServiceController.requestStop.
 */
package com.belnovo.diodos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.log.Log

class ServiceControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intents.ACTION_CLASH_REQUEST_START -> {
                val wireValue = intent.getStringExtra("service_mode")
                // A missing extra, or one that matches no entry's wireValue, leaves mode null.
                val mode = ClashServiceMode.entries.firstOrNull { it.wireValue == wireValue }
                if (mode == null) {
                    Log.w("Ignore Clash start request without a service mode")
                    return
                }
                val appContext = context.applicationContext
                val serviceToResume: ClashServiceMode?
                val next: ClashServiceMode?
                // Decide under the lock which service to stop and which to start
                synchronized(ServiceController.lock) {
                    val current = ServiceController.current
                    when {
                        // Nothing is running or starting, so the mode is marked as starting and is
                        // started after the lock is released.
                        current == null && ServiceController.starting == null -> {
                            ServiceController.pending = mode
                            ServiceController.cancelStarting = false
                            ServiceController.starting = mode
                            serviceToResume = mode
                            next = null
                        }
                        // The requested mode already runs and is not stopping, so any earlier
                        // pending request is dropped and nothing is stopped or started.
                        current == mode && !ServiceController.stopping -> {
                            ServiceController.pending = null
                            serviceToResume = null
                            next = null
                        }
                        // Another mode runs, or this one is stopping, so the request becomes
                        // pending. Only the first such request sets stopping and stops the current
                        // service; later ones just replace pending.
                        current != null -> {
                            ServiceController.pending = mode
                            serviceToResume = null
                            next = if (ServiceController.stopping) {
                                null
                            } else {
                                ServiceController.stopping = true
                                current
                            }
                        }
                        else -> {
                            // No service is current but a start is underway, so the newer mode
                            // replaces pending and no second start is issued.
                            ServiceController.pending = mode
                            ServiceController.cancelStarting = false
                            serviceToResume = null
                            next = null
                        }
                    }
                }
                // The running flag and current profile are cleared before the stop call is made.
                if (next != null) {
                    val hadRunningService = StatusProvider.serviceRunning
                    ServiceController.setServiceRunning(false)
                    StatusProvider.currentProfile = null
                    ServiceController.stopService(appContext, next)
                }
                // This call is made outside the synchronized block, so the lock is not held while
                // the service starts.
                if (serviceToResume != null) ServiceController.startService(appContext, serviceToResume)
            }
            Intents.ACTION_CLASH_REQUEST_STOP -> {
                ServiceController.requestStop(context.applicationContext)
            }
        }
    }
}
