package com.belnovo.diodos.agent

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.agent.ui.ChatAdapter
import com.belnovo.diodos.agent.ui.ToolExecution
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ScrollTitleTransition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fragment that runs the AI agent chat: it keeps the model-facing conversation history, runs the
 * model's tool calls, and builds diff-style previews of edit tool arguments for the tool rows
 * shown in the chat.
 */
class AiAgentFragment : Fragment() {

    private lateinit var agentStore: AgentStore
    private lateinit var apiClient: AiApiClient
    private lateinit var conversationStore: AiConversationStore
    private lateinit var toolRegistry: ToolRegistry
    private lateinit var toolExecutor: ToolExecutor

    private lateinit var titleBar: LinearLayout
    private lateinit var titleBarContainer: View
    private lateinit var titleText: TextView
    private lateinit var titleTransition: ScrollTitleTransition.Controller
    private lateinit var backButton: View
    private lateinit var mainContent: View
    private lateinit var emptyStateContainer: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var inputContainer: View
    private lateinit var inputEditText: EditText
    private lateinit var modelSwitchButton: ImageView
    private lateinit var sendButton: ImageView
    private lateinit var autoScrollButton: View
    private lateinit var autoScrollIcon: ImageView
    private lateinit var chatAdapter: ChatAdapter

    /**
     * Untyped list of chat items; the shown code never reads or writes it directly.
     */
    private val messages = mutableListOf<Any>()
    /**
     * History sent back to the model; processToolCalls appends one Assistant entry and then one
     * ToolResult per call, in call order.
     */
    private val conversationHistory = mutableListOf<AiMessage>()

    private var isProcessing = false
    /**
     * Checked both before any tool runs and after all tools finish, so a stop during execution
     * still lets the current batch complete.
     */
    private var stopRequested = false
    private var currentStreamJob: Job? = null
    private var currentConversationId: String? = null
    private var hasTitleBeenGenerated = false
    private var savedSoftInputMode: Int? = null
    private var initialInputPaddingBottom = 0
    private var initialRecyclerPaddingBottom = 0
    private var initialRecyclerPaddingTop = 0

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines; Main lets
     * UI updates run directly, with tool work moved to IO.
     */
    private val aiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Parses tool arguments only for previews; unknown keys are ignored.
     */
    private val toolPreviewJson = Json { ignoreUnknownKeys = true }

    /**
     * Records the assistant turn and its tool calls in history, runs each tool in order while
     * updating the matching ToolExecution row, then either ends the turn (stop requested) or calls
     * sendToApi(0) to let the model react to the results.
     */
    private suspend fun processToolCalls(
        accumulatedContent: String,
        accumulatedReasoning: String,
        thinkingExpandedState: String,
        toolCalls: List<AiToolCall>,
        toolExecutions: MutableList<ToolExecution>,
        thinkingSignatures: List<String>
    ) {
        // Check if stop was requested BEFORE processing tool calls
        if (stopRequested) {
            // Stop before any tool ran: the message is finalized as not streaming, and nothing is
            // added to conversationHistory for these calls.
            updateAssistantMessage(
                accumulatedContent,
                accumulatedReasoning,
                thinkingExpandedState,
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
        val contentForHistory = accumulatedReasoning.takeIf { it.isNotEmpty() }

        // Copy the tool calls for the history entry
        val aiToolCalls = toolCalls.map { AiToolCall(it.id, it.name, it.arguments) }

        // Store thinking signatures if present
        val signatures = thinkingSignatures.takeIf { it.isNotEmpty() }

        // Added before any result, so each ToolResult that follows refers to a call id already
        // present in an Assistant entry; the history content holds the reasoning text, or null
        // when it is empty.
        conversationHistory.add(
            AiMessage.Assistant(
                content = contentForHistory,
                toolCalls = aiToolCalls,
                thoughtSignatures = signatures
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
                toolExecutions[index] = toolExecutions[index].copy(state = 2) // RUNNING
                updateAssistantMessage(
                    accumulatedContent,
                    accumulatedReasoning,
                    thinkingExpandedState,
                    toolExecutions,
                    isStreaming = true
                )
            }

            // Execute tool on background thread
            val result = withContext(Dispatchers.IO) {
                // Runs on IO; the coroutine then resumes on Main, so the row updates that follow
                // happen on the UI thread.
                toolRegistry.executeToolCall(toolCall)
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

                // Success gives state 3 and no result text; failure gives state 4 and keeps the
                // message; null previews keep whatever the row already had.
                toolExecutions[index] = toolExecutions[index].copy(
                    state = if (isSuccess) 3 else 4,
                    result = if (isSuccess) null else resultMessage,
                    preview = diffPreview ?: toolExecutions[index].preview,
                    fullPreview = fullPreview ?: toolExecutions[index].fullPreview
                )
                updateAssistantMessage(
                    accumulatedContent,
                    accumulatedReasoning,
                    thinkingExpandedState,
                    toolExecutions,
                    isStreaming = true
                )
            }

            // Add tool result to conversation history
            conversationHistory.add(
                AiMessage.ToolResult(
                    toolCallId = toolCall.id,
                    toolName = toolCall.name,
                    isSuccess = false,
                    content = resultMessage
                )
            )
        }

        // Tool calls complete, update final state
        updateAssistantMessage(
            accumulatedContent,
            accumulatedReasoning,
            thinkingExpandedState,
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
    private fun buildToolPreview(toolName: String, rawArgsJson: String, trimLongText: Boolean): String? {
        if (toolName != "edit_config" && toolName != "edit_js_script") return null
        val trimmedArgs = rawArgsJson.trim()
        if (trimmedArgs.isEmpty()) {
            return null
        }

        // Arguments that are not yet a complete JSON object, for example mid-stream, fall back to
        // a header line plus the raw text, trimmed when requested.
        val obj = runCatching { toolPreviewJson.parseToJsonElement(trimmedArgs).jsonObject }.getOrNull()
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
            val mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
            val scriptName = obj["script_name"]?.jsonPrimitive?.contentOrNull
            val oldString = obj["old_string"]?.jsonPrimitive?.contentOrNull
            val newString = obj["new_string"]?.jsonPrimitive?.contentOrNull
            val fullContent = obj["full_content"]?.jsonPrimitive?.contentOrNull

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
        val mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
        val profileName = obj["profile_name"]?.jsonPrimitive?.contentOrNull
        val oldString = obj["old_string"]?.jsonPrimitive?.contentOrNull
        val newString = obj["new_string"]?.jsonPrimitive?.contentOrNull
        val anchor = obj["anchor"]?.jsonPrimitive?.contentOrNull
        val insert = obj["insert"]?.jsonPrimitive?.contentOrNull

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

}
