/*
 * Commits a profile in the background and reports the outcome through an in-page progress
 * indicator and through system notifications. The display name is resolved first on the IO
 * dispatcher. A progress operation is then opened, and its id is carried through the update and
 * the final finish call. Success, failure and thrown exceptions all end with a quiet refresh of
 * the profile list.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.SyntaxColors
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.commitAndEditProfileSilent(profileId: UUID) {
    // Returns without doing anything when the fragment is detached, since the progress notifier is
    // built from the activity.
    val activity = activity ?: return
    // Fall back to the default profile name when the name lookup fails
    val displayName = try {
        withContext(Dispatchers.IO) {
            configName(profileId)
        }
    } catch (e: Exception) {
        getString(R.string.new_profile)
    }
    val notifier = SyntaxColors.of(activity)
    val operationId = notifier.showProgress(topBarActionContainer, getString(R.string.floating_creating_config))
    try {
        if (isAdded) notifier.updateProgress(getString(R.string.submitting_config), operationId)
        val success = withContext(Dispatchers.IO) {
            commitSuccess(profileId)
        }
        if (success) {
            if (isAdded) {
                notifier.finish(operationId, true, getString(R.string.config_added_success, displayName))
            }
            notificationManager.showProfileAddSuccess(displayName, false)
            refreshProfilesQuietly()
        } else {
            // Resource lookup needs an attached fragment, so hard-coded text is used after
            // detachment. The notification still shows that text.
            val error = if (isAdded) getString(R.string.config_commit_failed) else "配置提交失败"
            if (isAdded) notifier.finish(operationId, false, shortError(error))
            notificationManager.showProfileCommitError(displayName, error)
            refreshProfilesQuietly()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val error = e.message ?: "未知错误"
        if (isAdded) notifier.finish(operationId, false, shortError(error))
        notificationManager.showProfileCommitError(displayName, error)
        refreshProfilesQuietly()
    }
}
