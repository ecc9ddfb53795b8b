/*
 * Runs one streaming chat request for an assistant message and routes its outcome. invoke creates
 * the shared state (content, thinking, tool calls, tool executions, error and finish flags, last
 * update time) and hands it all to a SendToApiCollector, which fills it while the flow is
 * collected on IO. If no error flag was set, the same holders go to SendToApiResultLambda on the
 * Main dispatcher. Any exception goes to SendToApiRetryLambda with the current retryAttempt.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.api.AiMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * 发送消息到 API 并收集流式响应
 */
@Suppress("ObjectLiteralToLambda")
internal class SendToApiLambda(
    private val fragment: AiAgentFragment,
    private val messagesWithSystem: ArrayList<AiMessage>,
    private val assistantMessageId: String,
    private val retryAttempt: Int
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        val assistantMessageId = assistantMessageId
        val retryAttempt = retryAttempt

        // 使用 Ref 来让收集器修改的状态在收集结束后可见
        val currentContent = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentThinking = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentThinkingBlocks = mutableListOf<ThinkingBlock>()
        val currentToolCalls = Ref.ObjectRef<ArrayList<ToolCall>>().apply { element = arrayListOf() }
        val toolExecutions = Ref.ObjectRef<ArrayList<ToolExecution>>().apply { element = arrayListOf() }
        val hasError = Ref.BooleanRef()
        val isFinished = Ref.BooleanRef()
        // These two are plain mutable collections that the collector and the result step share by
        // reference, so they need no Ref wrapper.
        val toolCallBuilders = mutableMapOf<Int, ToolCallBuilder>()
        val lastUpdateTime = Ref.LongRef()
        try {
            // 没有客户端时跳过请求，直接按空结果处理
            fragment.apiClient
                ?.chatStream(messagesWithSystem, fragment.toolRegistry.map.values.toList())
                ?.flowOn(Dispatchers.IO)
                ?.collect(SendToApiCollector(currentContent, fragment, assistantMessageId, currentThinking, toolExecutions, lastUpdateTime, isFinished, currentToolCalls, toolCallBuilders, hasError, currentThinkingBlocks))

            // When the collector has set hasError, neither the result step nor the retry step runs
            // from here.
            if (!hasError.element) {
                withContext(Dispatchers.Main) {
                    SendToApiResultLambda(currentToolCalls, fragment, assistantMessageId, currentContent, currentThinking, toolExecutions, currentThinkingBlocks).invoke()
                }
            }

        } catch (e: Exception) {
            // 在主线程执行 suspend lambda
            withContext(Dispatchers.Main) {
                // This catch also covers the result step run on Main, so an exception thrown there
                // is routed to retry handling too.
                SendToApiRetryLambda(fragment, retryAttempt, assistantMessageId, e).invoke()
            }
        }
    }
}
