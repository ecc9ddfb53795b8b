/*
 * Checks how ClaudeClient turns a Messages API event stream into AiStreamEvent values, and how it
 * builds its request. A JDK HttpServer on a free loopback port serves /v1/messages. serve
 * registers the canned events for one test and records the request body together with the
 * x-api-key header. chat runs chatStream to completion and collects every event, and the server
 * stops after each test.
 */
package com.belnovo.diodos.agent.api.claude

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.AiStreamEvent.ContentDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ThinkingBlockComplete
import com.belnovo.diodos.agent.api.AiStreamEvent.ThinkingDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallComplete
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallEnd
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallStart
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.api.ClaudeConfig
import com.belnovo.diodos.agent.api.ThinkingBlock
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The Messages API's stream, served on loopback where the client's base-URL setting points. */
@RunWith(AppTestRunner::class)
class ClaudeClientTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    /**
     * The handler thread writes this, and it is read once chat() has returned.
     */
    private var request = JSONObject()

    @After
    fun tearDown() = server.stop(0)

    private fun serve(status: Int, vararg data: String) = server.createContext("/v1/messages") { exchange ->
        request = JSONObject(exchange.requestBody.bufferedReader().readText()).put("key", exchange.requestHeaders.getFirst("x-api-key"))
        // Every event is named x, so the client must take each kind from the type field inside the
        // data.
        val body = data.joinToString("") { "event: x\ndata: $it\n\n" }.toByteArray()
        // The content length is sent up front from the body's byte size.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun chat() = runBlocking {
        // k1 is the key expected back in x-api-key, and the base URL is this loopback server.
        ClaudeClient(ClaudeConfig("k1", "http://127.0.0.1:${server.address.port}"))
            .chatStream(listOf(AiMessage.System("be brief"), AiMessage.User("status?")), emptyList()).toList()
    }

    @Test
    fun everyStreamedBlockKindBecomesItsEvent() {
        // Thinking, text and tool-use blocks arrive in one message, which message_stop closes.
        serve(200,
            """{"type":"message_start","message":{"usage":{"input_tokens":12}}}""",
            """{"type":"content_block_start","index":0,"content_block":{"type":"thinking"}}""",
            """{"type":"content_block_delta","index":0,"delta":{"type":"thinking_delta","thinking":"hmm"}}""",
            """{"type":"content_block_delta","index":0,"delta":{"type":"signature_delta","signature":"sig"}}""",
            """{"type":"content_block_stop","index":0}""",
            """{"type":"content_block_start","index":1,"content_block":{"type":"text"}}""",
            """{"type":"content_block_delta","index":1,"delta":{"type":"text_delta","text":"Checking"}}""",
            """{"type":"content_block_stop","index":1}""",
            """{"type":"content_block_start","index":2,"content_block":{"type":"tool_use","id":"t1","name":"switch_mode"}}""",
            """{"type":"content_block_delta","index":2,"delta":{"type":"input_json_delta","partial_json":"{\"mode\":"}}""",
            """{"type":"content_block_delta","index":2,"delta":{"type":"input_json_delta","partial_json":"\"rule\"}"}}""",
            """{"type":"content_block_stop","index":2}""",
            """{"type":"message_stop"}""",
        )
        // message_start and the block start and stop events for thinking and text emit nothing.
        // The signature is folded into the completed thinking block. Tool input fragments are
        // passed on one by one and also joined into {"mode":"rule"}, and Done comes last.
        assertEquals(
            listOf<AiStreamEvent>(
                ThinkingDelta("hmm"), ThinkingBlockComplete(ThinkingBlock("thinking", "hmm", "sig")), ContentDelta("Checking"),
                ToolCallStart("t1", "switch_mode"), ToolCallDelta("t1", "{\"mode\":"), ToolCallDelta("t1", "\"rule\"}"), ToolCallEnd("t1"),
                ToolCallComplete(AiToolCall("t1", "switch_mode", "{\"mode\":\"rule\"}")), AiStreamEvent.Done,
            ),
            chat(),
        )
        assertEquals("k1", request.getString("key"))
        // The System message goes to the top-level system field, so the user message is first in
        // messages.
        assertEquals("be brief", request.getString("system"))
        assertEquals("user", request.getJSONArray("messages").getJSONObject(0).getString("role"))
    }

    @Test
    fun aRefusedKeyIsReportedAsAnError() {
        // The response is a 401 status with an error body.
        serve(401, """{"type":"error"}""")
        // The whole stream is a single Error event.
        val error = chat().single() as AiStreamEvent.Error
        // The error message starts with the client's prefix and the HTTP status.
        assertTrue(error.error.message!!.startsWith("Claude API error: 401"))
    }
}
