/*
 * Runs an AI chat screen that keeps two parallel lists: the chat bubbles shown to the user and the
 * message history sent to the provider. Switching conversations saves the current one, clears both
 * lists and rebuilds them from stored messages. While rebuilding, tool results are folded back
 * into the tool executions of the assistant message before them. The API client is rebuilt from
 * stored provider settings on every resume, and a title is requested in the background once the
 * history has at least two entries. Lifecycle callbacks save on pause and stop, swap the window's
 * soft-input mode while resumed, and cancel the stream job on destroy.
 */
package com.belnovo.diodos.agent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.caverock.androidsvg.SVG
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.agent.store.Conversation
import com.belnovo.diodos.agent.ui.ChatMessage
import com.belnovo.diodos.agent.ui.ToolExecution
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ScrollTitleTransition
import com.google.zxing.BinaryBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiAgentFragment : Fragment() {

    // ========================================
    // Views
    // ========================================

    lateinit var titleText: TextView

    /**
     * Detached and set to null in onDestroyView, so the controller does not outlive the view it
     * drives.
     */
    var titleTransition: ScrollTitleTransition.Controller? = null
    /**
     * Holds the window's soft-input mode captured in onResume. Null means there is nothing to
     * restore, and onPause sets it back to null after restoring.
     */
    var savedSoftInputMode: Int? = null

    // ========================================
    // Data & State
    // ========================================

    val messages = ArrayList<ChatMessage>()
    // AI conversation history
    val conversationHistory = ArrayList<AiMessage>()
    /**
     * Null when the provider is unknown or its API key is empty. initApiClient recomputes it on
     * every resume, and generateConversationTitle does nothing while it is null.
     */
    var apiClient: AiApiClient? = null
    lateinit var agentStore: AgentStore
    /**
     * Receives the current conversation id whenever a conversation is created or loaded;
     * createNewConversation passes null.
     */
    lateinit var conversationStore: BinaryBitmap

    /**
     * Cancelled in onDestroy, so a running request does not continue after the fragment is gone.
     */
    var currentStreamJob: kotlinx.coroutines.Job? = null

    /**
     * Null while a fresh conversation has no id yet; title generation is skipped in that state.
     */
    var currentConversationId: String? = null

    // AI-generated title management
    var hasTitleBeenGenerated = false

    // ========================================
    // Create/Load Conversation Functions
    // ========================================

    fun createNewConversation() {
        // Saving must come first, because both lists are cleared right after and anything unsaved
        // would be lost.
        saveCurrentConversation()
        messages.clear()
        conversationHistory.clear()
        currentConversationId = null
        conversationStore.setCurrentConversationId(null)
        // Resetting the flag lets the new conversation get an AI title once its history reaches
        // two entries.
        hasTitleBeenGenerated = false
        updateMessageList()
        updateEmptyStateVisibility()
        titleText.text = getString(R.string.ai_agent_title)
    }

    /**
     * The flag is set only after a non-null title arrives, so a failed or empty attempt leaves it
     * false and a later call tries again.
     */
    fun generateConversationTitle() {
        // Only generate title if it hasn't been generated yet
        if (hasTitleBeenGenerated || currentConversationId == null) {
            return
        }

        // Need at least two messages in the history
        if (conversationHistory.size < 2) {
            // Example: a history holding one user message returns here, while a user message plus
            // the assistant reply (size 2) goes on.
            return
        }

        // Need valid API client for title generation
        val agent = apiClient ?: return

        // Start background title generation
        viewLifecycleOwner.lifecycleScope.launch {
            // The coroutine is tied to the view lifecycle and is cancelled with the view. Any
            // exception from the provider call is swallowed below and leaves the current title in
            // place.
            try {
                val generatedTitle = com.belnovo.diodos.agent.api.AiTitleGenerator.generateTitle(
                    provider = agent,
                    conversationHistory = conversationHistory
                )

                // Update UI with generated title (only if we got a valid title)
                if (generatedTitle != null && isAdded) {
                    // The isAdded check above keeps a title from being written after the fragment
                    // has been detached.
                    withContext(Dispatchers.Main) {
                        titleText.text = generatedTitle

                        // Mark as generated to prevent future updates
                        hasTitleBeenGenerated = true
                    }
                }
            } catch (e: Exception) {
                // Title generation failed, keep current title
            }
        }
    }

    /**
     * Returns true when the preference has never been written.
     */
    fun getAutoScrollEnabled(): Boolean {
        return agentStore.prefs.getBoolean("auto_scroll_enabled", true)
    }

    // Get available models from API provider setting
    fun getAvailableModels(): List<String> {
        val apiProvider = agentStore.getApiProvider()

        // Each provider stores its models as one comma-separated string; for example "m1, m2,,"
        // yields [m1, m2] with blank entries dropped. Any provider other than openai or claude
        // yields an empty list.
        return when (apiProvider) {
            "openai" -> {
                // Get models from OpenAI config
                agentStore.getOpenAiModel().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }

            "claude" -> {
                // Get models from Claude config
                agentStore.getClaudeModel().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }

            else -> {
                // Default to empty list (no models available)
                emptyList()
            }
        }
    }

    // ========================================
    // API Client
    // ========================================

    fun initApiClient() {
        val apiProvider = agentStore.getApiProvider()

        apiClient = when (apiProvider) {
            "openai" -> {
                val config = agentStore.getOpenAiConfig()
                // An empty API key leaves apiClient null.
                if (config.apiKey.isNotEmpty()) {
                    // Only the first comma-separated entry becomes the active model: "m1, m2"
                    // becomes "m1", and an empty model string stays empty.
                    val selectedModel = config.model.split(",").first().trim()
                    val actualConfig = config.copy(model = selectedModel)
                    // The useResponsesApi flag picks which of two constructors receives the
                    // trimmed config.
                    if (actualConfig.useResponsesApi) {
                        BinaryBitmap(actualConfig)
                    } else {
                        SVG(actualConfig)
                    }
                } else null
            }

            "claude" -> {
                // Claude settings are read straight from the preferences, using a default base URL
                // when none is stored; the model list comes from getClaudeModel.
                val sharedPrefs = agentStore.prefs
                val claudeConfig = com.belnovo.diodos.agent.api.ClaudeConfig(
                    apiKey = sharedPrefs.getString("claude_api_key", "") ?: "",
                    baseUrl = sharedPrefs.getString(
                        "claude_base_url",
                        "https://api.anthropic.com"
                    ) ?: "https://api.anthropic.com",
                    model = agentStore.getClaudeModel()
                )
                if (claudeConfig.apiKey.isNotEmpty()) {
                    val selectedModel = claudeConfig.model.split(",").first().trim()
                    com.belnovo.diodos.agent.api.claude.ClaudeClient(claudeConfig.copy(model = selectedModel))
                } else null
            }

            else -> {
                null
            }
        }
    }

    /**
     * With saveCurrent false, the current conversation is replaced without being saved first.
     */
    fun loadConversationInternal(conversation: Conversation, saveCurrent: Boolean = true) {
        if (saveCurrent) {
            saveCurrentConversation()
        }
        currentConversationId = conversation.id
        // Any stored title that differs from the localized default counts as already generated, so
        // such a title is never replaced by generateConversationTitle.
        conversationStore.setCurrentConversationId(conversation.id)

        // Track if title has been generated for this conversation
        hasTitleBeenGenerated =
            conversation.title != getString(R.string.ai_new_conversation_title)

        messages.clear()
        conversationHistory.clear()

        // Indexes tool results by toolCallId so assistant tool calls can take their status from
        // the matching result. A tool message without an id is left out, and when ids repeat the
        // later message wins.
        val resultsByToolCallId = conversation.messages
            .asSequence()
            .filter { it.role == "tool" }
            .mapNotNull { msg -> msg.toolCallId?.let { it to msg } }
            .toMap()

        // Index of the assistant bubble that the following tool messages attach to; -1 means none.
        // Only user messages reset it, so system or unknown-role entries between an assistant
        // message and its results do not break the link.
        var lastMessageIndex = -1
        // Every stored message goes into conversationHistory, but only user and assistant messages
        // become chat bubbles. System, tool and unknown-role entries exist only in the API
        // history.
        conversation.messages.forEach { serializableMsg ->
            // Rebuild the API history entry; unknown roles fall back to a user message
            val apiMessage: AiMessage = when (serializableMsg.role) {
                "system" -> AiMessage.System(content = serializableMsg.content ?: "")

                "tool" -> AiMessage.ToolResult(
                    serializableMsg.toolCallId ?: "",
                    serializableMsg.toolName ?: "",
                    serializableMsg.isError,
                    serializableMsg.content ?: ""
                )

                "user" -> AiMessage.User(serializableMsg.content ?: "")

                "assistant" -> {
                    // Convert SerializableToolCall back to AiToolCall for API
                    val toolCalls = serializableMsg.toolCalls.ifEmpty { null }?.map {
                        AiToolCall(
                            id = it.id,
                            name = it.name,
                            arguments = it.arguments
                        )
                    }
                    // toolCalls is null, not an empty list, when the stored message had no tool
                    // calls.
                    AiMessage.Assistant(serializableMsg.content, toolCalls, null)
                }

                else -> AiMessage.User(serializableMsg.content ?: "")
            }

            // Add to API history
            conversationHistory.add(apiMessage)

            when (serializableMsg.role) {
                "user" -> {
                    // A user message ends the previous assistant turn
                    val chatMsg = ChatMessage(
                        id = serializableMsg.messageId ?: java.util.UUID.randomUUID().toString(),
                        apiMessage = apiMessage,
                        timestamp = serializableMsg.timestamp.takeIf { it > 0 }
                            ?: System.currentTimeMillis()
                    )
                    // A missing messageId gets a random UUID, and a timestamp of zero or less is
                    // replaced by the current time, so such messages get new values on every load.
                    messages.add(chatMsg)
                    lastMessageIndex = -1
                }

                "assistant" -> {
                    // Default statuses come from the result index. No result gives PENDING. An
                    // error result gives FAILED and keeps its content as the result. A success
                    // gives COMPLETED with a null result.
                    var toolExecutions = serializableMsg.toolCalls.map { toolCall ->
                        val result = resultsByToolCallId[toolCall.id]
                        ToolExecution(
                            id = toolCall.id,
                            name = toolCall.name,
                            status = if (result == null) {
                                ToolExecution.Status.PENDING
                            } else if (result.isError) {
                                ToolExecution.Status.FAILED
                            } else {
                                ToolExecution.Status.COMPLETED
                            },
                            result = if (result?.isError == true) result.content else null
                        )
                    }

                    // Populate toolExecutions from stored data (overrides defaults if present)
                    if (serializableMsg.toolExecutions.isNotEmpty()) {
                        // When stored executions exist they replace that list entirely. Status
                        // strings match case-insensitively, so "completed" maps to COMPLETED, and
                        // anything unrecognised becomes PENDING.
                        toolExecutions = serializableMsg.toolExecutions.map { execution ->
                            ToolExecution(
                                id = execution.id,
                                name = execution.name,
                                status = when (execution.status.uppercase()) {
                                    "COMPLETED" -> ToolExecution.Status.COMPLETED
                                    "FAILED" -> ToolExecution.Status.FAILED
                                    "EXECUTING" -> ToolExecution.Status.EXECUTING
                                    else -> ToolExecution.Status.PENDING
                                },
                                result = execution.result,
                                preview = execution.preview,
                                fullPreview = execution.fullPreview
                            )
                        }
                    }

                    val chatMsg = ChatMessage(
                        id = serializableMsg.messageId ?: java.util.UUID.randomUUID().toString(),
                        apiMessage = apiMessage,
                        timestamp = serializableMsg.timestamp.takeIf { it > 0 }
                            ?: System.currentTimeMillis(),
                        toolExecutions = toolExecutions,
                        thinking = serializableMsg.thinking,
                        isStopped = serializableMsg.isStopped
                    )
                    messages.add(chatMsg)
                    // Later tool messages update this bubble through lastMessageIndex.
                    lastMessageIndex = messages.lastIndex
                }

                "tool" -> {
                    // Use toolCallId and toolName for reliable mapping
                    // Skip if required fields are missing
                    val toolCallId = serializableMsg.toolCallId ?: ""
                    val toolName = serializableMsg.toolName ?: ""

                    // A tool message lacking either field is still in the API history but changes
                    // no bubble.
                    if (toolCallId.isEmpty() || toolName.isEmpty()) {
                        // Missing required fields, skip this tool message
                    } else if (lastMessageIndex >= 0 && lastMessageIndex < messages.size) {
                        val parentMessage = messages[lastMessageIndex]
                        val updatedToolExecutions = parentMessage.toolExecutions.toMutableList()

                        // Tool messages are applied after their assistant message, so their status
                        // overrides any stored execution status with the same id.
                        val status = if (serializableMsg.isError) {
                            ToolExecution.Status.FAILED
                        } else {
                            ToolExecution.Status.COMPLETED
                        }
                        val result = if (serializableMsg.isError) serializableMsg.content else null

                        // A matching execution is updated in place. A result whose id was never
                        // listed is appended as a new execution.
                        val existingIdx =
                            updatedToolExecutions.indexOfFirst { it.id == toolCallId }
                        if (existingIdx >= 0) {
                            updatedToolExecutions[existingIdx] = updatedToolExecutions[existingIdx].copy(
                                status = status,
                                result = result
                            )
                        } else {
                            updatedToolExecutions.add(
                                ToolExecution(
                                    id = toolCallId,
                                    name = toolName,
                                    status = status,
                                    result = result
                                )
                            )
                        }

                        // The parent bubble is replaced with a copy that carries the updated
                        // execution list.
                        messages[lastMessageIndex] = parentMessage.copy(toolExecutions = updatedToolExecutions)
                    } else {
                        // Missing parent message context
                    }
                }
            }
        }

        // Both lists are complete before this refresh, so the view updates once per load.
        updateMessageList()
        updateEmptyStateVisibility()

        // Update title bar with conversation title (or fallback if default)
        titleText.text =
            if (conversation.title != getString(R.string.ai_new_conversation_title)) conversation.title else getString(
                R.string.ai_agent_title
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_ai_agent, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancel any ongoing AI request when fragment is destroyed/closed
        currentStreamJob?.cancel()
    }

    /**
     * The title transition is detached before the view is torn down.
     */
    override fun onDestroyView() {
        titleTransition?.detach()
        titleTransition = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Restores the mode captured in onResume, then clears it so a second pause does not
        // restore a stale value.
        savedSoftInputMode?.let { mode ->
            activity?.window?.setSoftInputMode(mode)
        }
        savedSoftInputMode = null
        // Save current conversation when switching away
        saveCurrentConversation()
    }

    /**
     * initApiClient and setupModelSelector run on every resume so provider or model changes saved
     * in the preferences apply when the screen returns.
     */
    override fun onResume() {
        super.onResume()
        // Records the window's current mode before forcing ADJUST_RESIZE, so onPause can put it
        // back.
        activity?.window?.let { w ->
            savedSoftInputMode = w.attributes.softInputMode
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // Refresh API client with current settings
        initApiClient()
        // Refresh model selector
        setupModelSelector()
    }

    /**
     * onPause normally runs first and also saves, so the conversation is written twice on the way
     * to the background.
     */
    override fun onStop() {
        super.onStop()
        // Ensure conversation is saved when app goes to background
        saveCurrentConversation()
    }
}
