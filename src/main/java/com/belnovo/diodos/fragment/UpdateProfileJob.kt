/*
 * Runs a manual profile update from the config screen. A progress toast is shown in the top bar,
 * UpdateProfileProgress does the work on the IO dispatcher, and the same toast is then finished as
 * success or failure, alongside a system notification. On success, a metadata refresh starts in
 * the caller's scope and the updated profile is reloaded.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.view.FloatingStatusNotification
import com.belnovo.diodos.view.SyntaxColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 配置更新任务 — 显示更新进度、执行更新，并在失败时报告错误。
 */
class UpdateProfileJob(
    private val fragment: ConfigFragment,
    private val profile: Profile,
) {

    /** True when the update went through; false when it failed or the fragment was detached. */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val activity = fragment.activity ?: return false
        val notification = SyntaxColors.of(activity)
        // The returned id ties the later finish call, on either path, to this same toast.
        val toastId = notification.showProgress(
            fragment.topBarActionContainer,
            fragment.getString(R.string.floating_updating_subscription),
        )
        try {
            // The inner catch handles update failures; the outer one catches anything thrown while
            // reportFailure itself runs.
            try {
                withContext(Dispatchers.IO) {
                    fragment.updateProfileWithObserver(profile, activity, notification, toastId)
                }
                // 手动更新后立即从内容中提取订阅元数据。
                scope.launch(Dispatchers.IO) {
                    UpdateProfileRefreshJob(fragment, profile).invoke()
                }
                // The toast is only finished while the fragment is attached, but the system
                // notification below is posted regardless.
                if (fragment.isAdded) {
                    notification.finish(
                        toastId,
                        success = true,
                        message = fragment.getString(R.string.config_update_success, profile.name),
                    )
                }
                fragment.notificationManager.showSuccessNotification(
                    "配置更新成功",
                    "配置「${profile.name}」已成功更新",
                )
                fragment.refreshUpdatedProfileQuietly(profile.uuid)
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(notification, toastId, e.message ?: "配置更新失败")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 报告失败本身出错时的兜底处理
            reportFailure(notification, toastId, e.message ?: "未知错误")
        }
        return false
    }

    /**
     * The message goes through shortError only for the toast. The notification keeps the full text
     * in both body and log details, with the profile name prefixed.
     */
    private fun reportFailure(notification: FloatingStatusNotification, toastId: Long, msg: String) {
        if (fragment.isAdded) {
            notification.finish(
                toastId,
                success = false,
                message = fragment.shortError(msg),
            )
        }
        fragment.notificationManager.showErrorNotification(
            title = "配置更新失败",
            message = "更新 ${profile.name}: $msg",
            logDetails = "更新 ${profile.name}: $msg",
        )
    }
}
