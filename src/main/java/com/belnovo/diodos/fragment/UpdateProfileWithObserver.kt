/*
 * Runs a single profile update through profileManager with an observer. Each status callback is
 * posted to the UI thread, turned into stage text and shown on the floating notification under the
 * given token.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.view.FloatingStatusNotification

/**
 * 通过观察者模式执行配置更新并回报每阶段进度
 */
suspend fun ConfigFragment.updateProfileWithObserver(
    profile: Profile,
    activity: FragmentActivity,
    notification: FloatingStatusNotification,
    token: Long
): Any? {
    val observer = object : IFetchObserver {
        override fun updateStatus(status: FetchStatus) {
            try {
                activity.runOnUiThread {
                    // Status callbacks that arrive after the fragment is detached are dropped.
                    if (!this@updateProfileWithObserver.isAdded) return@runOnUiThread
                    val statusText = fetchStageText(status)
                    notification.updateProgress(statusText, token)
                }
            } catch (e: Exception) {
                Log.e("ConfigFragment", "Failed to update progress: " + e.message)
            }
        }
    }
    // The manager's result is returned unchanged.
    return profileManager.updateProfile(profile.uuid, observer)
}
