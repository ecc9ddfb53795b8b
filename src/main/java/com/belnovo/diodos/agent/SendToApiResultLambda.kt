/*
 * Finishes a stream that completed without error, reading the Ref holders the collector filled. If
 * tool calls were collected, everything goes to processToolCalls. Otherwise the reply is
 * finalized: the visible message is updated and the reply is appended to conversationHistory. Then
 * the processing flag is cleared, the send button is refreshed, and the conversation is saved and
 * titled.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.api.ThinkingBlock
import com.belnovo.diodos.agent.ui.ToolExecution
import kotlin.jvm.internal.Ref

/**
 * 流正常完成后的结果处理
 */
@Suppress("ObjectLiteralToLambda")
internal class SendToApiResultLambda(
    private val currentToolCalls: Ref.ObjectRef<MutableList<AiToolCall>>,
    private val fragment: AiAgentFragment,
    private val assistantMessageId: String,
    private val currentContent: Ref.ObjectRef<StringBuilder>,
    private val currentThinking: Ref.ObjectRef<StringBuilder>,
    private val toolExecutions: Ref.ObjectRef<MutableList<ToolExecution>>,
    private val currentThinkingBlocks: MutableList<ThinkingBlock>
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        // Thinking blocks are passed as a fresh list from toList(), so later changes to
        // currentThinkingBlocks do not reach processToolCalls.
        if (currentToolCalls.element.isNotEmpty()) {
            // 有工具调用
            fragment.processToolCalls(assistantMessageId, currentContent.element.toString(), currentThinking.element.toString(), currentToolCalls.element, toolExecutions.element, currentThinkingBlocks.toList())
        } else {
            // tool_call 兼容模式：正文为空而思考内容不为空时，把思考内容移入正文
            if (fragment.agentStore.apiProvider == "openai" &&
                fragment.agentStore.prefs.getBoolean("tool_call_compat_mode", false) &&
                currentContent.element.isEmpty() && currentThinking.element.isNotEmpty()) {
                // Example: content "" and thinking "Hi" become content "Hi" and empty thinking.
                // The takeIf below then passes null for thinking.
                currentContent.element.append(currentThinking.element.toString())
                currentThinking.element.setLength(0)
            }

            fragment.updateAssistantMessage(
                assistantMessageId, currentContent.element.toString(),
                currentThinking.element.toString().takeIf { it.isNotEmpty() }, emptyList(), false
            )
            // A plain reply is stored with toolCalls null, and with thinkingBlocks null when no
            // blocks were collected.
            fragment.conversationHistory.add(AiMessage.Assistant(
                content = currentContent.element.toString(),
                toolCalls = null,
                thinkingBlocks = currentThinkingBlocks.toList().takeIf { it.isNotEmpty() }
            ))
            fragment.isProcessing = false
            fragment.updateSendButtonState()
            // Saving comes after the history append, so the stored conversation includes this
            // reply.
            fragment.saveCurrentConversation()
            fragment.generateConversationTitle()
        }
    }
}
