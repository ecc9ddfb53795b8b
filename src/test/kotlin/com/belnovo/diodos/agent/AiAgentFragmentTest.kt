/*
 * Drives AiAgentFragment inside a started AiAgentActivity in two ways. One test calls
 * executeToolCall directly with manage_profiles arguments. The other sends a chat message whose
 * replies come from AiStandInServer. Tool calls run on an IO coroutine while the test thread pumps
 * the main looper and answers any confirmation dialog, since a delete waits for that answer. The
 * chat test points the claude settings in the ai_agent preferences at the local server before the
 * activity starts. It then checks the second request, the last assistant reply and the saved
 * conversation.
 */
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
import com.belnovo.diodos.standin.AiStandInServer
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
    /**
     * Runs the main looper's pending tasks, so fragment UI work and dialogs only move forward when
     * this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun profileToolCallsChangeTheAppsProfilesAndDeletionWaitsForConsent() {
        val activity = Robolectric.buildActivity(AiAgentActivity::class.java).setup().get()
        idle()
        // single() fails unless the activity hosts exactly one AiAgentFragment.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiAgentFragment>().single()
        // Waits up to 400 rounds of 25 ms, about 10 seconds. If answer is given, it is the id of
        // the dialog button to press while a dialog shows.
        fun call(arguments: String, answer: Int? = null): ToolResult {
            var result: ToolResult? = null
            // The call runs off the main thread so that it can wait on a dialog while this thread
            // keeps idling the looper.
            CoroutineScope(Dispatchers.IO).launch { result = fragment.executeToolCall(AiToolCall("c", "manage_profiles", arguments)) }
            // Once result is set, the remaining rounds do nothing, and if it is never set,
            // result!! throws.
            repeat(400) {
                if (result == null) {
                    idle(); Thread.sleep(25)
                    val dialog = ShadowDialog.getLatestDialog()
                    // With no answer given, any dialog is left open.
                    if (answer != null && dialog?.isShowing == true) dialog.findViewById<View>(answer).performClick()
                }
            }
            return result!!
        }
        // Profiles are listed through the same tool, and the checks search its JSON content for a
        // name.
        fun names() = call("""{"action":"list"}""").content

        // Creates a file profile from a minimal YAML body.
        val created = call("""{"action":"create_file","new_profile_name":"agent-made","content":"mode: rule\nrules:\n  - MATCH,DIRECT\n"}""")
        assertTrue(created.message, created.success)
        assertTrue(names().contains("\"name\":\"agent-made\""))

        // The negative button declines, so the result is a failure with a fixed message and the
        // profile stays.
        val denied = call("""{"action":"delete","profile_name":"agent-made"}""", R.id.btn_negative)
        assertEquals(ToolResult(false, "用户拒绝执行: 删除配置"), denied)
        assertTrue(names().contains("agent-made"))

        // The positive button lets the delete run, after which the name is gone from the list.
        assertTrue(call("""{"action":"delete","profile_name":"agent-made"}""", R.id.btn_positive).success)
        assertFalse(names().contains("agent-made"))
        // An unknown action and a body that is not JSON each give a fixed failure, with no dialog
        // to answer.
        assertEquals(ToolResult(false, "未知操作: rename"), call("""{"action":"rename"}"""))
        assertEquals(ToolResult(false, "缺少 action 参数"), call("not json"))
    }

    @Test
    fun aChatTurnRunsTheModelsToolCallAndAnswersWithItsResult() {
        // use closes the server when the block ends. The settings are committed before the
        // activity is built so that the fragment reads them at start-up.
        AiStandInServer().use { server ->
            RuntimeEnvironment.getApplication().getSharedPreferences("ai_agent", 0).edit().putString("provider", "claude")
                .putString("claude_api_key", "k").putString("claude_base_url", server.baseUrl).commit()
            val activity = Robolectric.buildActivity(AiAgentActivity::class.java).setup().get()
            idle()
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiAgentFragment>().single()
            // The message text begins with the tool name, followed by its JSON arguments.
            fragment.view!!.findViewById<EditText>(R.id.input_edit_text).setText("""/manage_profiles {"action":"list"}""")
            fragment.view!!.findViewById<View>(R.id.send_button).performClick()
            // Waits until the server has seen at least two requests and the fragment has stopped
            // processing, for at most 400 rounds.
            repeat(400) { if (server.requests.size < 2 || fragment.isProcessing) { idle(); Thread.sleep(25) } }

            // The second request's third message must carry the tool result as its first content
            // block.
            val toolResult = server.requests[1].getJSONArray("messages").getJSONObject(2).getJSONArray("content").getJSONObject(0)
            // The result block is tied to call_1, the id of the tool call the server asked for.
            assertEquals("tool_result" to "call_1", toolResult.getString("type") to toolResult.getString("tool_use_id"))
            assertTrue(toolResult.toString(), Regex("共有 \\d+ 个配置文件").containsMatchIn(toolResult.getString("content")))
            // The final history entry is the assistant's reply, which starts with the call id and
            // repeats the profile count text.
            val answer = (fragment.conversationHistory.last() as AiMessage.Assistant).content.orEmpty()
            assertTrue(answer, answer.startsWith("call_1: ") && Regex("共有 \\d+ 个配置文件").containsMatchIn(answer))
            // Exactly one conversation is stored, and it holds as many messages as the fragment's
            // history.
            val saved = ConversationStore(activity).getAllConversations().single()
            assertEquals(fragment.conversationHistory.size, saved.messages.size)
        }
    }
}
