package com.belnovo.diodos.agent

import android.os.Looper
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.widget.EditText
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.store.ConversationStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class AiAgentFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun profileToolCallsChangeTheAppsProfilesAndDeletionWaitsForConsent() {
        val activity = Robolectric.buildActivity(AiAgentActivity::class.java).setup().get()
        idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiAgentFragment>().single()
        fun call(arguments: String, answer: Int? = null): ToolResult {
            var result: ToolResult? = null
            CoroutineScope(Dispatchers.IO).launch { result = fragment.executeToolCall(AiToolCall("c", "manage_profiles", arguments)) }
            repeat(400) {
                if (result == null) {
                    idle(); Thread.sleep(25)
                    val dialog = ShadowDialog.getLatestDialog()
                    if (answer != null && dialog?.isShowing == true) dialog.findViewById<View>(answer).performClick()
                }
            }
            return result!!
        }
        fun names() = call("""{"action":"list"}""").content

        val created = call("""{"action":"create_file","new_profile_name":"agent-made","content":"mode: rule\nrules:\n  - MATCH,DIRECT\n"}""")
        assertTrue(created.message, created.success)
        assertTrue(names().contains("\"name\":\"agent-made\""))

        val denied = call("""{"action":"delete","profile_name":"agent-made"}""", R.id.btn_negative)
        assertEquals(ToolResult(false, "用户拒绝执行: 删除配置"), denied)
        assertTrue(names().contains("agent-made"))

        assertTrue(call("""{"action":"delete","profile_name":"agent-made"}""", R.id.btn_positive).success)
        assertFalse(names().contains("agent-made"))
        assertEquals(ToolResult(false, "未知操作: rename"), call("""{"action":"rename"}"""))
        assertEquals(ToolResult(false, "缺少 action 参数"), call("not json"))
    }

    @Test
    fun aChatTurnRunsTheModelsToolCallAndAnswersWithItsResult() {
        val requests = ArrayList<JSONObject>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/messages") { exchange ->
            requests += JSONObject(exchange.requestBody.bufferedReader().readText())
            val events = if (requests.size == 1) listOf(
                """{"type":"content_block_start","index":0,"content_block":{"type":"tool_use","id":"t1","name":"manage_profiles"}}""",
                """{"type":"content_block_delta","index":0,"delta":{"type":"input_json_delta","partial_json":"{\"action\":\"list\"}"}}""",
                """{"type":"content_block_stop","index":0}""",
            ) else listOf(
                """{"type":"content_block_start","index":0,"content_block":{"type":"text"}}""",
                """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":"You have no profiles."}}""",
                """{"type":"content_block_stop","index":0}""",
            )
            val body = (events + """{"type":"message_stop"}""").joinToString("") { "data: $it\n\n" }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("ai_agent", 0).edit().putString("provider", "claude")
                .putString("claude_api_key", "k").putString("claude_base_url", "http://127.0.0.1:${server.address.port}").commit()
            val activity = Robolectric.buildActivity(AiAgentActivity::class.java).setup().get()
            idle()
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiAgentFragment>().single()
            fragment.view!!.findViewById<EditText>(R.id.input_edit_text).setText("which profiles do I have?")
            fragment.view!!.findViewById<View>(R.id.send_button).performClick()
            repeat(400) { if (requests.size < 2 || fragment.isProcessing) { idle(); Thread.sleep(25) } }

            val toolResult = requests[1].getJSONArray("messages").getJSONObject(2).getJSONArray("content").getJSONObject(0)
            assertEquals("tool_result" to "t1", toolResult.getString("type") to toolResult.getString("tool_use_id"))
            assertTrue(toolResult.toString(), Regex("共有 \\d+ 个配置文件").containsMatchIn(toolResult.getString("content")))
            assertEquals("You have no profiles.", (fragment.conversationHistory.last() as AiMessage.Assistant).content)
            val saved = ConversationStore(activity).getAllConversations().single()
            assertEquals(fragment.conversationHistory.size, saved.messages.size)
        } finally {
            server.stop(0)
        }
    }
}
