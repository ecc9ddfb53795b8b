/*
 * Contract for a chat backend: chatStream sends the messages and tool definitions and streams the
 * reply as AiStreamEvent values; testConnection checks the endpoint and credentials. (The Kotlin
 * form of AiApiClient.java, whose members are these seen from Java.)
 */
package com.belnovo.diodos.agent.api

import com.belnovo.diodos.agent.tools.ToolDefinition
import kotlinx.coroutines.flow.Flow

interface AiApiClient {
    fun chatStream(messages: List<AiMessage>, tools: List<ToolDefinition>): Flow<AiStreamEvent>

    suspend fun testConnection(): Boolean
}
