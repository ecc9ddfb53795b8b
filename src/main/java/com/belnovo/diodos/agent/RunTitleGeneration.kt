/*
 * Asks the model for a short conversation title from the first user message and the first
 * assistant reply, collecting the streamed answer into one string. It then switches to the main
 * thread to save the title on the current conversation, show it in titleText and set
 * hasTitleBeenGenerated. Any exception is only logged, so a failed request changes nothing.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn

/**
 * 生成会话标题
 * 使用流式请求收集模型回复
 */
internal suspend fun AiAgentFragment.runTitleGeneration(client: AiApiClient) {
    try {
        // 获取第一条用户消息和第一条 AI 回复
        val firstUserMessage = conversationHistory.filterIsInstance<AiMessage.User>().firstOrNull()
        val firstAiMessage = conversationHistory.filterIsInstance<AiMessage.Assistant>().firstOrNull()

        // Both messages are needed for the prompt, so a conversation with no assistant reply yet
        // sends no request and gets no title.
        if (firstUserMessage == null || firstAiMessage == null) {
            return
        }

        // 构建生成标题的消息
        val userContent = firstUserMessage.content
        val aiContent = firstAiMessage.content

        // At most 200 characters of the reply go into the prompt, and a null reply content becomes
        // an empty line.
        val titlePrompt = """
请根据以下对话内容，生成一个简短的标题（不超过15个字符）。
只需要返回标题本身，不要加引号或其他内容。

用户: $userContent
助手: ${aiContent?.take(200) ?: ""}
                """.trimIndent()

        val titleMessages = listOf(
            AiMessage.System("你是一个标题生成助手，只需要返回简短的标题。"),
            AiMessage.User(titlePrompt)
        )

        // 使用流式请求
        var finalTitle: String? = null
        client.chatStream(titleMessages, emptyList()).flowOn(Dispatchers.IO).collect { delta ->
            when (delta) {
                is AiStreamEvent.ContentDelta -> {
                    val currentTitle = finalTitle ?: ""
                    finalTitle = currentTitle + delta.content
                }
                else -> {}
            }
        }

        val title = finalTitle

        // 在主线程更新会话和界面
        withContext(Dispatchers.Main) {
            if (!title.isNullOrBlank()) {
                // Whatever length the model returns, a trimmed 30-character reply keeps only its
                // first 20 characters.
                val cleanTitle = title.trim().take(20) // 截取前 20 个字符
                // 更新会话标题
                val conv = conversationStore.getConversation(currentConversationId)
                if (conv != null) {
                    conversationStore.saveConversation(conv.copy(title = cleanTitle))
                }
                // 更新界面上的标题显示
                titleText.text = cleanTitle
                hasTitleBeenGenerated = true
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("AiAgent", "Failed to generate title", e)
    }
}
