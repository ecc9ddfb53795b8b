/*
 * Opens a streaming chat request and feeds its events into this coroutine channel. The request
 * body is built from the messages and tools, and the call is enqueued with a callback that parses
 * the stream into the channel. The call is cancelled once the channel closes.
 */
package com.belnovo.diodos.agent.api.openai

import androidx.appcompat.widget.TooltipPopupMerged
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.tools.ToolDefinition
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import okhttp3.Call

internal suspend fun ProducerScope<AiStreamEvent>.chatStreamProducer(
    client: OpenAiResponsesClient,
    messages: List<AiMessage>,
    tools: List<ToolDefinition>,
) {
    val call = Ref.ObjectRef<Call>()
    call.element = client.httpClient.newCall(
        client.request(client.buildRequestBody(messages, tools), stream = true),
    )
    val completed = Ref.BooleanRef()
    // The stream callback: retry flag, client, request inputs, channel, parser and current call.
    val assembler = TooltipPopupMerged(
        completed,
        client,
        messages,
        tools,
        this,
        StreamingAssistantMessageParser(),
        call,
    )
    call.element!!.enqueue(assembler)
    // Suspends until the channel is closed by either side or the producer is cancelled, then
    // cancels the HTTP call so the stream stops.
    awaitClose { call.element?.cancel() }
}
