/*
 * Handles the buttons of the service's notifications: "stop" on the status notification asks for
 * the service to stop, and "retry" on the resource-download notification retries the failed
 * providers in the core. Runs in the service's process, where the core lives.
 */
package com.belnovo.diodos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.service.clash.ResourceDownloadReporter
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intents.ACTION_NOTIFICATION_STOP_SERVICE -> context.stopClashService()
            Intents.ACTION_RETRY_RESOURCE_DOWNLOAD -> {
                val pending = goAsync()
                Global.launch {
                    try {
                        ResourceDownloadReporter.retry(context.applicationContext)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
