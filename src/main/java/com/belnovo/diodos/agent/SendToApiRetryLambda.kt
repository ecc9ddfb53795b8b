/*
 * Chooses, on the main thread, between retrying a failed request and showing an error. Retrying is
 * on by default (auto_retry_enabled) with a limit from retry_count, default 3. While retryAttempt
 * is below the limit, it shows a retrying notice, removes the message, waits two seconds and calls
 * sendToApi with the next attempt number. Otherwise it writes an error text and ends processing.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.meta.R

/**
 * 异常重试/错误处理
 */
@Suppress("ObjectLiteralToLambda")
internal class SendToApiRetryLambda(
    private val fragment: AiAgentFragment,
    private val retryAttempt: Int,
    private val assistantMessageId: String,
    private val exception: Exception
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        val maxRetryEnabled = fragment.agentStore.prefs.getBoolean("auto_retry_enabled", true)
        val maxRetries = fragment.agentStore.prefs.getInt("retry_count", 3)

        // With the default limit 3, attempts 0, 1 and 2 retry and show notices formatted with 1/3,
        // 2/3 and 3/3. Attempt 3 falls through to the error branch.
        if (maxRetryEnabled && retryAttempt < maxRetries) {
            fragment.updateAssistantMessage(assistantMessageId,
                fragment.getString(R.string.ai_retrying, retryAttempt + 1, maxRetries), null, emptyList(), true)
            fragment.messages.removeAll { it.id == assistantMessageId }
            fragment.updateMessageList()
            kotlinx.coroutines.delay(2000)
            fragment.sendToApi(retryAttempt + 1)
        } else {
            // Exhausted retries get the retry-failed prefix. Disabled retry gets the network error
            // text.
            val errorMsg = if (maxRetryEnabled && retryAttempt >= maxRetries) {
                "${fragment.getString(R.string.ai_retry_failed)}: ${exception.message ?: "Unknown error"}"
            } else {
                fragment.getString(R.string.ai_error_network, exception.message ?: "Unknown error")
            }
            fragment.updateAssistantMessage(assistantMessageId, errorMsg, null, emptyList(), false)
            fragment.isProcessing = false
            fragment.updateSendButtonState()
        }
    }
}
