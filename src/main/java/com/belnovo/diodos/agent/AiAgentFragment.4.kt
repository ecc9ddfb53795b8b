/*
 * Keeps one chat's state in two parallel lists, the on-screen ChatMessage list and the AiMessage
 * history sent to the API, and writes them to a ConversationStore. sendMessage reads the input
 * field, adds the text to both lists, calls updateMessageList and then sendToApi(0).
 * saveCurrentConversation merges the two lists by role into SerializableMessage records and stores
 * them under the current conversation id, creating a new conversation when there is none.
 * isProcessing blocks new sends, and stopRequested is cleared at the start of each send.
 */
package com.belnovo.diodos.agent

import android.content.Intent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belnovo.diodos.agent.api.AiApiClient
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.store.Conversation
import com.belnovo.diodos.agent.store.ConversationStore
import com.belnovo.diodos.agent.store.SerializableMessage
import com.belnovo.diodos.agent.store.SerializableToolExecution
import com.belnovo.diodos.agent.ui.ChatMessage
import com.belnovo.diodos.meta.R
import java.util.UUID

class AiAgentFragment : Fragment() {

    lateinit var inputEditText: EditText
    lateinit var conversationStore: ConversationStore
    /**
     * Display-side list whose entries carry id, timestamp, thinking and tool executions, which
     * saveCurrentConversation copies into the records built from conversationHistory.
     */
    val messages = ArrayList<ChatMessage>()
    var currentConversationId: String? = null
    val conversationHistory = ArrayList<AiMessage>()
    var apiClient: AiApiClient? = null
    var isProcessing = false
    var stopRequested = false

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
                        baseMsg.copy(id = matchingChatMsg.id, timestamp = ts)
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
                            id = matchingChatMsg.id,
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
                        id = chatMsg.id,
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

}
