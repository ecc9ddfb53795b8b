package com.belnovo.diodos.agent.store

import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ConversationStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun chatHistoryWithToolCallsIsKeptAndListedNewestFirst() {
        val messages = listOf(
            AiMessage.User("start the proxy"),
            AiMessage.Assistant(null, listOf(AiToolCall("c1", "service_control", """{"action":"start"}"""))),
            AiMessage.ToolResult("c1", "service_control", "denied", isError = true),
        ).map(SerializableMessage::fromAiMessage)
        val store = ConversationStore(context)
        store.saveConversation(Conversation("old", "Old", messages = messages.take(1)))
        Thread.sleep(2)
        store.saveConversation(Conversation("new", "New", messages = messages))

        val all = ConversationStore(context).getAllConversations()
        assertEquals(listOf("new", "old"), all.map { it.id })
        assertEquals(messages, all.first().messages)
        assertEquals(listOf(SerializableToolCall("c1", "service_control", """{"action":"start"}""")), all.first().messages[1].toolCalls)

        store.delete("old")
        assertNull(store.getConversation("old"))
        assertEquals(listOf("new"), store.getAllConversations().map { it.id })
    }

    @Test
    fun unreadableStoredDataCountsAsMissing() {
        val store = ConversationStore(context)
        store.prefs.edit().putString("conversation_index", "{bad").putString("conversation_x", "[]").commit()
        assertEquals(emptyList<Conversation>(), store.getAllConversations())
        assertNull(store.getConversation("x"))
        assertNull(store.getConversation(null))
    }
}
