/*
 * Fetch observer for a profile commit started from the profiles page: each status from the service
 * is posted to the UI thread, turned into stage text and shown on the floating progress entry that
 * token names. Statuses that arrive after the fragment was detached are dropped.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.view.FloatingStatusNotification

class ProfileFetchObserver(
    private val activity: FragmentActivity,
    private val fragment: ConfigFragment,
    private val notification: FloatingStatusNotification,
    private val token: Long,
) : IFetchObserver {
    override fun updateStatus(status: FetchStatus) {
        try {
            activity.runOnUiThread {
                if (!fragment.isAdded) return@runOnUiThread
                notification.updateProgress(fragment.fetchStageText(status), token)
            }
        } catch (e: Exception) {
            Log.e("ConfigFragment", "Failed to update progress: " + e.message)
        }
    }
}
