/*
 * Shows a dialog for creating or editing one proxy rule, stored as a comma-joined string of
 * action, content and target, and passes the resulting Rule to the onRuleAdded callback. show()
 * inflates the layout, fills the action dropdown from RuleAction.entries and seeds the target
 * dropdown with DIRECT and REJECT. It then, on an IO coroutine, adds proxy group names from
 * ClashManager only when the active profile matches profileUuid, and otherwise switches the target
 * field to free text entry. updateFieldsVisibility hides or relabels the content field for each
 * action. The class also holds a stateful parser, parseLine, that turns server-sent event lines of
 * a streamed model response into AiStreamEvent values, keeping per-block maps that persist between
 * calls.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ThinkingBlock
import com.belnovo.diodos.agent.api.TokenUsage
import com.belnovo.diodos.agent.api.ToolCallBuilder
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ParsedRule
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.Rule
import com.belnovo.diodos.model.RuleAction
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 添加规则对话框
 * 使用单个输入框，根据规则类型动态调整功能和输入提示
 */
class AddRuleDialog(
    private val context: Context,
    private val profileUuid: java.util.UUID,
    private val existingRule: Rule? = null,
    private val onRuleAdded: (Rule) -> Unit
) {

    /**
     * Bound in show() from the inflated layout; every other method that touches these views,
     * including the coroutine callbacks, must only run after show() has assigned them.
     */
    private lateinit var ruleActionSpinner: AutoCompleteTextView
    private lateinit var contentEditText: EditText
    private lateinit var targetSpinner: AutoCompleteTextView
    private lateinit var contentLayout: com.google.android.material.textfield.TextInputLayout
    private lateinit var targetLayout: com.google.android.material.textfield.TextInputLayout

    /**
     * 检查Clash服务是否运行且当前配置正在使用
     */
    private suspend fun checkClashRunningAndCurrentConfig(): Boolean {
        // Doubles as a liveness probe: queryProxyGroupNames(true) is called only so that it throws
        // when Clash cannot be reached, and its result is discarded, so any exception lands in the
        // catch and yields false.
        return try {
            // 尝试获取ClashManager实例并检查代理组
            val clashManager = ClashManager.getInstance(context)
            clashManager.queryProxyGroupNames(true)
            
            // 检查当前激活的配置是否是我们要操作的配置
            val profileManager = ProfileManager.getInstance(context)
            // The result is true only when a profile is active and its uuid equals profileUuid; a
            // null active profile gives null, which never equals the non-null uuid, so the answer
            // is false.
            val activeProfile = profileManager.getActiveProfile()
            
            // 如果当前激活的配置就是我们要操作的配置，则认为Clash正在使用该配置
            activeProfile?.uuid == profileUuid
            
        } catch (e: Exception) {
            Log.e("AddRuleDialog", "Clash未运行或检查失败: ${e.message}")
            false
        }
    }

    /**
     * 设置手动输入模式
     */
    private suspend fun setupManualInputMode() {
        // Views may only be touched on the main thread, and every caller runs on Dispatchers.IO,
        // so this switch is required.
        withContext(Dispatchers.Main) {
            // 启用手动输入
            targetSpinner.inputType = android.text.InputType.TYPE_CLASS_TEXT
            // Threshold 0 lets suggestions appear with no characters typed, while TYPE_CLASS_TEXT
            // lets the user type a group name that is not in the list.
            targetSpinner.threshold = 0
            targetLayout.hint = "目标 (手动输入策略组名或选择DIRECT/REJECT)"
            
            Log.d("AddRuleDialog", "已切换到手动输入模式")
        }
    }

    
    // 用于解析流式响应的状态
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * All maps below are keyed by the content block index from the stream, so start, delta and
     * stop events for the same block can be matched; they fill up across successive parseLine
     * calls and nothing in the shown code clears them.
     */
    private val blockTypes = mutableMapOf<Int, String>() // index -> type
    private val toolUseIds = mutableMapOf<Int, String>() // index -> tool_use id
    private val thinkingTexts = mutableMapOf<Int, StringBuilder>() // index -> thinking text
    private val signatures = mutableMapOf<Int, String>() // index -> signature
    private val redactedData = mutableMapOf<Int, String>() // index -> data
    /**
     * Collects every text delta plus the refusal notice, giving the full assistant text for the
     * stream.
     */
    private val textBuffer = StringBuilder()
    private var tokenUsage: TokenUsage? = null
    /**
     * One builder per tool_use block in arrival order; argument JSON fragments are appended to the
     * matching builder until its block stops.
     */
    private val toolCallBuilders = mutableListOf<ToolCallBuilder>()
    
    /**
     * 解析单行 SSE 数据
     * @param line SSE数据行
     * @return 转换后的 StreamEvent 列表
     */
    fun parseLine(line: String): List<AiStreamEvent> {
        // Most lines yield zero or one event; a tool_use stop yields two, ToolCallEnd followed by
        // ToolCallComplete.
        val events = mutableListOf<AiStreamEvent>()
        
        // 忽略 event: 行，只处理 data: 行
        if (line.startsWith("event: ")) return events
        // Only data: lines carry payloads, because the JSON has its own type field; event: lines
        // and any other line, such as a blank separator, return an empty list.
        if (!line.startsWith("data: ")) return events
        
        val data = line.removePrefix("data: ").trim()
        if (data.isEmpty()) return events
        
        // A malformed payload throws inside this block and is only logged by the catch at the end;
        // events added before the failure are still returned.
        try {
            val jsonElement = json.parseToJsonElement(data)
            val jsonObject = jsonElement.jsonObject
            val eventType = jsonObject["type"]?.jsonPrimitive?.content ?: return events
            
            when (eventType) {
                "message_start" -> {
                    // message_start carries only input tokens, so completion is 0 and total equals
                    // prompt for now; for example, input_tokens 120 gives TokenUsage(120, 0, 120).
                    jsonObject["message"]?.jsonObject?.get("usage")?.jsonObject?.let { usage ->
                        val inputTokens = usage["input_tokens"]?.jsonPrimitive?.int ?: 0
                        tokenUsage = TokenUsage(inputTokens, 0, inputTokens)
                    }
                }
                "content_block_start" -> {
                    val contentBlock = jsonObject["content_block"]?.jsonObject
                    // A missing or non-integer index falls back to -1, which still works as a map
                    // key, so the block can be tracked.
                    val index = jsonObject["index"]?.jsonPrimitive?.intOrNull ?: -1
                    val blockType = contentBlock?.get("type")?.jsonPrimitive?.content
                    
                    if (blockType != null) {
                        // Remembered so that content_block_stop, which carries only the index,
                        // knows which kind of block is closing.
                        blockTypes[index] = blockType
                    }
                    
                    when (blockType) {
                        "tool_use" -> {
                            val toolId = contentBlock?.get("id")?.jsonPrimitive?.content
                            val toolName = contentBlock?.get("name")?.jsonPrimitive?.content
                            // A tool_use start lacking an id or name is dropped: no builder is
                            // created, so later argument deltas go to whichever builder was added
                            // last.
                            if (toolId != null && toolName != null) {
                                toolUseIds[index] = toolId
                                toolCallBuilders.add(ToolCallBuilder(toolId, toolName))
                                events.add(AiStreamEvent.ToolCallStart(toolId, toolName))
                            }
                        }
                        "thinking" -> {
                            // Starts an empty buffer so that a thinking block with no deltas still
                            // completes, with empty text.
                            thinkingTexts[index] = StringBuilder()
                        }
                        "redacted_thinking" -> {
                            val data = contentBlock?.get("data")?.jsonPrimitive?.content
                            if (data != null) {
                                // Redacted thinking arrives whole in the start event and is held
                                // until the stop event emits it.
                                redactedData[index] = data
                            }
                        }
                    }
                }
                "content_block_delta" -> {
                    val delta = jsonObject["delta"]?.jsonObject
                    val deltaType = delta?.get("type")?.jsonPrimitive?.content
                    
                    when (deltaType) {
                        "text_delta" -> {
                            val text = delta?.get("text")?.jsonPrimitive?.content ?: ""
                            // Empty fragments are skipped, so listeners never receive no-op
                            // ContentDelta events.
                            if (text.isNotEmpty()) {
                                textBuffer.append(text)
                                events.add(AiStreamEvent.ContentDelta(text))
                            }
                        }
                        "input_json_delta" -> {
                            val partialJson = delta?.get("partial_json")?.jsonPrimitive?.content ?: ""
                            val index = jsonObject["index"]?.jsonPrimitive?.intOrNull ?: -1
                            val toolId = toolUseIds[index]
                            // Finds the builder by the id recorded for this block index, taking
                            // the last one if ids repeat; when the index is unknown or the id has
                            // no builder, the most recently started tool call receives the
                            // fragment.
                            val builder = toolId?.let { id -> toolCallBuilders.lastOrNull { it.id == id } }
                                ?: toolCallBuilders.lastOrNull()
                            
                            if (partialJson.isNotEmpty() && builder != null) {
                                // Fragments are raw pieces of the arguments JSON that only make
                                // sense once joined; for example, {"a": followed by 1} ends as
                                // {"a":1} in the buffer.
                                builder.argumentsBuffer.append(partialJson)
                                events.add(AiStreamEvent.ToolCallDelta(builder.id, partialJson))
                            }
                        }
                        "thinking_delta" -> {
                            val thinking = delta?.get("thinking")?.jsonPrimitive?.content ?: ""
                            val index = jsonObject["index"]?.jsonPrimitive?.intOrNull ?: -1
                            
                            if (thinking.isNotEmpty()) {
                                // getOrPut covers a delta that arrives without a prior start for
                                // this index.
                                thinkingTexts.getOrPut(index) { StringBuilder() }.append(thinking)
                                events.add(AiStreamEvent.ThinkingDelta(thinking))
                            }
                        }
                        "signature_delta" -> {
                            val index = jsonObject["index"]?.jsonPrimitive?.intOrNull ?: -1
                            val sig = delta?.get("signature")?.jsonPrimitive?.content
                            if (sig != null) {
                                // A signature can be split across several deltas, so each piece is
                                // added to the end of what is already stored for the index.
                                signatures[index] = (signatures[index] ?: "") + sig
                            }
                        }
                    }
                }
                "content_block_stop" -> {
                    val index = jsonObject["index"]?.jsonPrimitive?.intOrNull ?: -1
                    // The stop event carries only the index, so the type saved at block start
                    // decides which completion event is produced.
                    val blockType = blockTypes[index]
                    
                    when (blockType) {
                        "thinking" -> {
                            val thinkingText = thinkingTexts[index]?.toString() ?: ""
                            val signature = signatures[index]
                            // The gathered text and signature are packaged together; signature
                            // stays null when no signature_delta arrived for this index.
                            val block = ThinkingBlock(
                                type = "thinking",
                                thinking = thinkingText,
                                signature = signature
                            )
                            events.add(AiStreamEvent.ThinkingBlockComplete(block))
                        }
                        "redacted_thinking" -> {
                            val data = redactedData[index]
                            // Nothing is emitted when the start event had no data field.
                            if (data != null) {
                                val block = ThinkingBlock(
                                    type = "redacted_thinking",
                                    data = data
                                )
                                events.add(AiStreamEvent.ThinkingBlockComplete(block))
                            }
                        }
                        "tool_use" -> {
                            val toolId = toolUseIds[index]
                            // Same lookup as for argument deltas, so the end and complete events
                            // refer to the builder that received this block's fragments.
                            val builder = toolCallBuilders.lastOrNull { it.id == toolId } 
                                ?: toolCallBuilders.lastOrNull()
                            
                            if (builder != null) {
                                events.add(AiStreamEvent.ToolCallEnd(builder.id))
                                // build() turns the buffered argument text into the finished tool
                                // call that ToolCallComplete reports.
                                val toolCall = builder.build()
                                events.add(AiStreamEvent.ToolCallComplete(toolCall))
                            }
                        }
                    }
                    
                    // 块类型未知且没有索引时，结束最后一个工具调用
                    if (blockType == null && index < 0 && toolCallBuilders.isNotEmpty()) {
                        // Fallback for a stop event without a usable index: when no type was
                        // recorded under -1, the most recent tool call is closed instead.
                        val builder = toolCallBuilders.last()
                        events.add(AiStreamEvent.ToolCallEnd(builder.id))
                        val toolCall = builder.build()
                        events.add(AiStreamEvent.ToolCallComplete(toolCall))
                    }
                }
                "message_delta" -> {
                    // 处理 stop_reason
                    jsonObject["delta"]?.jsonObject?.get("stop_reason")?.jsonPrimitive?.content?.let { stopReason ->
                        if (stopReason == "refusal") {
                            // A refusal stop reason becomes visible text so the user sees why the
                            // answer ended; it also goes into textBuffer, so the collected text
                            // matches what was streamed.
                            val refusalText = "\n\n（模型拒绝回答这个请求）"
                            textBuffer.append(refusalText)
                            events.add(AiStreamEvent.ContentDelta(refusalText))
                        }
                    }
                    
                    // 追加 usage
                    jsonObject["usage"]?.jsonObject?.let { usage ->
                        val outputTokens = usage["output_tokens"]?.jsonPrimitive?.int ?: 0
                        // Completion tokens replace the earlier value rather than add to it, and
                        // the total is recomputed; with 120 prompt tokens from message_start and
                        // output_tokens 30, the result is TokenUsage(120, 30, 150).
                        val current = tokenUsage
                        tokenUsage = if (current != null) {
                            TokenUsage(
                                current.promptTokens,
                                outputTokens,
                                current.promptTokens + outputTokens
                            )
                        } else {
                            // Without a preceding message_start the prompt count is unknown and
                            // taken as 0, so the total equals the output count.
                            TokenUsage(0, outputTokens, outputTokens)
                        }
                    }
                }
                "message_stop" -> {
                    // 消息结束，不输出内容
                }
                "error" -> {
                    val errorMessage = jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
                        ?: "Unknown error"
                    Log.e("ClaudeStreamParser", "API Error: $errorMessage")
                    // A server-reported error is returned as an Error event rather than thrown, so
                    // the caller decides how to end the stream.
                    events.add(AiStreamEvent.Error(AiApiException(errorMessage, null)))
                }
                "ping" -> {
                    // 心跳包，不输出内容
                }
                else -> {
                    // 未知事件类型，忽略
                }
            }
        } catch (e: Exception) {
            // 解析错误，忽略此行
            Log.e("ClaudeStreamParser", "Parse error: ${e.message}, line: $line")
        }
        // Returns an empty list for ignored, heartbeat, unknown or unparsable lines.
        return events
    }


    fun show() {
        val inflater = LayoutInflater.from(context)
        // The root is null because the view is handed to the dialog builder, which attaches it
        // itself.
        val dialogView = inflater.inflate(R.layout.dialog_add_rule, null)

        ruleActionSpinner = dialogView.findViewById(R.id.spinner_rule_action)
        contentEditText = dialogView.findViewById(R.id.edit_content)
        targetSpinner = dialogView.findViewById(R.id.spinner_target)
        contentLayout = dialogView.findViewById(R.id.layout_content)
        targetLayout = dialogView.findViewById(R.id.layout_target)

        // 设置规则功能下拉列表
        val actionLabels = RuleAction.entries.map { it.displayName }
        // Labels follow RuleAction.entries order, which the item click listener relies on to map a
        // clicked position back to an action.
        val actionAdapter = ArrayAdapter(context, R.layout.dropdown_item_custom, android.R.id.text1, actionLabels)
        ruleActionSpinner.setAdapter(actionAdapter)
        ruleActionSpinner.setDropDownBackgroundResource(R.drawable.bg_dropdown_popup)
        // 300 dp converted to pixels; at a density of 2.75 this caps the list height at 825 px.
        ruleActionSpinner.dropDownHeight = (300 * context.resources.displayMetrics.density).toInt()
        ruleActionSpinner.setDropDownWidth(WindowManager.LayoutParams.WRAP_CONTENT)

        // 设置默认目标选项（避免加载状态）
        val defaultTargets = mutableListOf("DIRECT", "REJECT")
        
        // 在后台线程中尝试从Clash获取代理组数据
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine starts before the initial adapter below is set, but its UI work is
            // posted to the main thread, so it runs only after show() returns and then replaces
            // the default adapter.
            try {
                // 检查Clash是否正在运行且当前配置正在使用
                val isClashRunningAndUsingConfig = checkClashRunningAndCurrentConfig()
                
                if (isClashRunningAndUsingConfig) {
                    // Clash正在运行且使用的是当前配置，尝试获取策略组
                    try {
                        val clashManager = ClashManager.getInstance(context)
                        // If this query fails, the catch below switches to manual input and the
                        // list keeps only DIRECT and REJECT.
                        val groupNames = clashManager.queryProxyGroupNames(excludeNotSelectable = false)
                        // 更新UI显示真实数据
                        withContext(Dispatchers.Main) {
                            // Group names are appended after DIRECT and REJECT in the same list
                            // the initial adapter holds, on the main thread so that adapter never
                            // sees the list change mid-read; a fresh adapter is then set so the
                            // dropdown shows the merged list.
                            defaultTargets.addAll(groupNames)
                            
                            // 更新适配器显示真实数据
                            val targetAdapter = ArrayAdapter(
                                context, 
                                R.layout.dropdown_item_custom, 
                                android.R.id.text1, 
                                defaultTargets
                            )
                            targetSpinner.setAdapter(targetAdapter)
                            targetSpinner.dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                            
                            Log.d("AddRuleDialog", "Clash运行中且为当前配置，获取策略组: $groupNames")
                        }
                    } catch (e: Exception) {
                        Log.w("AddRuleDialog", "从Clash获取策略组失败，使用手动输入模式: ${e.message}")
                        // 启用手动输入模式
                        setupManualInputMode()
                    }
                } else {
                    // Clash未运行或使用的不是当前配置，使用手动输入模式
                    setupManualInputMode()
                }
            } catch (e: Exception) {
                // Covers failures outside the inner try, so every path ends with a usable target
                // field.
                Log.e("AddRuleDialog", "检查Clash状态失败，使用手动输入模式: ${e.message}")
                // 启用手动输入模式
                setupManualInputMode()
            }
        }

        // 使用默认数据立即设置适配器，避免稍后的加载状态
        val targetAdapter = ArrayAdapter(
            context, 
            R.layout.dropdown_item_custom, 
            android.R.id.text1, 
            defaultTargets
        )
        // Set at once with DIRECT and REJECT, so the field is usable before the Clash query
        // returns.
        targetSpinner.setAdapter(targetAdapter)
        targetSpinner.setDropDownBackgroundResource(R.drawable.bg_dropdown_popup)
        targetSpinner.dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        targetSpinner.setDropDownWidth(WindowManager.LayoutParams.WRAP_CONTENT)
        
        // 默认选择 DIRECT
        if (existingRule == null) {
            // A new rule starts with DIRECT as target; in edit mode the target comes from the
            // stored rule instead.
            targetSpinner.setText("DIRECT", false)
        }

        // Set from the stored rule in edit mode, so the rebuilt rule keeps its no-resolve flag.
        var noResolve = false
        // 如果是编辑模式，设置默认值
        if (existingRule != null) {
            // 按逗号拆分规则：功能,内容,目标[,no-resolve]
            val parts = existingRule.value.split(",").map { it.trim() }
            val parsed = if (parts.isNotEmpty()) {
                // The first field names the action, and text matching no displayName falls back to
                // FINAL; for a value shaped action,example.com,DIRECT, the content is example.com
                // and the target DIRECT, and no-resolve in any position sets noResolve.
                val ruleAction = RuleAction.entries.find { it.displayName == parts[0] } ?: RuleAction.FINAL
                ParsedRule(
                    ruleAction = ruleAction,
                    content = parts.getOrNull(1),
                    ruleTarget = parts.getOrNull(2),
                    noResolve = parts.contains("no-resolve")
                )
            } else {
                ParsedRule(ruleAction = RuleAction.FINAL)
            }
            noResolve = parsed.noResolve
            // Passing false sets the text without filtering or opening the dropdown.
            ruleActionSpinner.setText(parsed.ruleAction.displayName, false)
            contentEditText.setText(parsed.content ?: "")
            targetSpinner.setText(parsed.ruleTarget ?: "", false)
            // Called after the fields are filled, so the content field is shown or hidden to suit
            // the stored action.
            updateFieldsVisibility(parsed.ruleAction)
        } else {
            ruleActionSpinner.setText(RuleAction.DOMAIN_SUFFIX.displayName, false)
            updateFieldsVisibility(RuleAction.DOMAIN_SUFFIX)
        }

        // 功能选择监听
        ruleActionSpinner.setOnItemClickListener { _, _, position, _ ->
            val selectedAction = RuleAction.entries[position]
            updateFieldsVisibility(selectedAction)
        }

        // 根据主题设置对话框样式
        val mdTheme = R.style.DiodosDialogTheme
        val dialog = MaterialAlertDialogBuilder(context, mdTheme)
            .setView(dialogView)
            .setPositiveButton(R.string.confirm, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Shown before the window width and buttons are adjusted, because getButton returns the
        // buttons only after the dialog has been shown.
        dialog.show()

        // Set on the button itself, so the dialog closes only once a rule is built.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // 校验输入并生成规则
                val actionText = ruleActionSpinner.text.toString()
                val content = contentEditText.text.toString().trim()
                val target = targetSpinner.text.toString().trim()
                // Unrecognised action text is treated as FINAL, which needs no content.
                val action = RuleAction.entries.find { it.displayName == actionText } ?: RuleAction.FINAL

                // Content is checked first, and only for non-FINAL actions, then the target; the
                // first failure sets an error on its own field, no rule is built and the dialog
                // stays open.
                if (action != RuleAction.FINAL && content.isEmpty()) {
                    contentLayout.error = context.getString(R.string.please_enter_content)
                } else if (target.isEmpty()) {
                    targetLayout.error = context.getString(R.string.please_select_target)
                } else {
                    // FINAL rules have two fields, action and target, and all others have three,
                    // plus no-resolve when the edited rule had it; for example, content
                    // example.com and target DIRECT become action,example.com,DIRECT.
                    val ruleValue = if (action == RuleAction.FINAL) {
                        "${action.displayName},$target"
                    } else {
                        "${action.displayName},$content,$target" + if (noResolve) ",no-resolve" else ""
                    }
                    // Editing keeps the original id, while a new rule gets a random UUID string.
                    val rule = if (existingRule != null) {
                        Rule(existingRule.id, ruleValue)
                    } else {
                        Rule(UUID.randomUUID().toString(), ruleValue)
                    }
                    onRuleAdded(rule)
                    dialog.dismiss()
                }
            }

        // 设置对话框最小宽度为360dp，避免被挤压
        dialog.window?.let { window ->
            val params = window.attributes
            val density = context.resources.displayMetrics.density
            val screenWidth = context.resources.displayMetrics.widthPixels
            // 取360dp与屏幕宽度减去边距两者中的较大值
            val minWidthPx = (360 * density).toInt()
            val maxWidthPx = screenWidth - (8 * density * 2).toInt()
            // Width is the larger of 360 dp and the screen width minus 8 dp on each side; on a
            // 1080 px screen at density 3, 360 dp is 1080 px and the margin leaves 1032 px, so
            // 1080 wins, while a 1440 px screen gives 1392 px.
            params.width = maxOf(minWidthPx, maxWidthPx)
            window.attributes = params
        }

        // 获取按钮并应用样式
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        if (positiveButton != null) {
            val btnContext = positiveButton.context
            try {
                ThemeManager.getCurrentIsDarkMode(btnContext)
            } catch (e: Exception) {
                // 忽略主题读取失败
            }
            val prefs = btnContext.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
            val themeColorId = prefs.getString("theme_color_id", null)
            // A missing or unknown theme color id falls back to BLUE.
            val themeColor = ThemeColorManager.ThemeColor.values()
                .find { it.id == themeColorId }
                ?: ThemeColorManager.ThemeColor.BLUE
            // Only CUSTOM reads a stored color, falling back to the enum's lightColor when the
            // preference is absent; the light variant is used whatever the dark mode setting.
            val themeColorInt = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
            positiveButton.setTextColor(themeColorInt)
            // Clearing the background leaves a flat text button coloured by the accent.
            positiveButton.background = null
            positiveButton.textSize = 16f
            positiveButton.typeface = Typeface.DEFAULT_BOLD
        }

        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (negativeButton != null) {
            // The cancel button gets the secondary text colour and the same flat 16 sp style, but
            // not bold.
            val textColor = ContextCompat.getColor(negativeButton.context, R.color.text_secondary)
            negativeButton.setTextColor(textColor)
            negativeButton.background = null
            negativeButton.textSize = 16f
        }

        applyToDialog(dialog)
    }

    /**
     * 根据选择的规则功能更新字段可见性和提示
     */
    private fun updateFieldsVisibility(action: RuleAction) {
        // Only FINAL hides the content field; hiding does not clear its text, and the confirm
        // handler ignores content for FINAL.
        when (action) {
            RuleAction.FINAL -> {
                // FINAL规则不需要域名，隐藏域名输入框
                contentLayout.visibility = View.GONE
                targetLayout.visibility = View.VISIBLE
                targetLayout.hint = "目标 (DIRECT/REJECT/代理组名)"
            }
            else -> {
                // 其他规则需要域名和目标
                contentLayout.visibility = View.VISIBLE
                targetLayout.visibility = View.VISIBLE

                // 根据规则类型设置提示
                val contentHint = when (action) {
                    RuleAction.DOMAIN -> context.getString(R.string.rule_hint_domain)
                    RuleAction.DOMAIN_KEYWORD -> context.getString(R.string.rule_hint_domain_keyword)
                    RuleAction.DOMAIN_SUFFIX -> context.getString(R.string.rule_hint_domain_suffix)
                    RuleAction.DOMAIN_REGEX -> context.getString(R.string.rule_hint_domain_regex)
                    RuleAction.GEOSITE -> context.getString(R.string.rule_hint_geosite)
                    RuleAction.GEOIP -> context.getString(R.string.rule_hint_geoip)
                    RuleAction.PROCESS_NAME -> context.getString(R.string.rule_hint_process_name)
                    RuleAction.PROCESS_PATH -> context.getString(R.string.rule_hint_process_path)
                    RuleAction.DST_PORT -> context.getString(R.string.rule_hint_port)
                    RuleAction.SRC_PORT -> context.getString(R.string.rule_hint_port)
                    RuleAction.IP_CIDR -> context.getString(R.string.rule_hint_ip_cidr)
                    RuleAction.IP_CIDR6 -> context.getString(R.string.rule_hint_ip_cidr)
                    RuleAction.SRC_IP_CIDR -> context.getString(R.string.rule_hint_src_ip_cidr)
                    RuleAction.RULE_SET -> context.getString(R.string.rule_hint_rule_set)
                    else -> context.getString(R.string.rule_hint_content)
                }
                contentLayout.hint = contentHint
                targetLayout.hint = context.getString(R.string.rule_hint_target)
            }
        }
    }
}
