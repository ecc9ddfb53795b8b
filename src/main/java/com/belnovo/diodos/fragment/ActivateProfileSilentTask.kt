/*
 * Adds a profile in the background and reports each stage through one floating progress handle,
 * created before any work starts. The commit runs on the IO dispatcher, and its fetch progress is
 * mirrored into that handle. Then a background sync is launched and not awaited, and the profile
 * is activated only if none was active. Last come a success notification and a quiet profile
 * refresh. A commit failure gets its own commit-error notification and ends the flow early; any
 * later exception lands in the outer catch.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.SyntaxColors

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivateProfileSilentTask(
    private val fragment: ConfigFragment,
    private val name: String,
    private val uuid: UUID,
) {
    suspend fun activate(scope: CoroutineScope) {
        // A detached fragment has no activity, so nothing is shown or committed.
        val activity = fragment.activity ?: return
        val manager = SyntaxColors.of(activity)
        val handle = manager.showProgress(
            fragment.topBarActionContainer,
            fragment.getString(R.string.floating_adding_subscription),
        )
        try {
            if (fragment.isAdded) {
                manager.updateProgress(fragment.getString(R.string.submitting_config), handle)
            }
            // Mirrors the commit's fetch progress in the floating status.
            val fetchObserver = ProfileFetchObserver(activity, fragment, manager, handle)
            try {
                withContext(Dispatchers.IO) {
                    fragment.commitProfileWithObserver(uuid, fetchObserver)
                }
            } catch (e: Exception) {
                val error = e.message ?: "配置处理失败"
                if (fragment.isAdded) {
                    manager.finish(handle, false, fragment.shortError(error))
                }
                fragment.notificationManager.showProfileCommitError(name, error)
                // Returning here keeps the outer catch from reporting the same failure a second
                // time.
                return
            }
            // Background work for the committed profile; not awaited.
            scope.launch(Dispatchers.IO) {
                fragment.extractSubscriptionInfo(uuid)
            }
            if (fragment.isAdded) {
                manager.updateProgress(fragment.getString(R.string.activating_config), handle)
            }
            // Only activate the new profile when no profile is active yet.
            val activeBefore = withContext(Dispatchers.IO) { fragment.currentActiveProfile() }
            val needsActivate = activeBefore == null
            val activateOk = if (needsActivate) {
                withContext(Dispatchers.IO) { fragment.activateImportedProfile(uuid) }
            } else {
                false
            }

            // Show the final result in the same progress notification.
            if (fragment.isAdded) {
                // Example: if no profile was active and activateAndCheck returned false, the
                // second branch shows the activate-failed text. A non-null activeBefore always
                // reaches else.
                val doneText = when {
                    needsActivate && activateOk ->
                        fragment.getString(R.string.config_added_success_and_activated, name)
                    needsActivate ->
                        fragment.getString(R.string.config_added_success_but_activate_failed, name)
                    else ->
                        fragment.getString(R.string.config_added_success, name)
                }
                manager.finish(handle, true, doneText)
            }
            fragment.notificationManager.showProfileAddSuccess(
                name,
                isActive = needsActivate && activateOk,
            )
            fragment.refreshProfilesQuietly()
            if (needsActivate && activateOk) {
                fragment.mainDesign?.setProfileName(name)
            }
        } catch (e: Exception) {
            val errMsg = e.message ?: "未知错误"
            if (fragment.isAdded) {
                manager.finish(handle, false, fragment.shortError(errMsg))
            }
            fragment.notificationManager.showErrorNotification(
                "配置添加失败", "添加 $name: $errMsg", "添加 $name: $errMsg",
            )
            // Refreshing on failure too matters because this catch also covers errors raised after
            // the commit step succeeded.
            fragment.refreshProfilesQuietly()
        }
    }

}
