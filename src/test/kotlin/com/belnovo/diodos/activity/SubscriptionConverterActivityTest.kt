/*
 * Pastes node links into SubscriptionConverterActivity and checks its error toasts for empty input
 * and for an invalid regex. It then converts three links with a name filter. Last, it fetches the
 * YAML that the local SubscriptionServer serves. A free port is chosen and written to preferences
 * before the activity is built. tearDown stops SubscriptionServer.instance, which may be null,
 * after every test.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.meta.R
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.yaml.snakeyaml.Yaml

@RunWith(AppTestRunner::class)
class SubscriptionConverterActivityTest {
    @After
    fun tearDown() {
        SubscriptionServer.instance?.stop()
    }

    @Test
    fun pastedNodesAreConvertedAndServedLocally() {
        // Binds port 0 to learn a free port, then closes the socket so the converter's server can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        RuntimeEnvironment.getApplication().getSharedPreferences("converter_settings", Context.MODE_PRIVATE)
            .edit().putInt("server_port", port).commit()
        val activity = Robolectric.buildActivity(SubscriptionConverterActivity::class.java).setup().get()
        fun convert(content: String, filter: String) {
            activity.findViewById<View>(R.id.btn_input_content).performClick()
            activity.findViewById<EditText>(R.id.content_input).setText(content)
            activity.findViewById<EditText>(R.id.filter_regex_input).setText(filter)
            activity.findViewById<View>(R.id.btn_convert).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Whitespace alone counts as empty input.
        convert("  ", "")
        assertEquals(activity.getString(R.string.converter_error_empty_input), ShadowToast.getTextOfLatestToast())
        convert("trojan://pw@t.example:443#US 1", "(")
        // The expected detail is the first line of the message from compiling the same pattern
        // with Kotlin's Regex, so the test does not hard-code the exact wording.
        val detail = runCatching { Regex("(") }.exceptionOrNull()!!.message!!.lines().first()
        assertEquals(activity.getString(R.string.converter_error_invalid_regex, detail), ShadowToast.getTextOfLatestToast())

        // Trace: the names are US 1, HK 2 and JP 3, and the filter US|HK keeps the first two, so
        // the count is 2 and JP 3 is dropped.
        convert("trojan://pw@t.example:443#US 1\nss://YWVzLTEyOC1nY206cGFzcw@1.2.3.4:8388#HK 2\nvless://u@v.example:443#JP 3", "US|HK")
        val card = activity.findViewById<View>(R.id.subscription_card)
        // The card shows only after conversion finishes, so the test polls up to 200 times with 25
        // ms sleeps.
        repeat(200) { if (card.visibility != View.VISIBLE) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(activity.getString(R.string.converter_proxy_count_format, 2), activity.findViewById<TextView>(R.id.proxies_count_text).text.toString())
        // Reads the served subscription over HTTP from the localhost URL and parses it with
        // SnakeYAML.
        val served = Yaml().load<Map<String, Any?>>(URL(activity.subscriptionUrlLocalhost).readText())
        assertEquals(listOf("US 1", "HK 2"), (served["proxies"] as List<Map<String, Any?>>).map { it["name"] })
    }
}
