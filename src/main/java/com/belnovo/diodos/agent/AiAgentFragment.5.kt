/*
 * Keeps a chat screen's message list and its views in step. `messages` is the single source of
 * truth, and each update does one of two things: it rewrites one entry and patches the visible
 * assistant row directly, or it submits a fresh copy of the whole list to `chatAdapter`. While a
 * reply streams, `updateAssistantMessage` replaces the matching entry by id on each call and, when
 * tool executions are unchanged, edits the bound `AssistantMessageViewHolder` in place instead of
 * re-diffing the list. The auto-scroll, empty-state and send-button helpers read `messages`,
 * `isProcessing` and the input text, so callers change that state first and then call the matching
 * update method. The lateinit views must be assigned before any of these methods run.
 */
package com.belnovo.diodos.agent

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.ui.AssistantMessageViewHolder
import com.belnovo.diodos.agent.ui.ChatAdapter
import com.belnovo.diodos.agent.ui.ChatMessage
import com.belnovo.diodos.meta.R

class AiAgentFragment : Fragment() {

    /**
     * Ordered backing list for the chat; adapter positions match indices here, which
     * `updateAssistantMessage` relies on when it looks up a view holder by the index it found.
     */
    val messages = ArrayList<ChatMessage>()

    var modelSwitchButton: ImageView? = null

    lateinit var recyclerView: RecyclerView
    lateinit var inputEditText: EditText
    lateinit var sendButton: ImageView
    lateinit var emptyStateContainer: View
    lateinit var autoScrollIcon: ImageView

    lateinit var chatAdapter: ChatAdapter

    /**
     * While true, `updateSendButtonState` shows the stop icon and keeps the button enabled
     * whatever the input holds.
     */
    var isProcessing = false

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

            modelSwitchButton?.setOnClickListener {
                rotateToNextModel()
            }
        } else {
            modelSwitchButton?.visibility = View.GONE
        }
    }

    fun updateAssistantMessage(
        messageId: String?,
        content: String,
        thinking: String?,
        toolExecutions: List<ToolExecution>?,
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
                toolExecutions = toolExecutions,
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
}
