package com.belnovo.diodos.agent.api.openai

import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.AiStreamEvent.ContentDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ThinkingDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallComplete
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallEnd
import com.belnovo.diodos.agent.api.AiStreamEvent.ToolCallStart
import com.belnovo.diodos.agent.api.AiToolCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class OpenAiStreamParserTest {
    private fun delta(body: String, finish: String? = null) =
        """data: {"choices":[{"delta":$body,"finish_reason":${finish?.let { "\"$it\"" } ?: "null"}}]}"""

    @Test
    fun streamedTextReasoningAndToolCallFragmentsBecomeEvents() {
        val parser = OpenAiStreamParser(null, false)
        val events = listOf(
            ": keep-alive",
            delta("""{"reasoning_content":"think"}"""),
            delta("""{"content":"Hi"}"""),
            delta("""{"tool_calls":[{"index":0,"id":"c1","function":{"name":"get_status","arguments":"{\"a\""}}]}"""),
            delta("""{"tool_calls":[{"index":0,"function":{"arguments":":1}"}}]}"""),
            delta("{}", finish = "tool_calls"),
            "data: [DONE]",
        ).flatMap(parser::parseLine)

        assertEquals(
            listOf<AiStreamEvent>(
                ThinkingDelta("think"), ContentDelta("Hi"), ToolCallStart("c1", "get_status"),
                ToolCallDelta("c1", "{\"a\""), ToolCallDelta("c1", ":1}"), ToolCallEnd("c1"),
                ToolCallComplete(AiToolCall("c1", "get_status", "{\"a\":1}")),
            ),
            events,
        )
    }

    @Test
    fun compatModeHoldsBackASplitTriggerAndReadsTheCallAfterIt() {
        val parser = OpenAiStreamParser("[TOOL_CALL_START_A7Q2]", true)
        val shown = listOf(
            delta("""{"content":"Checking [TOOL_"}"""),
            delta("""{"content":"CALL_START_A7Q2]{\"tool_calls\":[{\"name\":\"start_service\","}"""),
            delta("""{"content":"\"arguments\":{\"mode\":\"tun\"}}]}"}"""),
        ).flatMap(parser::parseLine)

        assertEquals(listOf<AiStreamEvent>(ContentDelta("Checking ")), shown)
        assertNull(parser.flushRemainingContent())
        val call = (parser.checkPendingToolCalls().last() as ToolCallComplete).toolCall
        assertEquals("start_service" to """{"mode":"tun"}""", call.name to call.arguments)
        assertTrue(parser.checkPendingToolCalls().isEmpty())
    }

    @Test
    fun compatModeReadsTheCallWhenTextWithABraceFollowsIt() {
        val parser = OpenAiStreamParser("[TOOL_CALL_START_A7Q2]", true)
        parser.parseLine(delta("""{"content":"[TOOL_CALL_START_A7Q2]{\"tool_calls\":[{\"name\":\"get_status\",\"arguments\":{}}]}\nThen I read {status}."}"""))

        val call = (parser.checkPendingToolCalls().last() as ToolCallComplete).toolCall
        assertEquals("get_status" to "{}", call.name to call.arguments)
    }

    @Test
    fun apiErrorsAreReportedAndBrokenLinesSkipped() {
        val parser = OpenAiStreamParser(null, false)
        val error = parser.parseLine("""data: {"error":{"message":"quota exceeded"}}""").single()
        assertEquals("quota exceeded", (error as AiStreamEvent.Error).error.message)
        assertTrue(parser.parseLine("data: {broken").isEmpty())
        assertTrue(parser.parseLine("data: [DONE]").isEmpty())
    }
}
