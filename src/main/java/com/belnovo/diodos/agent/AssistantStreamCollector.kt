/*
 * Consumes a stream of AI response events and folds each one into mutable buffers supplied by the
 * caller: answer text, reasoning text, thinking blocks, tool calls and the tool executions shown
 * in the UI. After each change it pushes a full snapshot to the fragment's assistant message.
 * Every event is handled on the main dispatcher, since it touches the fragment's message list and
 * views. Tool events are matched by id, so a ToolCallStart must come before any delta, end or
 * complete for that id, or those later events are ignored.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ToolCallCompatHelper
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector

/**
 * The caller creates and owns every Ref, list and map passed in and reads them after the stream
 * ends. This class only mutates them, so one instance should serve a single assistant message.
 */
internal class AssistantStreamCollector(
    private val fragment: AiAgentFragment,
    private val assistantMessageId: String,
    private val currentContent: kotlin.jvm.internal.Ref.ObjectRef<StringBuilder>,
    private val currentThinking: kotlin.jvm.internal.Ref.ObjectRef<StringBuilder>,
    private val currentThinkingBlocks: ArrayList<com.belnovo.diodos.agent.api.ThinkingBlock>,
    private val toolExecutions: kotlin.jvm.internal.Ref.ObjectRef<MutableList<com.belnovo.diodos.agent.ui.ToolExecution>>,
    private val currentToolCalls: kotlin.jvm.internal.Ref.ObjectRef<MutableList<com.belnovo.diodos.agent.api.AiToolCall>>,
    private val thinkingStartTime: kotlin.jvm.internal.Ref.LongRef,
    private val hasError: kotlin.jvm.internal.Ref.BooleanRef,
    private val suppressedContentForToolCall: kotlin.jvm.internal.Ref.BooleanRef,
    private val toolPreviewLastLen: MutableMap<String, Int>
) : FlowCollector<AiStreamEvent> {
    override suspend fun emit(value: AiStreamEvent) {
        // Each event is handled in full before emit returns, so updates for successive events
        // never interleave.
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            when (value) {
                is AiStreamEvent.ContentDelta -> {
                    // The full accumulated text is sent every time, not just the delta. Thinking
                    // is passed as null instead of an empty string when no reasoning has arrived.
                    currentContent.element.append(value.content)
                    fragment.updateAssistantMessage(
                        assistantMessageId,
                        currentContent.element.toString(),
                        currentThinking.element.toString().takeIf { it.isNotEmpty() },
                        toolExecutions.element,
                        isStreaming = true
                    )
                }
                is AiStreamEvent.ThinkingDelta -> {
                    // Zero means no reasoning seen yet, so only the first ThinkingDelta records a
                    // start time.
                    if (thinkingStartTime.element == 0L) {
                        thinkingStartTime.element = System.currentTimeMillis()
                        val msgIndex = fragment.messages.indexOfFirst { it.id == assistantMessageId }
                        if (msgIndex >= 0) {
                            // The message keeps the start timestamp, from which the thinking timer
                            // counts.
                            fragment.messages[msgIndex] = fragment.messages[msgIndex].copy(
                                thinkingStartTime = thinkingStartTime.element
                            )
                        }
                    }
                    // In compat mode the reasoning stream carries the answer text until real content arrives
                    val isCompatThinking = fragment.agentStore.apiProvider == "openai" &&
                        fragment.agentStore.prefs.getBoolean("tool_call_compat_mode", false) &&
                        currentContent.element.isEmpty()
                    // Compat mode applies only while no answer text exists. If the first deltas
                    // are reasoning, they become content. Once content is non-empty, later
                    // reasoning goes to the thinking buffer.
                    if (isCompatThinking) {
                        currentContent.element.append(value.thinking)
                        fragment.updateAssistantMessage(
                            assistantMessageId,
                            currentContent.element.toString(),
                            null,
                            toolExecutions.element,
                            isStreaming = true
                        )
                    } else {
                        currentThinking.element.append(value.thinking)
                        fragment.updateAssistantMessage(
                            assistantMessageId,
                            currentContent.element.toString(),
                            currentThinking.element.toString(),
                            toolExecutions.element,
                            isStreaming = true
                        )
                    }
                }
                is AiStreamEvent.ToolCallStart -> {
                    // The flag makes this trimming run once per collector, on the first
                    // ToolCallStart. Content streamed after that is left alone.
                    if (fragment.agentStore.prefs.getBoolean("tool_call_compat_mode", false) && !suppressedContentForToolCall.element) {
                        suppressedContentForToolCall.element = true
                        val existingContent = currentContent.element.toString()
                        val firstTrigger = ToolCallCompatHelper.findFirstTrigger(existingContent)
                        val cleanedContent = if (firstTrigger != null) {
                            // Everything from the first compat trigger onward is dropped. For
                            // example, if content is "Sure. " followed by a trigger at index 6,
                            // only "Sure." remains.
                            existingContent.substring(0, firstTrigger.start).trim()
                        } else {
                            existingContent
                        }
                        currentContent.element.clear()
                        // trimEnd runs even when no trigger was found, so trailing whitespace is
                        // always removed here.
                        currentContent.element.append(cleanedContent.trimEnd())
                    }

                    // The execution starts as EXECUTING with no preview, and the tool call starts
                    // with empty arguments. Later ToolCallDelta events fill in both.
                    toolExecutions.element.add(com.belnovo.diodos.agent.ui.ToolExecution(id = value.id, name = value.name, status = com.belnovo.diodos.agent.ui.ToolExecutionStatus.EXECUTING))
                    currentToolCalls.element.add(com.belnovo.diodos.agent.api.AiToolCall(id = value.id, name = value.name, arguments = ""))
                    fragment.updateAssistantMessage(
                        assistantMessageId,
                        currentContent.element.toString(),
                        currentThinking.element.toString().takeIf { it.isNotEmpty() },
                        toolExecutions.element,
                        isStreaming = true
                    )
                }
                is AiStreamEvent.ToolCallDelta -> {
                    // Argument chunks for an id with no prior ToolCallStart are dropped.
                    val toolCallIndex = currentToolCalls.element.indexOfFirst { it.id == value.id }
                    if (toolCallIndex >= 0) {
                        val oldCall = currentToolCalls.element[toolCallIndex]
                        currentToolCalls.element[toolCallIndex] = oldCall.copy(arguments = oldCall.arguments + value.arguments)
                        val execIndex = toolExecutions.element.indexOfFirst { it.id == value.id }
                        if (execIndex >= 0) {
                            val currArgs = currentToolCalls.element[toolCallIndex].arguments
                            val lastLen = toolPreviewLastLen[value.id] ?: 0
                            // Rebuild the preview only after enough new arguments arrived, or when there is none yet
                            val arrivedEnough = currArgs.length - lastLen >= 120
                            val hasPreview = !toolExecutions.element[execIndex].preview.isNullOrBlank()
                            // This return leaves only the handling of this event. The arguments
                            // were already appended above.
                            if (!arrivedEnough && hasPreview) return@withContext
                            // The length is recorded before the build. If the build yields a blank
                            // preview, hasPreview stays false, and the next delta tries again.
                            toolPreviewLastLen[value.id] = currArgs.length
                            val preview = fragment.buildToolPreview(
                                currentToolCalls.element[toolCallIndex].name,
                                currArgs,
                                trimLongText = true
                            )
                            // The message is re-sent only when the preview is non-blank and
                            // differs from the current one, which avoids redundant UI refreshes.
                            if (!preview.isNullOrBlank() && preview != toolExecutions.element[execIndex].preview) {
                                toolExecutions.element[execIndex] = toolExecutions.element[execIndex].copy(
                                    preview = preview
                                )
                                fragment.updateAssistantMessage(
                                    assistantMessageId,
                                    currentContent.element.toString(),
                                    currentThinking.element.toString().takeIf { it.isNotEmpty() },
                                    toolExecutions.element,
                                    isStreaming = true
                                )
                            }
                        }
                    }
                }
                is AiStreamEvent.ToolCallEnd -> {
                    // Only the UI execution status changes here. The accumulated tool call in
                    // currentToolCalls is untouched.
                    val execIndex = toolExecutions.element.indexOfFirst { it.id == value.id }
                    if (execIndex >= 0) {
                        toolExecutions.element[execIndex] = toolExecutions.element[execIndex].copy(
                            status = com.belnovo.diodos.agent.ui.ToolExecutionStatus.COMPLETED
                        )
                        fragment.updateAssistantMessage(
                            assistantMessageId,
                            currentContent.element.toString(),
                            currentThinking.element.toString().takeIf { it.isNotEmpty() },
                            toolExecutions.element,
                            isStreaming = true
                        )
                    }
                }
                is AiStreamEvent.Error -> {
                    // The caller can read this flag to see that the stream failed.
                    hasError.element = true
                    // The displayed message is replaced by the formatted error, with no thinking
                    // and no tool executions. The buffers themselves keep what they collected. A
                    // null exception message falls back to "Unknown error".
                    fragment.updateAssistantMessage(
                        assistantMessageId,
                        fragment.getString(R.string.ai_error_api, value.error.message ?: "Unknown error"),
                        null,
                        emptyList(),
                        isStreaming = false
                    )
                    // The processing flag is cleared before the send button is refreshed, because
                    // the refresh presumably reads that flag.
                    fragment.isProcessing = false
                    fragment.updateSendButtonState()
                }
                is AiStreamEvent.Done -> {
                }
                is AiStreamEvent.ThinkingBlockComplete -> {
                    // Completed thinking blocks are kept in arrival order for the caller. They are
                    // not shown in the message from here.
                    currentThinkingBlocks.add(value.block)
                }
                is AiStreamEvent.ToolCallComplete -> {
                    // The final tool call replaces the one built from deltas. A complete event for
                    // an id that never started is not added.
                    val idx = currentToolCalls.element.indexOfFirst { it.id == value.toolCall.id }
                    if (idx >= 0) {
                        currentToolCalls.element[idx] = value.toolCall
                    }
                    val execIdx = toolExecutions.element.indexOfFirst { it.id == value.toolCall.id }
                    // Only edit_config and edit_js_script get the extra fullPreview, built with
                    // trimLongText false from the complete arguments.
                    if (execIdx >= 0 && (value.toolCall.name == "edit_config" || value.toolCall.name == "edit_js_script")) {
                        val fullPreview = fragment.buildToolPreview(
                            value.toolCall.name,
                            value.toolCall.arguments,
                            trimLongText = false
                        )
                        // An existing streaming preview is kept. A streaming-style preview is
                        // built only when the execution has none.
                        val previewText = toolExecutions.element[execIdx].preview
                            ?: fragment.buildToolPreview(value.toolCall.name, value.toolCall.arguments, trimLongText = true)
                        // The execution is updated only if at least one of the two previews is
                        // non-blank. Otherwise the message is not re-sent.
                        if (!previewText.isNullOrBlank() || !fullPreview.isNullOrBlank()) {
                            toolExecutions.element[execIdx] = toolExecutions.element[execIdx].copy(
                                preview = previewText ?: toolExecutions.element[execIdx].preview,
                                fullPreview = fullPreview ?: toolExecutions.element[execIdx].fullPreview
                            )
                            fragment.updateAssistantMessage(
                                assistantMessageId,
                                currentContent.element.toString(),
                                currentThinking.element.toString().takeIf { it.isNotEmpty() },
                                toolExecutions.element,
                                isStreaming = true
                            )
                        }
                    }
                }
            }
        }
    }
}
