/*
 * Keeps the AI agent's conversations in one SharedPreferences file: each conversation as JSON under
 * "conversation_<id>", an index of id to last update time, and the current conversation id.
 */
package com.belnovo.diodos.agent.store

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ConversationStore(context: Context) {

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ai_conversations", Context.MODE_PRIVATE)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun getIndex(): Map<String, Long> {
        val raw = prefs.getString("conversation_index", null) ?: return emptyMap()
        return try {
            json.decodeFromString<Map<String, Long>>(raw)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun saveIndex(index: Map<String, Long>) {
        prefs.edit().putString("conversation_index", json.encodeToString(index)).apply()
    }

    fun getConversation(id: String?): Conversation? {
        if (id == null) return null
        val raw = prefs.getString("conversation_$id", null) ?: return null
        return try {
            json.decodeFromString<Conversation>(raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Stores the conversation with updatedAt set to now and records it in the index.
     */
    fun saveConversation(conversation: Conversation) {
        val saved = conversation.copy(updatedAt = System.currentTimeMillis())
        prefs.edit().putString("conversation_${saved.id}", json.encodeToString(saved)).apply()
        saveIndex(getIndex() + (saved.id to saved.updatedAt))
    }

    fun delete(id: String) {
        prefs.edit().remove("conversation_$id").apply()
    }

    /**
     * All conversations, most recently updated first.
     */
    fun getAllConversations(): List<Conversation> =
        getIndex().keys.mapNotNull { getConversation(it) }.sortedByDescending { it.updatedAt }

    /**
     * Replaces the stored set with the given list, as given (times are kept).
     */
    fun saveAllConversations(conversations: List<Conversation>) {
        val keep = conversations.map { it.id }.toSet()
        val editor = prefs.edit()
        getIndex().keys.filter { it !in keep }.forEach { editor.remove("conversation_$it") }
        conversations.forEach { editor.putString("conversation_${it.id}", json.encodeToString(it)) }
        editor.putString("conversation_index", json.encodeToString(conversations.associate { it.id to it.updatedAt }))
        editor.apply()
    }

    fun setCurrentConversationId(id: String?) {
        prefs.edit().putString("current_conversation_id", id).apply()
    }
}
