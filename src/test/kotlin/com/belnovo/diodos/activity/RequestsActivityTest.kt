/*
 * Feeds four core log lines to RequestsActivity.parseLogToRequest and checks the text of the rows
 * the list then shows. Three of the lines are connection records, one each for TCP, UDP and HTTP.
 * The fourth is a plain error line. The expected result is three rows, newest first, so the error
 * line adds no row.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.meta.R
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class RequestsActivityTest {
    @Test
    fun coreLogLinesBecomeRequestRowsNewestFirst() {
        val activity = Robolectric.buildActivity(RequestsActivity::class.java).setup().get()
        listOf(
            "[TCP] 10.0.0.2:5000 --> example.org:443 match DomainSuffix(example.org) using Proxy[hk]",
            "[UDP] 10.0.0.2:5001 --> ads.example:8443 match DomainKeyword(ads) using Ads[REJECT]",
            "[HTTP] GET http://plain.example/a plain.example --> plain.example:80 match Match() using DIRECT",
            "dial tcp: i/o timeout",
        ).forEach { activity.parseLogToRequest(LogMessage(LogMessage.Level.Info, it, Date())) }
        // Runs list updates that the parse calls posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.requests_recycler_view)
        // Measured and laid out by hand; without a layout pass the RecyclerView has no child rows
        // to read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.method_text, R.id.url_text, R.id.rule_text).map { row.findViewById<TextView>(it).text.toString() }
        }
        // Trace: the last HTTP line comes first with method GET and URL plain.example/a, without
        // its scheme, while TCP and UDP rows show the protocol as the method and host:port as the
        // URL.
        assertEquals(
            listOf(
                listOf("GET", "plain.example/a", "Match()"),
                listOf("UDP", "ads.example:8443", "DomainKeyword(ads)"),
                listOf("TCP", "example.org:443", "DomainSuffix(example.org)"),
            ),
            rows,
        )
    }
}
