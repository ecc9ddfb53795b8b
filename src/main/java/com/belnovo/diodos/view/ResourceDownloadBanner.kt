/*
 * Shows the progress of resource downloads (geo files and rule/proxy providers) in the activity's
 * floating status pill while the activity is started. It listens for the broadcasts
 * ResourceDownloadReporter sends: "running" opens or updates the pill with done/total and the
 * current item, and "success", "partial" or "failed" end it with the result.
 */
package com.belnovo.diodos.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.meta.R

class ResourceDownloadBanner(private val activity: FragmentActivity) : DefaultLifecycleObserver {

    /** Token of the pill entry of the download in progress, null while none is shown. */
    private var token: Long? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra("resource_state") ?: return
            val done = intent.getIntExtra("resource_done", 0)
            val total = intent.getIntExtra("resource_total", 0)
            val current = intent.getStringExtra("resource_current").orEmpty()
            val notification = SyntaxColors.of(activity)
            when (state) {
                "running" -> {
                    val title = activity.getString(R.string.resource_download_content, done, total, current)
                    val shown = token
                    if (shown == null) {
                        token = notification.showProgress(null, title)
                    } else {
                        notification.updateProgress(title, shown)
                    }
                }
                else -> {
                    val failed = intent.getStringArrayListExtra("resource_failed").orEmpty()
                    val message = if (state == "success" && failed.isEmpty()) {
                        activity.getString(R.string.resource_download_title)
                    } else {
                        activity.getString(R.string.resource_download_failed_short, failed.size)
                    }
                    val shown = token ?: notification.showProgress(null, activity.getString(R.string.resource_download_title))
                    notification.finish(shown, state == "success" && failed.isEmpty(), message)
                    token = null
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (registered) return
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter(Intents.ACTION_RESOURCE_DOWNLOAD_PROGRESS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        registered = true
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!registered) return
        activity.unregisterReceiver(receiver)
        registered = false
    }
}
