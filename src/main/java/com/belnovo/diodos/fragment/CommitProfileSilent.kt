/*
 * Commits the profile with this uuid off the main thread, then reports the result: a success toast
 * followed by a quiet profile refresh, or an error notification plus a failure toast.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * 静默提交配置
 */
suspend fun ConfigFragment.commitProfileSilent(uuid: UUID) {
    try {
        // The work runs on the IO dispatcher and execution resumes on the caller's context before
        // the toasts, so any exception from the work lands in the catch below.
        withContext(Dispatchers.IO) {
            CommitProfileSilentWork(this@commitProfileSilent, uuid).commit()
        }
        
        // 提交成功
        Toast.makeText(
            requireContext(),
            getString(R.string.config_commit_success),
            Toast.LENGTH_SHORT
        ).show()
        
        refreshProfilesQuietly()
        
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 通知提交失败
        val errorMessage = e.message ?: getString(R.string.unknown_error)
        notificationManager.showProfileCommitError(getString(R.string.profile), errorMessage)
        
        Toast.makeText(
            requireContext(),
            getString(R.string.config_commit_failed),
            Toast.LENGTH_SHORT
        ).show()
    }
}
