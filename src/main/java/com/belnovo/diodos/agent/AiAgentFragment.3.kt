/*
 * Builds the AI agent chat screen: it wires the stores, the tool registry and the tool executor,
 * then binds the views. In onViewCreated, agentStore and conversationStore come first, the
 * registry is filled before the executor takes it, and the views and listeners come after. Text
 * typed or prefilled by chips reaches sendMessage through the send button or the keyboard. Window
 * insets and a fixed 104dp title-bar offset decide the chat list and input padding. The saved
 * current conversation is restored last, then the empty state is refreshed.
 */
package com.belnovo.diodos.agent

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.internal.LruHashMap
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.charleskorn.kaml.YamlParser
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.agent.tools.impl.GuideTool
import com.belnovo.diodos.agent.tools.impl.config.ConfigEditTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptEditTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptManageTool
import com.belnovo.diodos.agent.tools.impl.manage.JsScriptReadTool
import com.belnovo.diodos.agent.tools.impl.manage.OverrideSettingsModifyTool
import com.belnovo.diodos.agent.tools.impl.query.ConnectionsTool
import com.belnovo.diodos.agent.ui.ChatAdapter
import com.belnovo.diodos.agent.ui.ChatMessageDiffCallback
import com.belnovo.diodos.core.`Clash$$ExternalSyntheticLambda0`
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.google.zxing.BinaryBitmap
import okhttp3.Dispatcher
import okio.Options

/**
 * Holds view references as lateinit fields, so every view has to be assigned in onViewCreated
 * before any listener or helper reads it.
 */
class AiAgentFragment : Fragment() {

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
    /**
     * Non-null only while the fragment is hosted in main; otherwise it is detached and cleared in
     * onViewCreated.
     */
    var titleTransition: ScrollTitleTransition.Controller? = null

    lateinit var agentStore: AgentStore
    /**
     * Its binarizer is cast to SharedPreferences to read the saved current_conversation_id, and it
     * also supplies getConversation for the restore step.
     */
    lateinit var conversationStore: BinaryBitmap

    // 工具系统
    lateinit var toolRegistry: LruHashMap
    /**
     * Assembled in onViewCreated from toolRegistry, the context and the YamlParser instance, so it
     * can only be built after the registry is filled.
     */
    lateinit var toolExecutor: Dispatcher

    // 原始padding值，用于恢复
    var initialRecyclerPaddingTop: Int = 0
    /**
     * These baselines are captured once, before any insets arrive, so the insets listener always
     * adds to the original padding and never to padding it already changed.
     */
    var initialRecyclerPaddingBottom: Int = 0
    var initialInputPaddingBottom: Int = 0

    /**
     * The order matters: stores, then tools, then views, then insets and title mode, then the API
     * client, and the conversation restore runs last so the adapter and stores exist when messages
     * load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // 初始化Store
        agentStore =
            AgentStore(requireContext())
        conversationStore = BinaryBitmap(requireContext(), 18)

        // 初始化工具系统
        toolRegistry = LruHashMap(1).apply {
            // Each tool is registered into the same LruHashMap inside apply, before the Dispatcher
            // below takes it as executorServiceOrNull.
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
        val securityCheck = YamlParser(26, this)
        // All four Dispatcher fields are set inside apply, so the executor is fully populated
        // before it is assigned to toolExecutor.
        toolExecutor = Dispatcher().apply {
            executorServiceOrNull = toolRegistry
            readyAsyncCalls = executorContext
            runningAsyncCalls = securityCheck
            runningSyncCalls = Options.Companion.`Json$default`(`Clash$$ExternalSyntheticLambda0`(22))
        }

        // 初始化views
        backButton = view.findViewById(R.id.back_button)
        // Goes through the activity's back dispatcher, so this button behaves the same as a system
        // back press.
        backButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        // Setup settings button click listener
        val settingsButton: View = view.findViewById(R.id.settings_button)
        settingsButton.setOnClickListener {
            SettingsDialogFragment().show(
                parentFragmentManager,
                SettingsDialogFragment.TAG
            )
        }

        // Setup conversations button click listener
        val conversationsButton: View = view.findViewById(R.id.conversations_button)
        conversationsButton.setOnClickListener {
            ConversationListDialogFragment().show(
                parentFragmentManager,
                ConversationListDialogFragment.TAG
            )
        }

        autoScrollButton = view.findViewById(R.id.auto_scroll_button)
        autoScrollIcon = view.findViewById(R.id.auto_scroll_icon)
        autoScrollButton.setOnClickListener {
            // The flag is flipped first, so the icon update and the toast both reflect the new
            // value.
            agentStore.autoScrollEnabled = !agentStore.autoScrollEnabled
            updateAutoScrollIcon()
            requireContext().showToast(
                if (agentStore.autoScrollEnabled) "自动滚动已启用"
                else "自动滚动已禁用"
            )
        }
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
        chatAdapter = ChatAdapter(ChatMessageDiffCallback(0))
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
        sendButton.setOnClickListener {
            sendMessage()
        }

        // Setup model selector button
        setupModelSelector()

        // Setup tool chips
        val chipStatus: View = view.findViewById(R.id.chip_status)
        chipStatus.setOnClickListener {
            // Chips only prefill the input with a tool name through messageInput; the user still
            // sends it.
            messageInput(CheckStatusTool.NAME)
        }

        val chipProxies: View = view.findViewById(R.id.chip_proxies)
        chipProxies.setOnClickListener {
            messageInput(ListProxyGroupsTool.NAME)
        }

        val chipTraffic: View = view.findViewById(R.id.chip_traffic)
        chipTraffic.setOnClickListener {
            messageInput(ConnectionsTool.NAME)
        }

        val chipConfig: View = view.findViewById(R.id.chip_config)
        chipConfig.setOnClickListener {
            messageInput(GetConfigYamlTool.NAME)
        }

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
        ViewCompat.setOnApplyWindowInsetsListener(inputContainer) { v, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()).bottom
            // The bottom inset covers both the system bars and the keyboard, so the input stays
            // above the IME while it is shown.
            v.updatePadding(bottom = initialInputPaddingBottom + bottomInset)
            // The top offset is reapplied on every insets pass, so it survives relayouts that
            // reset padding.
            recyclerView.updatePadding(top = initialRecyclerPaddingTop + topPadding)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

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
            (conversationStore.binarizer as SharedPreferences).getString("current_conversation_id", null)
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

}
