/*
 * Runs the AI agent chat screen. It keeps two parallel lists: the chat bubbles shown to the user
 * (messages) and the message history sent to the provider (conversationHistory), and writes them
 * to a ConversationStore. onViewCreated wires the stores, the tool registry and the tool executor,
 * then binds the views; sendMessage adds the user's text to both lists and sendToApi streams the
 * reply into a new assistant bubble. The model's tool calls run through the executor, with their
 * rows updated in the reply, and the results go back to the model until it answers without tools.
 * Switching conversations saves the current one and rebuilds both lists from stored messages. The
 * API client is rebuilt from the stored provider settings on every resume, and a title is
 * requested in the background once the history has at least two entries.
 */
package com.belnovo.diodos.agent

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.api.ThinkingBlock
import com.belnovo.diodos.agent.api.claude.ClaudeClient
import com.belnovo.diodos.agent.api.openai.OpenAiClient
import com.belnovo.diodos.agent.api.openai.OpenAiResponsesClient
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.agent.store.Conversation
import com.belnovo.diodos.agent.store.ConversationStore
import com.belnovo.diodos.agent.store.SerializableMessage
import com.belnovo.diodos.agent.store.SerializableToolExecution
import com.belnovo.diodos.agent.tools.ToolExecutor
import com.belnovo.diodos.agent.tools.ToolRegistry
import com.belnovo.diodos.agent.tools.impl.GuideTool
import com.belnovo.diodos.agent.tools.impl.config.ConfigEditTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptEditTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptManageTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptReadTool
import com.belnovo.diodos.agent.tools.impl.manage.OverrideSettingsModifyTool
import com.belnovo.diodos.agent.tools.impl.query.ConnectionsTool
import com.belnovo.diodos.agent.ui.AssistantMessageViewHolder
import com.belnovo.diodos.agent.ui.ChatAdapter
import com.belnovo.diodos.agent.ui.ChatMessage
import com.belnovo.diodos.agent.ui.ChatMessageDiffCallback
import com.belnovo.diodos.agent.ui.ToolExecution
import com.belnovo.diodos.agent.ui.ToolExecutionStatus
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AiAgentFragment : Fragment() {

    // ========================================
    // Views
    // ========================================

    lateinit var backButton: View
    lateinit var autoScrollButton: View
    lateinit var autoScrollIcon: ImageView
    lateinit var titleText: TextView
    lateinit var titleBar: LinearLayout
    lateinit var titleBarContainer: View
    lateinit var mainContent: View
    lateinit var inputContainer: View
    lateinit var emptyStateContainer: View
    lateinit var recyclerView: RecyclerView
    lateinit var chatAdapter: ChatAdapter
    lateinit var inputEditText: EditText
    lateinit var sendButton: ImageView
    var modelSwitchButton: ImageView? = null

    /**
     * Non-null only while the fragment is hosted in main; it is detached and set to null in
     * onDestroyView, so the controller does not outlive the view it drives.
     */
    var titleTransition: ScrollTitleTransition.Controller? = null
    /**
     * Holds the window's soft-input mode captured in onResume. Null means there is nothing to
     * restore, and onPause sets it back to null after restoring.
     */
    var savedSoftInputMode: Int? = null

    // 原始padding值，用于恢复
    var initialRecyclerPaddingTop: Int = 0
    /**
     * These baselines are captured once, before any insets arrive, so the insets listener always
     * adds to the original padding and never to padding it already changed.
     */
    var initialRecyclerPaddingBottom: Int = 0
    var initialInputPaddingBottom: Int = 0

    // ========================================
    // Data & State
    // ========================================

    /**
     * Ordered backing list for the chat; adapter positions match indices here, which
     * updateAssistantMessage relies on when it looks up a view holder by the index it found.
     */
    val messages = ArrayList<ChatMessage>()
    /**
     * History sent back to the model; processToolCalls appends one Assistant entry and then one
     * ToolResult per call, in call order.
     */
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
    lateinit var conversationStore: ConversationStore

    // 工具系统
    lateinit var toolRegistry: ToolRegistry
    /**
     * Assembled in onViewCreated from toolRegistry, the context and the confirmation callback, so
     * it can only be built after the registry is filled.
     */
    lateinit var toolExecutor: ToolExecutor

    /**
     * While true, updateSendButtonState shows the stop icon and keeps the button enabled whatever
     * the input holds; it also blocks new sends.
     */
    var isProcessing = false
    /**
     * Checked both before any tool runs and after all tools finish, so a stop during execution
     * still lets the current batch complete. Cleared at the start of each send.
     */
    var stopRequested = false
    /**
     * Cancelled in onDestroy, so a running request does not continue after the fragment is gone.
     */
    var currentStreamJob: Job? = null
    /**
     * Null while a fresh conversation has no id yet; title generation is skipped in that state.
     */
    var currentConversationId: String? = null

    // AI-generated title management
    var hasTitleBeenGenerated = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines; Main lets
     * UI updates run directly, with tool work moved to IO.
     */
    private val aiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Parses tool arguments only for previews; unknown keys are ignored.
     */
    private val toolPreviewJson = Json { ignoreUnknownKeys = true }

    // Property forms of getAutoScrollEnabled and getAvailableModels, for the callers that read
    // them as properties.
    @get:JvmName("autoScrollEnabled")
    val autoScrollEnabled: Boolean get() = getAutoScrollEnabled()

    @get:JvmName("availableModels")
    val availableModels: List<String> get() = getAvailableModels()

    /**
     * The order matters: stores, then tools, then views, then insets and title mode, then the API
     * client, and the conversation restore runs last so the adapter and stores exist when messages
     * load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // 初始化Store
        agentStore =
            AgentStore(requireContext())
        conversationStore = ConversationStore(requireContext())

        // 初始化工具系统
        toolRegistry = ToolRegistry().apply {
            // Each tool is registered inside apply, before the executor below takes the registry.
            register(GuideTool(12))
            register(GuideTool(11))
            register(GuideTool(10))
            register(GuideTool(9))
            register(GuideTool(6))
            register(ConnectionsTool())
            register(GuideTool(8))
            register(GuideTool(7))
            register(GuideTool(3))
            register(GuideTool(5))
            register(JsScriptManageTool())
            register(JsScriptReadTool())
            register(JsScriptEditTool())
            register(GuideTool(4))
            register(OverrideSettingsModifyTool())
            register(GuideTool(0))
            register(GuideTool(1))
            register(ConfigEditTool())
            register(GuideTool(2))
        }
        val executorContext = requireContext()
        // Tools run on IO; a confirmation dialog is shown on the main thread.
        toolExecutor = ToolExecutor(
            toolRegistry,
            executorContext,
            { request -> withContext(Dispatchers.Main) { confirmToolCall(request) } },
            Json { ignoreUnknownKeys = true }
        )

        // 初始化views
        backButton = view.findViewById(R.id.back_button)
        // Goes through the activity's back dispatcher, so this button behaves the same as a system
        // back press.
        backButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        // Setup settings button click listener
        val settingsButton: View = view.findViewById(R.id.settings_button)
        settingsButton.setOnClickListener(AiAgentClickListener(this, 6))

        // Setup conversations button click listener
        val conversationsButton: View = view.findViewById(R.id.conversations_button)
        conversationsButton.setOnClickListener(AiAgentClickListener(this, 7))

        autoScrollButton = view.findViewById(R.id.auto_scroll_button)
        autoScrollIcon = view.findViewById(R.id.auto_scroll_icon)
        // The flag is flipped and stored, then the icon and a toast reflect the new value.
        autoScrollButton.setOnClickListener(AiAgentClickListener(this, 8))
        // Syncs the icon with the stored flag on creation, before any click has happened.
        updateAutoScrollIcon()

        titleText = view.findViewById(R.id.title_text)
        titleBar = view.findViewById(R.id.title_bar)
        inputContainer = view.findViewById(R.id.input_container)
        // Read before the insets listener is installed, so the value is the layout's own bottom
        // padding.
        initialInputPaddingBottom = inputContainer.paddingBottom
        emptyStateContainer = view.findViewById(R.id.empty_state_container)
        titleBarContainer = view.findViewById(R.id.title_bar_container)
        mainContent = view.findViewById(R.id.main_content)
        recyclerView = view.findViewById(R.id.chat_recycler_view)
        initialRecyclerPaddingTop = recyclerView.paddingTop
        initialRecyclerPaddingBottom = recyclerView.paddingBottom

        // 初始化RecyclerView
        chatAdapter = ChatAdapter(ChatMessageDiffCallback())
        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext()).apply {
                // stackFromEnd keeps a short conversation anchored at the bottom, next to the
                // input box, instead of at the top.
                stackFromEnd = true
            }
            adapter = chatAdapter
        }

        // 输入框
        inputEditText = view.findViewById(R.id.input_edit_text)

        // 输入框回车键发送消息
        inputEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                // Returning true consumes the action, so Enter sends the message instead of
                // inserting a new line.
                sendMessage()
                return@setOnEditorActionListener true
            }
            false
        }

        inputEditText.addTextChangedListener(object : TextWatcher {
            // Set around the internal setText, so the nested onTextChanged call that setText
            // triggers skips the prefix rewrite.
            private var isSettingTextProgrammatically = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every change, including the programmatic setText below, so the send
                // button always matches the current text.
                updateSendButtonState()

                val newText = s?.toString() ?: ""

                // 自动移除 m3t/u/ 或 m3t/U/ 前缀,并转为大写
                if (!isSettingTextProgrammatically && (newText.startsWith("m3t/u/", ignoreCase = true))) {
                    val prefixLength = 6 // "m3t/u/" 的长度
                    // For example, "m3t/u/abc" becomes "ABC". Input "m3t/u/m3t/u/x" becomes
                    // "M3T/U/X", which still matches the case-insensitive prefix; the guard flag
                    // is what stops a second strip inside the nested callback.
                    val remainingText = newText.substring(prefixLength).uppercase()
                    
                    isSettingTextProgrammatically = true
                    inputEditText.setText(remainingText)
                    // setText resets the cursor, so it is moved back to the end of the new text.
                    inputEditText.setSelection(remainingText.length)
                    isSettingTextProgrammatically = false
                    // Stops here because the nested callback has already handled the replaced
                    // text.
                    return
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        sendButton = view.findViewById(R.id.send_button)
        // The same button sends, or stops a reply in progress.
        sendButton.setOnClickListener(AiAgentClickListener(this, 9))

        // Setup model selector button
        setupModelSelector()

        // Setup tool chips
        val chipStatus: View = view.findViewById(R.id.chip_status)
        // Each chip sends its fixed quick prompt.
        chipStatus.setOnClickListener(AiAgentClickListener(this, 1))

        val chipProxies: View = view.findViewById(R.id.chip_proxies)
        chipProxies.setOnClickListener(AiAgentClickListener(this, 2))

        val chipTraffic: View = view.findViewById(R.id.chip_traffic)
        chipTraffic.setOnClickListener(AiAgentClickListener(this, 3))

        val chipConfig: View = view.findViewById(R.id.chip_config)
        chipConfig.setOnClickListener(AiAgentClickListener(this, 4))

        fun num2px(num: Int): Int {
            // Converts dp to px by density and truncates; for example, 104 at density 2.75 gives
            // 286.
            return (num * resources.displayMetrics.density).toInt()
        }

        // 为顶栏留出的顶部空间
        val topPadding = num2px(104)

        // Only the top padding of mainContent is forced to zero; the other sides keep their
        // values.
        mainContent.setPadding(
            mainContent.paddingLeft,
            num2px(0),
            mainContent.paddingRight,
            mainContent.paddingBottom
        )

        // Pushes the first message below the overlaid title bar by adding 104dp to the original
        // top padding.
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            initialRecyclerPaddingTop + topPadding,
            recyclerView.paddingRight,
            recyclerView.paddingBottom
        )

        // 根据系统栏和键盘调整输入区域的 padding
        ViewCompat.setOnApplyWindowInsetsListener(inputContainer, AiAgentInsetsCallback(topPadding, this))

        // 初始化发送按钮状态
        updateSendButtonState()

        // 设置顶栏模式
        val isHostedInMain = arguments?.getBoolean("hosted_in_main", false) ?: false
        applyTopBarMode(titleBar, titleText, backButton, isHostedInMain)
        // The scroll-driven title transition is used only when the fragment is hosted in main.
        val usesAutoScroll = isHostedInMain
        if (!usesAutoScroll) {
            // Detaches any controller left from an earlier view before dropping the reference.
            titleTransition?.detach()
            titleTransition = null
        } else {
            val existing = titleTransition
            if (existing == null) {
                val backdrop = view.findViewById<ViewGroup>(R.id.blur_engine)
                // Binds the blur backdrop, the title container and the title to the list's
                // scrolling, and keeps the returned controller.
                titleTransition = STUNClient.attachToRecyclerView(
                    backdrop,
                    titleBarContainer,
                    titleText,
                    recyclerView
                )
            } else {
                // A controller that survived view recreation is resynced: its centre title copies
                // the left title, and it is updated with the current scroll offset.
                existing.centerTitle.text = existing.leftTitle.text
                titleTransition?.update(recyclerView.computeVerticalScrollOffset())
            }
        }
        
        // 初始化API客户端
        initApiClient()

        // 恢复当前对话
        val currentConversationId =
            conversationStore.prefs.getString("current_conversation_id", null)
        // With no saved id, no lookup is made and nothing is restored.
        val currentConversation = if (currentConversationId != null) {
            conversationStore.getConversation(currentConversationId)
        } else {
            null
        }

        // 如果有当前对话且包含消息，加载它
        if (currentConversation != null && currentConversation.messages.isNotEmpty()) {
            // Only a conversation with at least one message is loaded; an empty one leaves the
            // empty state in place.
            loadConversationInternal(currentConversation, false)
        }

        // 更新空状态显示
        updateEmptyStateVisibility()
    }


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

        // Start background title generation; the coroutine is tied to the view lifecycle, and a
        // failed attempt leaves the current title in place.
        viewLifecycleOwner.lifecycleScope.launch {
            runTitleGeneration(agent)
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
                        OpenAiResponsesClient(actualConfig)
                    } else {
                        OpenAiClient(actualConfig)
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
                    ClaudeClient(claudeConfig.copy(model = selectedModel))
                } else null
            }

            else -> {
                null
            }
        }
    }

    /**
     * With saveCurrentIfNeeded false, the current conversation is replaced without being saved first.
     */
    fun loadConversationInternal(conversation: Conversation, saveCurrentIfNeeded: Boolean = true) {
        if (saveCurrentIfNeeded) {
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
                    toolCallId = serializableMsg.toolCallId ?: "",
                    toolName = serializableMsg.toolName ?: "",
                    isError = serializableMsg.isError,
                    content = serializableMsg.content ?: ""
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
                        message = apiMessage,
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
                                ToolExecutionStatus.PENDING
                            } else if (result.isError) {
                                ToolExecutionStatus.FAILED
                            } else {
                                ToolExecutionStatus.COMPLETED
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
                                    "COMPLETED" -> ToolExecutionStatus.COMPLETED
                                    "FAILED" -> ToolExecutionStatus.FAILED
                                    "EXECUTING" -> ToolExecutionStatus.EXECUTING
                                    else -> ToolExecutionStatus.PENDING
                                },
                                result = execution.result,
                                preview = execution.preview,
                                fullPreview = execution.fullPreview
                            )
                        }
                    }

                    val chatMsg = ChatMessage(
                        id = serializableMsg.messageId ?: java.util.UUID.randomUUID().toString(),
                        message = apiMessage,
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
                            ToolExecutionStatus.FAILED
                        } else {
                            ToolExecutionStatus.COMPLETED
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

    fun saveCurrentConversation() {
        // With both lists empty nothing is written and no new conversation is created.
        if (conversationHistory.isEmpty() && messages.isEmpty()) return

        val serializableMessages = mutableListOf<SerializableMessage>()
        // This index is shared across every history entry, so each chat message can be paired at
        // most once and pairing follows list order.
        var chatMessageIndex = 0
        
        conversationHistory.forEach { msg ->
            val baseMsg = SerializableMessage.fromAiMessage(msg)
            
            // Only User and Assistant entries are paired; any other history entry is stored as
            // converted and does not move the scan.
            val msgType = when (msg) {
                is AiMessage.User -> "user"
                is AiMessage.Assistant -> "assistant"
                else -> null
            }
            
            // Pair the history entry with the next chat message of the same role;
            // the scan position moves past every message it looks at.
            val matchingChatMsg = if (msgType != null) {
                // Example: history [User, Assistant] and messages [User, User, Assistant] pair
                // history 0 with messages 0, then skip messages 1 and pair history 1 with messages
                // 2, leaving the index at 3, so the later loop adds nothing.
                var match: ChatMessage? = null
                while (chatMessageIndex < messages.size) {
                    val chatMsg = messages[chatMessageIndex]
                    chatMessageIndex++
                    val chatType = when (chatMsg.message) {
                        is AiMessage.User -> "user"
                        is AiMessage.Assistant -> "assistant"
                        else -> null
                    }
                    if (chatType != null && chatType == msgType) {
                        match = chatMsg
                        break
                    }
                }
                match
            } else {
                null
            }
            
            serializableMessages += if (matchingChatMsg != null) {
                when (val chatMsg = matchingChatMsg.message) {
                    is AiMessage.User -> {
                        // A timestamp of zero or less is replaced by the time of saving.
                        val ts = matchingChatMsg.timestamp.let { if (it > 0) it else System.currentTimeMillis() }
                        baseMsg.copy(messageId = matchingChatMsg.id, timestamp = ts)
                    }
                    is AiMessage.Assistant -> {
                        // The displayed assistant text takes priority, and the history text is
                        // used only when it is null.
                        val content = chatMsg.content ?: baseMsg.content
                        val ts = matchingChatMsg.timestamp.let { if (it > 0) it else System.currentTimeMillis() }
                        val toolExecs = matchingChatMsg.toolExecutions.map { exec ->
                            SerializableToolExecution(
                                id = exec.id,
                                name = exec.name,
                                status = exec.status.name,
                                result = exec.result,
                                preview = exec.preview,
                                fullPreview = exec.fullPreview
                            )
                        }
                        baseMsg.copy(
                            content = content,
                            messageId = matchingChatMsg.id,
                            timestamp = ts,
                            thinking = matchingChatMsg.thinking,
                            toolExecutions = toolExecs,
                            isStopped = matchingChatMsg.isStopped
                        )
                    }
                    else -> baseMsg
                }
            } else {
                // When the scan runs out of chat messages, the entry is stored from history alone,
                // without id, thinking or tool data from the display list.
                baseMsg
            }
        }
        
        // Chat messages past the final scan position have no history partner and are appended
        // straight from the display list.
        for (i in chatMessageIndex until messages.size) {
            val chatMsg = messages[i]
            
            val msgType = when (chatMsg.message) {
                is AiMessage.User -> "user"
                is AiMessage.Assistant -> "assistant"
                else -> null
            }
            
            if (msgType != null) {
                // Assistant entries with blank content, blank thinking and no tool executions are
                // dropped, while user entries are always kept.
                val shouldSkip = msgType == "assistant" && 
                    ((chatMsg.message as? AiMessage.Assistant)?.content.isNullOrBlank() &&
                     chatMsg.thinking.isNullOrBlank() &&
                     chatMsg.toolExecutions.isEmpty())
                
                if (!shouldSkip) {
                    val baseMsg = SerializableMessage.fromAiMessage(chatMsg.message)
                    val ts = chatMsg.timestamp.let { if (it > 0) it else System.currentTimeMillis() }
                    val toolExecs = chatMsg.toolExecutions.map { exec ->
                        SerializableToolExecution(
                            id = exec.id,
                            name = exec.name,
                            status = exec.status.name,
                            result = exec.result,
                            preview = exec.preview,
                            fullPreview = exec.fullPreview
                        )
                    }
                    serializableMessages += baseMsg.copy(
                        messageId = chatMsg.id,
                        timestamp = ts,
                        thinking = chatMsg.thinking,
                        toolExecutions = toolExecs,
                        isStopped = chatMsg.isStopped
                    )
                }
            }
        }

        // If every entry was skipped, the store is not touched.
        if (serializableMessages.isEmpty()) return

        // With an id set, only a conversation already in the store is updated, so an id the store
        // does not know saves nothing.
        currentConversationId?.let { convId ->
            val existing = conversationStore.getConversation(convId)
            if (existing != null) {
                val updated = existing.copy(messages = serializableMessages)
                conversationStore.saveConversation(updated)
            }
        } ?: run {
            // The conversation is first saved empty with the resource title and marked current in
            // both the store and this fragment, and only then filled with the messages.
            val title = getString(R.string.ai_new_conversation_title)
            val newConv = Conversation(
                id = UUID.randomUUID().toString(),
                title = title,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                messages = emptyList()
            )
            conversationStore.saveConversation(newConv)
            conversationStore.setCurrentConversationId(newConv.id)
            currentConversationId = newConv.id
            // The stored copy is read back and the messages are added to it, so any fields the
            // store set on save are kept.
            val saved = conversationStore.getConversation(newConv.id)
            if (saved != null) {
                conversationStore.saveConversation(saved.copy(messages = serializableMessages))
            }
        }
    }

    fun sendMessage() {
        val text = inputEditText.text.toString().trim()
        // Trimmed empty text, or a send while a request is in progress, is ignored and the input
        // is left as typed.
        if (text.isEmpty() || isProcessing) return
        
        // Without an API client the input text is kept, and the user is sent to the configuration
        // screen.
        if (apiClient == null) {
            Toast.makeText(requireContext(), getString(R.string.ai_error_no_api_key), Toast.LENGTH_SHORT).show()
            startActivity(Intent(requireContext(), AiAgentConfigsActivity::class.java))
            return
        }

        val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputEditText.windowToken, 0)

        inputEditText.text.clear()

        // The display list and the history each get their own User instance with the same text;
        // only the ChatMessage gets a random id.
        val chatMessage = ChatMessage(UUID.randomUUID().toString(), AiMessage.User(text))
        messages.add(chatMessage)
        conversationHistory.add(AiMessage.User(text))
        updateMessageList()

        // Clearing the flag before the call keeps a stop from an earlier request from affecting
        // this one.
        stopRequested = false
        sendToApi(0)
    }

    /**
     * The text goes through the same checks as typed input, so if sendMessage rejects it the text
     * stays in the field.
     */
    fun sendQuickMessage(message: String) {
        inputEditText.setText(message)
        sendMessage()
    }


    fun setupModelSelector() {
        // Returns early when the fragment has no view yet.
        val view = view ?: return
        modelSwitchButton = view.findViewById(R.id.model_switch_button)

        if (availableModels.size > 1) {
            modelSwitchButton?.visibility = View.VISIBLE

            val layoutParams = inputEditText.layoutParams as? FrameLayout.LayoutParams
            // Pushes the input 40dp from its start edge when the switch button is visible; at
            // density 2.75 that is 40 × 2.75 = 110 px.
            layoutParams?.marginStart = (40 * inputEditText.resources.displayMetrics.density).toInt()
            inputEditText.layoutParams = layoutParams

            modelSwitchButton?.setOnClickListener(AiAgentClickListener(this, 0))
        } else {
            modelSwitchButton?.visibility = View.GONE
        }
    }

    fun updateAssistantMessage(
        messageId: String?,
        content: String,
        thinking: String?,
        toolExecutions: List<ToolExecution>,
        isStreaming: Boolean,
    ) {
        // An id matching no entry leaves everything unchanged.
        val index = messages.indexOfFirst { it.id == messageId }
        if (index < 0) return

        val old = messages[index]
        // The entry is replaced with a copy, and empty content is stored as a null assistant
        // message rather than an empty string.
        messages[index] =
            old.copy(
                message = AiMessage.Assistant(content.ifEmpty { null }),
                toolExecutions = toolExecutions.toList(),
                thinking = thinking,
                isStreaming = isStreaming,
            )

        // While streaming with unchanged tool executions, update the visible holder in place
        if (isStreaming && toolExecutions == old.toolExecutions) {
            val displayContent = content.ifEmpty { null }
            val adapter = chatAdapter
            val rv = adapter.recyclerView
            if (rv != null) {
                val viewHolder = rv.findViewHolderForAdapterPosition(index)
                if (viewHolder is AssistantMessageViewHolder) {
                    // With no visible text yet, the row shows loading dots until thinking text
                    // arrives; after that, the dots hide and the thinking section takes over.
                    val isThinking = displayContent.isNullOrEmpty()
                    val isDoneThinking = !thinking.isNullOrEmpty()

                    val loadingDotsContainer = viewHolder.loadingDotsContainer
                    val messageText = viewHolder.messageText

                    if (!isThinking) {
                        messageText.visibility = View.VISIBLE
                        messageText.text = displayContent
                        viewHolder.stopDotsAnimation()
                        loadingDotsContainer.visibility = View.GONE
                    } else {
                        messageText.visibility = View.GONE
                        if (!isDoneThinking) {
                            loadingDotsContainer.visibility = View.VISIBLE
                            viewHolder.startDotsAnimation()
                        } else {
                            loadingDotsContainer.visibility = View.GONE
                            viewHolder.stopDotsAnimation()
                        }
                    }

                    val thinkingContainer = viewHolder.thinkingContainer
                    // The thinking section is shown whenever thinking text exists, both while it
                    // is still running and after content starts.
                    if (isDoneThinking) {
                        thinkingContainer.visibility = View.VISIBLE
                        viewHolder.isThinkingInProgress = isThinking

                        if (isThinking) {
                            // A non-null `timerRunnable` means a ticker is already posted, so
                            // repeated streaming updates don't stack extra 100 ms loops on the
                            // same holder.
                            if (viewHolder.timerRunnable == null) {
                                viewHolder.stopThinkingTimer()
                                viewHolder.timerRunnable =
                                    object : Runnable {
                                        override fun run() {
                                            viewHolder.updateThinkingTimer()

                                            // The loop reposts itself every 100 ms only while
                                            // `isThinkingInProgress` stays true, so a later update
                                            // that sets it false ends the ticking.
                                            if (viewHolder.isThinkingInProgress) {
                                                viewHolder.timerHandler.postDelayed(this, 100)
                                            }
                                        }
                                    }
                                viewHolder.updateThinkingTimer()
                                viewHolder.timerHandler.postDelayed(viewHolder.timerRunnable, 100)
                            }
                        } else {
                            // Once content has arrived, the timer stops and the header switches to
                            // its completed label.
                            viewHolder.stopThinkingTimer()
                            viewHolder.updateThinkingCompleteLabel()
                        }

                        // Expansion is kept in the shared `expandedThinkingIds` set keyed by
                        // message id, not on the holder, so it survives the holder being rebound;
                        // a null id counts as collapsed.
                        val isExpanded =
                            viewHolder.currentMessageId?.let {
                                AssistantMessageViewHolder.expandedThinkingIds.contains(it)
                            } ?: false

                        viewHolder.thinkingArrow.text = if (isExpanded) "▾" else "▸"
                        viewHolder.thinkingText.apply {
                            if (isExpanded) {
                                visibility = View.VISIBLE
                                text = thinking
                            } else {
                                visibility = View.GONE
                            }
                        }

                        // Re-set on every patch so the listener captures the latest thinking text;
                        // each tap toggles the id in the set and flips the arrow and text
                        // visibility to match the new state.
                        viewHolder.thinkingHeader.setOnClickListener {
                            val currentExpanded =
                                AssistantMessageViewHolder.expandedThinkingIds.contains(viewHolder.currentMessageId)
                            if (currentExpanded) {
                                AssistantMessageViewHolder.expandedThinkingIds.remove(viewHolder.currentMessageId)
                            } else {
                                AssistantMessageViewHolder.expandedThinkingIds.add(viewHolder.currentMessageId!!)
                            }

                            viewHolder.thinkingArrow.text = if (!currentExpanded) "▾" else "▸"
                            viewHolder.thinkingText.apply {
                                if (!currentExpanded) {
                                    visibility = View.VISIBLE
                                    text = thinking
                                } else {
                                    visibility = View.GONE
                                }
                            }
                        }
                    } else {
                        thinkingContainer.visibility = View.GONE
                        viewHolder.stopThinkingTimer()
                    }

                    viewHolder.messageBubble.visibility = View.VISIBLE

                    // Scrolls only when the last visible row is within two of the end. For
                    // example, with 10 items, a last visible position of 8 or 9 follows the
                    // stream, while 7 leaves the user's position alone.
                    if (getAutoScrollEnabled()) {
                        val lm = recyclerView.layoutManager
                        if (lm is LinearLayoutManager) {
                            val lastVisible = lm.findLastVisibleItemPosition()
                            if (lastVisible >= lm.itemCount - 2 && messages.isNotEmpty()) {
                                // Posting defers the scroll until after the current layout pass.
                                recyclerView.post {
                                    recyclerView.scrollToPosition(messages.size - 1)
                                }
                            }
                        }
                    }

                    // Returning here skips `submitList`, so the in-place patch is the only UI
                    // change; `messages` already holds the new data for the next full submit.
                    return
                }
            }
        }

        // Fallback when streaming has ended, tool executions changed, or the row isn't currently
        // bound: a snapshot copy is submitted so later edits to `messages` don't affect the
        // adapter's diff, and the scroll callback runs after the diff commits.
        chatAdapter.submitList(
            messages.toList(),
            {
                if (getAutoScrollEnabled() && messages.isNotEmpty()) {
                    recyclerView.post {
                        recyclerView.scrollToPosition(messages.size - 1)
                    }
                }
            },
        )
    }

    /**
     * Chooses the enabled or disabled icon from the auto-scroll setting and tints it with the
     * `onPrimary` color either way.
     */
    fun updateAutoScrollIcon() {
        if (getAutoScrollEnabled()) {
            autoScrollIcon.setImageResource(R.drawable.ic_baseline_vertical_align_bottom)
        } else {
            autoScrollIcon.setImageResource(R.drawable.ic_baseline_vertical_align_bottom_off)
        }
        autoScrollIcon.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                com.belnovo.diodos.meta.R.color.onPrimary,
            ),
        )
    }

    fun updateEmptyStateVisibility() {
        // An empty list shows the placeholder and hides the `RecyclerView`; any message reverses
        // that.
        if (messages.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    fun updateMessageList() {
        // Same snapshot-and-scroll submit as the streaming fallback, followed by an empty-state
        // refresh so adding the first message or clearing the list switches the visible container.
        chatAdapter.submitList(
            messages.toList(),
            {
                if (getAutoScrollEnabled() && messages.isNotEmpty()) {
                    recyclerView.post {
                        recyclerView.scrollToPosition(messages.size - 1)
                    }
                }
            },
        )
        updateEmptyStateVisibility()
    }

    fun updateSendButtonState() {
        // Whitespace-only input counts as empty.
        val hasText = inputEditText.text.toString().trim().isNotEmpty()

        // While processing, the button stays enabled at full opacity with the stop icon and
        // background, regardless of the input.
        if (isProcessing) {
            sendButton.isEnabled = true
            sendButton.alpha = 1.0f
            sendButton.setImageResource(R.drawable.ic_baseline_stop)
            sendButton.setBackgroundResource(R.drawable.bg_send_button_stop)
        } else {
            sendButton.setImageResource(R.drawable.ic_baseline_send)
            // Otherwise the send icon is shown; with no text, the button is disabled, drawn at
            // half opacity and given the disabled background.
            sendButton.isEnabled = hasText
            sendButton.alpha = if (hasText) 1.0f else 0.5f

            if (hasText) {
                sendButton.setBackgroundResource(R.drawable.bg_send_button)
            } else {
                sendButton.setBackgroundResource(R.drawable.bg_send_button_disabled)
            }
        }
    }

    /**
     * Records the assistant turn and its tool calls in history, runs each tool in order while
     * updating the matching ToolExecution row, then either ends the turn (stop requested) or calls
     * sendToApi(0) to let the model react to the results.
     */
    suspend fun processToolCalls(
        assistantMessageId: String,
        accumulatedContent: String,
        accumulatedReasoning: String,
        toolCalls: List<AiToolCall>,
        toolExecutions: MutableList<ToolExecution>,
        thinkingBlocks: List<ThinkingBlock>
    ) {
        // Check if stop was requested BEFORE processing tool calls
        if (stopRequested) {
            // Stop before any tool ran: the message is finalized as not streaming, and nothing is
            // added to conversationHistory for these calls.
            updateAssistantMessage(
                assistantMessageId,
                accumulatedContent,
                accumulatedReasoning.takeIf { it.isNotEmpty() },
                toolExecutions,
                isStreaming = false
            )
            isProcessing = false
            updateSendButtonState()
            saveCurrentConversation()
            generateConversationTitle()
            return
        }

        // Add assistant message with tool calls to history
        val contentForHistory = accumulatedContent.takeIf { it.isNotEmpty() }

        // Copy the tool calls for the history entry
        val aiToolCalls = toolCalls.map { AiToolCall(it.id, it.name, it.arguments) }

        // Store thinking blocks if present
        val signatures = thinkingBlocks.takeIf { it.isNotEmpty() }

        // Added before any result, so each ToolResult that follows refers to a call id already
        // present in an Assistant entry; the history content holds the reply text, or null when
        // it is empty.
        conversationHistory.add(
            AiMessage.Assistant(
                content = contentForHistory,
                toolCalls = aiToolCalls,
                thinkingBlocks = signatures
            )
        )

        // Execute each tool call
        for ((index, toolCall) in toolCalls.withIndex()) {
            // The index < toolExecutions.size guards below only skip UI updates; a call without a
            // row still executes and still gets a ToolResult in history.
            val toolName = toolCall.name

            // Update UI to running state
            if (index < toolExecutions.size) {
                // The row is marked running and redrawn before the tool blocks, so the user sees
                // progress while it executes.
                toolExecutions[index] = toolExecutions[index].copy(status = ToolExecutionStatus.EXECUTING)
                updateAssistantMessage(
                    assistantMessageId,
                    accumulatedContent,
                    accumulatedReasoning.takeIf { it.isNotEmpty() },
                    toolExecutions,
                    isStreaming = true
                )
            }

            // Execute tool on background thread
            val result = withContext(Dispatchers.IO) {
                // Runs on IO; the coroutine then resumes on Main, so the row updates that follow
                // happen on the UI thread.
                executeToolCall(toolCall)
            }

            val executedToolName = toolCall.name
            val isSuccess = result.success
            val resultSuccess = result.success
            val resultMessage = result.content

            // Update UI with result
            if (index < toolExecutions.size) {
                // These are the full arguments the model sent; they are parsed again here to build
                // the final preview.
                val rawArgsJson = toolCall.arguments
                val diffPreview = if (
                    resultSuccess &&
                    (executedToolName == "edit_config" || executedToolName == "edit_js_script")
                ) {
                    // The trimmed diff is built only for successful edit_config or edit_js_script
                    // calls; if it is null or blank, the tool's result text is shown instead.
                    buildToolPreview(executedToolName, rawArgsJson, true)
                        ?.takeIf { it.isNotBlank() }
                        ?: resultMessage.takeIf { it.isNotBlank() }
                } else {
                    null
                }

                val fullPreview = if (
                    resultSuccess &&
                    (executedToolName == "edit_config" || executedToolName == "edit_js_script")
                ) {
                    // Untrimmed version of the same preview; it has no fallback, so a blank
                    // preview leaves the row's earlier fullPreview unchanged.
                    buildToolPreview(executedToolName, rawArgsJson, false)
                        ?.takeIf { it.isNotBlank() }
                } else {
                    null
                }

                // Success gives COMPLETED and no result text; failure gives FAILED and keeps the
                // message; null previews keep whatever the row already had.
                toolExecutions[index] = toolExecutions[index].copy(
                    status = if (isSuccess) ToolExecutionStatus.COMPLETED else ToolExecutionStatus.FAILED,
                    result = if (isSuccess) null else resultMessage,
                    preview = diffPreview ?: toolExecutions[index].preview,
                    fullPreview = fullPreview ?: toolExecutions[index].fullPreview
                )
                updateAssistantMessage(
                    assistantMessageId,
                    accumulatedContent,
                    accumulatedReasoning.takeIf { it.isNotEmpty() },
                    toolExecutions,
                    isStreaming = true
                )
            }

            // Add tool result to conversation history
            conversationHistory.add(
                AiMessage.ToolResult(
                    toolCallId = toolCall.id,
                    toolName = toolCall.name,
                    isError = !isSuccess,
                    content = resultMessage
                )
            )
        }

        // Tool calls complete, update final state
        updateAssistantMessage(
            assistantMessageId,
            accumulatedContent,
            accumulatedReasoning.takeIf { it.isNotEmpty() },
            toolExecutions,
            isStreaming = false
        )

        // Continue conversation with tool results
        // If stop was requested, don't continue
        if (stopRequested) {
            // Stop arrived while tools ran: history already ends with the tool results, but no
            // follow-up request is sent.
            isProcessing = false
            updateSendButtonState()
            saveCurrentConversation()
            generateConversationTitle()
        } else {
            // Sends the history with the tool results appended, which can lead to another
            // processToolCalls round.
            sendToApi(0)
        }
    }

    /**
     * Lets buildToolPreview produce both the trimmed and the full variant from one code path.
     */
    private fun maybeTrimForPreview(trimLongText: Boolean, text: String): String {
        return if (trimLongText) trimForPreview(text) else text
    }

    /**
     * Limits text to 24 lines and then 1800 chars. Example: 30 short lines become the first 24
     * plus the marker line; if the result still exceeds 1800 chars, it is cut to 1800 and the
     * marker is appended again, so it can appear twice.
     */
    private fun trimForPreview(text: String): String {
        val maxLines = 24
        val maxChars = 1800
        val marker = getString(R.string.ai_text_truncated)

        val lines = text.lines()
        val trimmed = if (lines.size > maxLines) {
            (lines.take(maxLines) + marker).joinToString("\n")
        } else {
            lines.joinToString("\n")
        }
        return if (trimmed.length > maxChars) {
            trimmed.take(maxChars) + marker
        } else {
            trimmed
        }
    }

    /**
     * Returns null for other tools or blank arguments; otherwise returns a diff-like text whose
     * first line starts with "@@" and names the tool and mode.
     */
    fun buildToolPreview(toolName: String, rawArgsJson: String, trimLongText: Boolean): String? {
        if (toolName != "edit_config" && toolName != "edit_js_script") return null
        val trimmedArgs = rawArgsJson.trim()
        if (trimmedArgs.isEmpty()) {
            return null
        }

        // Arguments that are not yet a complete JSON object, for example mid-stream, fall back to
        // a header line plus the raw text, trimmed when requested.
        val args = runCatching { toolPreviewJson.parseToJsonElement(trimmedArgs).jsonObject }.getOrNull()
            ?: return if (trimLongText) {
                buildString {
                    appendLine("@@ $toolName 参数生成中（JSON 未完成）")
                    append(trimForPreview(trimmedArgs))
                }
            } else {
                buildString {
                    appendLine("@@ $toolName 参数生成中（JSON 未完成）")
                    append(trimmedArgs)
                }
            }

        if (toolName == "edit_js_script") {
            // A missing mode counts as replace.
            val mode = args["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
            val scriptName = args["script_name"]?.jsonPrimitive?.contentOrNull
            val oldString = args["old_string"]?.jsonPrimitive?.contentOrNull
            val newString = args["new_string"]?.jsonPrimitive?.contentOrNull
            val fullContent = args["full_content"]?.jsonPrimitive?.contentOrNull

            return when {
                // Replace needs a non-empty old_string; new_string may be empty. Example: old
                // "a\nb", new "c" gives "- a\n- b\n+ c\n".
                mode == "replace" && oldString != null && oldString.isNotEmpty() && newString != null -> {
                    val old = maybeTrimForPreview(trimLongText, oldString)
                    val new = maybeTrimForPreview(trimLongText, newString)
                    val sb = StringBuilder()
                    sb.append("@@ edit_js_script mode=$mode")
                    if (!scriptName.isNullOrBlank()) sb.append(" script=$scriptName")
                    sb.append('\n')
                    // Each old line gets a "- " prefix; old and new are trimmed separately, so
                    // each may carry its own marker.
                    old.lines().forEach { line ->
                        sb.append("- ")
                        sb.append(line)
                        sb.append('\n')
                    }
                    if (new.isNotEmpty()) {
                        new.lines().forEach { line ->
                            sb.append("+ ")
                            sb.append(line)
                            sb.append('\n')
                        }
                    } else {
                        // An empty new_string is shown as a single deletion line instead of an
                        // empty "+ " line.
                        sb.append("+ (已删除)\n")
                    }
                    sb.toString()
                }
                // Full mode shows the whole new script as added lines with no removed side.
                mode == "full" && fullContent != null && fullContent.isNotEmpty() -> {
                    val full = maybeTrimForPreview(trimLongText, fullContent)
                    val sb = StringBuilder()
                    sb.append("@@ edit_js_script mode=$mode")
                    if (!scriptName.isNullOrBlank()) sb.append(" script=$scriptName")
                    sb.append('\n')
                    full.lines().forEach { line ->
                        sb.append("+ ")
                        sb.append(line)
                        sb.append('\n')
                    }
                    sb.toString()
                }
                else -> {
                    // Other modes, or missing fields, show the raw arguments under the header.
                    if (trimLongText) {
                        buildString {
                            appendLine("@@ edit_js_script mode=${mode}")
                            append(trimForPreview(trimmedArgs))
                        }
                    } else {
                        buildString {
                            appendLine("@@ edit_js_script mode=${mode}")
                            append(trimmedArgs)
                        }
                    }
                }
            }
        }

        // edit_config path, reached only when the tool is not edit_js_script.
        val mode = args["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
        val profileName = args["profile_name"]?.jsonPrimitive?.contentOrNull
        val oldString = args["old_string"]?.jsonPrimitive?.contentOrNull
        val newString = args["new_string"]?.jsonPrimitive?.contentOrNull
        val anchor = args["anchor"]?.jsonPrimitive?.contentOrNull
        val insert = args["insert"]?.jsonPrimitive?.contentOrNull

        // Insert modes need both a non-empty anchor and non-empty insert text; otherwise the
        // checks below apply.
        return when {
            (mode == "insert_before" || mode == "insert_after") &&
                !anchor.isNullOrEmpty() &&
                !insert.isNullOrEmpty() -> {
                val a = maybeTrimForPreview(trimLongText, anchor)
                val ins = maybeTrimForPreview(trimLongText, insert)
                val sb = StringBuilder()
                sb.append("@@ edit_config mode=$mode")
                if (!profileName.isNullOrBlank()) sb.append(" profile=$profileName")
                sb.append('\n')
                // Anchor lines are indented two spaces with no +/- prefix, so they read as context
                // around the inserted lines.
                sb.append("  @@ anchor @@\n")
                a.lines().forEach { line ->
                    sb.append("  ")
                    sb.append(line)
                    sb.append('\n')
                }
                ins.lines().forEach { line ->
                    sb.append("+ ")
                    sb.append(line)
                    sb.append('\n')
                }
                sb.toString()
            }
            // Taken whenever old_string is non-empty and new_string is present, whatever the mode
            // string says; the header then always reads mode=replace.
            oldString != null && oldString.isNotEmpty() && newString != null -> {
                val old = maybeTrimForPreview(trimLongText, oldString)
                val new = maybeTrimForPreview(trimLongText, newString)
                val sb = StringBuilder()
                sb.append("@@ edit_config mode=replace")
                if (!profileName.isNullOrBlank()) sb.append(" profile=$profileName")
                sb.append('\n')
                old.lines().forEach { line ->
                    sb.append("- ")
                    sb.append(line)
                    sb.append('\n')
                }
                if (new.isNotEmpty()) {
                    new.lines().forEach { line ->
                        sb.append("+ ")
                        sb.append(line)
                        sb.append('\n')
                    }
                } else {
                    sb.append("+ (已删除)\n")
                }
                sb.toString()
            }
            else -> {
                // Fallback shows the parsed mode and the raw arguments, trimmed only for the short
                // preview.
                if (trimLongText) {
                    buildString {
                        appendLine("@@ edit_config mode=$mode")
                        append(trimForPreview(trimmedArgs))
                    }
                } else {
                    buildString {
                        appendLine("@@ edit_config mode=$mode")
                        append(trimmedArgs)
                    }
                }
            }
        }
    }


    /**
     * Starts one streamed reply: adds an empty streaming assistant bubble, sends the system prompt
     * followed by the history, and collects the stream in currentStreamJob. retryAttempt counts
     * the automatic retries made so far for this reply.
     */
    fun sendToApi(retryAttempt: Int) {
        if (apiClient == null) return
        isProcessing = true
        updateSendButtonState()
        val assistantMessageId = UUID.randomUUID().toString()
        messages.add(ChatMessage(assistantMessageId, AiMessage.Assistant(null), isStreaming = true))
        updateMessageList()
        val messagesWithSystem = ArrayList<AiMessage>()
        messagesWithSystem.add(AiMessage.System(getString(R.string.ai_system_prompt)))
        messagesWithSystem.addAll(conversationHistory)
        currentStreamJob = aiScope.launch {
            SendToApiLambda(this@AiAgentFragment, messagesWithSystem, assistantMessageId, retryAttempt).invoke()
        }
    }

    /**
     * In the main screen the bar has no back button; as a full-screen page it shows one.
     */
    private fun applyTopBarMode(titleBar: LinearLayout, titleText: TextView, backButton: View, hostedInMain: Boolean) {
        backButton.visibility = if (hostedInMain) View.GONE else View.VISIBLE
    }
}
