/*
 * Drives the update of all providers. It shows a starting toast, runs the parallel batch on the IO
 * dispatcher, and counts the successes and failures. It then reports them with a toast and delayed
 * alert dialogs, syncs subscription info if anything succeeded, and finally reloads the list. The
 * toasts and dialogs run in the caller's coroutine context, so the caller is expected to be on the
 * main thread.
 */
package com.belnovo.diodos.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import kotlin.jvm.internal.Ref
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateAllProvidersJob(private val activity: ProvidersActivity, private val allProviders: java.util.ArrayList<Provider>) {
    suspend fun execute() {
        try {
            android.widget.Toast.makeText(activity, activity.getString(R.string.updating_all_providers), android.widget.Toast.LENGTH_SHORT).show()

            var successCount = 0
            var failureCount = 0
            val failureMsg = mutableListOf<String>()

            // 并行更新所有Provider
            val results = withContext(Dispatchers.IO) {
                ProviderUpdateBatch(activity, allProviders).execute()
            }

            // ProviderUpdateTask always supplies a message on failure, so failureMsg ends up the
            // same size as failureCount.
            results.forEach { (success, error) ->
                if (success) {
                    successCount++
                } else {
                    failureCount++
                    error?.let { failureMsg.add(it) }
                }
            }

            // 显示结果
            if (failureCount == 0) {
                // This branch means every provider succeeded, so successCount equals
                // allProviders.size, for example 5 of 5.
                Toast.makeText(activity, activity.getString(R.string.all_providers_updated_successfully, successCount, allProviders.size), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, activity.getString(R.string.providers_update_completed, successCount, failureCount), Toast.LENGTH_LONG).show()
                // Up to three failures each get their own dialog, and each is posted one second
                // later so it appears after the summary toast. With 2 failures, 2 dialogs open;
                // with 4 or more, one generic dialog replaces them.
                if (failureMsg.size <= 3) {
                    failureMsg.forEach { error ->
                        Handler(Looper.getMainLooper()).postDelayed({ AlertDialogUtils.showAlertDialog(activity, activity.getString(R.string.error), error) }, 1000) // 错误弹窗
                    }
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ AlertDialogUtils.showAlertDialog(activity, activity.getString(R.string.update_failed), activity.getString(R.string.multiple_providers_failed)) }, 1000)  // 错误弹窗
                }
            }

            // 在后台线程处理订阅信息同步
            if (successCount > 0) {
                // Runs only when at least one update succeeded, and receives how many did.
                withContext(Dispatchers.IO) {
                    UpdateAllProvidersSubscriptionRefresh(Ref.IntRef().also { it.element = successCount }, activity)()
                }
            }

            // 刷新UI
            activity.loadProviders()

        } catch (e: Exception) {
            Log.e("ProvidersActivity", "Update all providers error", e)

            // Only the text of the exception is inspected, and "network" is checked before
            // "timeout". A null or empty message falls through to the unknown-failure text.
            val errorMessage = when {
                e.message?.contains("network") == true ->
                    activity.getString(R.string.batch_update_failed_network)
                e.message?.contains("timeout") == true ->
                    activity.getString(R.string.batch_update_failed_timeout)
                e.message?.isNotEmpty() == true ->
                    activity.getString(R.string.batch_update_failed_with_error, e.message)
                else ->
                    activity.getString(R.string.batch_update_failed_unknown)
            }

            android.widget.Toast.makeText(activity, errorMessage, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
