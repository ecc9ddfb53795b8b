/*
 * Imports config text as a new profile while a floating progress notification walks through named
 * stages. Parsing only decides a pause length; the text is then given a uuid, written and
 * submitted on the IO dispatcher, in that order since each step uses the uuid from the first.
 * Activation follows only when no profile was active before. Any exception ends the progress as
 * failed, posts an error notification and still refreshes the profile list.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigParser
import com.belnovo.diodos.view.SyntaxColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.importConfigFromContentWithProgress(content: String, fileName: String) {
    // Without an activity there is no context for the notification, so nothing is shown and the
    // import never starts.
    val context = activity ?: return
    val notification = SyntaxColors.of(context)

    // The returned id links every stage update and the final finish call to this one progress
    // display.
    val progressId = notification.showProgress(
        topBarActionContainer,
        getString(R.string.floating_importing_file),
    )

    try {
        // Stage: reading file
        fun reportStage(msg: String) {
            // Updates are skipped once the fragment is detached, yet the import steps keep
            // running.
            if (isAdded) {
                notification.updateProgress(msg, progressId)
            }
        }
        reportStage(getString(R.string.floating_stage_reading_file))
        delay(300)

        // Stage: parsing content
        reportStage(getString(R.string.floating_stage_parsing_content))
        delay(400)

        // Stage: validating format
        reportStage(getString(R.string.floating_stage_validating_format))
        delay(300)

        // Stage: checking dependencies
        reportStage(getString(R.string.floating_stage_checking_dependencies))
        // The parse result only sets the next pause, 300 ms with any proxy or rule providers and
        // 200 ms without; a parse exception jumps to the catch block.
        val parseResult = ConfigParser.parseConfig(content)
        val hasProviders = parseResult.proxyProviders.isNotEmpty() || parseResult.ruleProviders.isNotEmpty()
        delay(if (hasProviders) 300L else 200L)

        // Stage: creating profile
        reportStage(getString(R.string.floating_stage_creating_profile))
        delay(200)

        val uuid = withContext(Dispatchers.IO) {
            createFileProfile(this@importConfigFromContentWithProgress, fileName)
        }

        // Stage: writing config
        reportStage(getString(R.string.floating_stage_writing_config))
        delay(300)

        withContext(Dispatchers.IO) {
            writeImportedProfileContent(uuid, content)
        }

        // 提交配置
        reportStage(getString(R.string.submitting_config))
        val isSuccess = withContext(Dispatchers.IO) {
            commitImportedProfile(this@importConfigFromContentWithProgress, uuid, context, notification, progressId)
        }

        // On a failed submit the progress ends with the invalid-format message and activation is
        // never tried.
        if (!isSuccess) {
            if (isAdded) {
                notification.finish(
                    progressId,
                    false,
                    getString(R.string.floating_import_invalid_format),
                )
            }
            notificationManager.showProfileCommitError(fileName, "配置提交失败")
            return
        }

        val hadActiveProfile = withContext(Dispatchers.IO) {
            currentActiveProfile()
        }
        // A null result means no profile was active, so the new one is activated; any non-null
        // result leaves activateSuccess false.
        val shouldActivate = hadActiveProfile == null
        val activateSuccess = if (shouldActivate) {
            reportStage(getString(R.string.activating_config))
            delay(300)
            withContext(Dispatchers.IO) {
                activateImportedProfile(uuid)
            }
        } else false

        if (isAdded) {
            val finalMessage = when {
                shouldActivate && activateSuccess -> getString(R.string.floating_import_success_activated, fileName)
                shouldActivate && !activateSuccess -> getString(R.string.floating_import_success_activate_failed, fileName)
                else -> getString(R.string.floating_import_success, fileName)
            }
            notification.finish(progressId, true, finalMessage)
        }

        notificationManager.showSuccessNotification("配置导入成功", "配置「$fileName」已成功导入")
        refreshProfilesQuietly()
        if (shouldActivate && activateSuccess) {
            mainDesign?.setProfileName(fileName)
        }

    } catch (e: Exception) {
        val message = e.message ?: "未知错误"
        if (isAdded) {
            notification.finish(
                progressId,
                false,
                shortError(message),
            )
        }
        notificationManager.showErrorNotification("配置导入失败", "导入 $fileName: $message", "导入 $fileName: $message")
        refreshProfilesQuietly()
    }
}
