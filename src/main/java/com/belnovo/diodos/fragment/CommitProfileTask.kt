/*
 * Commits one profile on the IO dispatcher while the fragment's loading indicator is on. On
 * success it toasts and reloads the profile list. On failure it posts a commit-error notification
 * and a failure toast. The indicator is switched off on both paths before any feedback is shown.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast

import com.belnovo.diodos.meta.R

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommitProfileTask(
    private val fragment: ConfigFragment,
    private val uuid: UUID,
) {
    suspend fun run() {
        try {
            fragment.showLoading(true)
            withContext(Dispatchers.IO) {
                com.belnovo.diodos.fragment.CommitProfileWork(fragment, uuid).commit()
            }
            
            fragment.showLoading(false)
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.config_commit_success), Toast.LENGTH_SHORT).show()
            fragment.loadProfiles()
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fragment.showLoading(false)
            if (!fragment.isAdded) return
            // An exception without a message falls back to the localized unknown-error text.
            val errorMsg = e.message ?: fragment.getString(R.string.unknown_error)
            fragment.notificationManager.showProfileCommitError(fragment.getString(R.string.profile), errorMsg)
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.config_commit_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
