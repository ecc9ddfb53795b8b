/*
 * Checks that STUNServerAdapter marks the server matching the current choice and moves that mark
 * to a tapped row. It is built on STUNServer.DEFAULT_SERVERS with a current server and a callback.
 * marks() lays out the list and reads every row's selected_indicator, so each call reflects the
 * latest binding.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The STUN server list of the NAT test (job 57): the server at the chosen address is marked, a tap moves the mark. */
@RunWith(AppTestRunner::class)
class STUNServerAdapterTest {
    @Test
    fun tappedServerTakesTheOnlySelectionMark() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val chosen = mutableListOf<STUNServer>()
        val servers = STUNServer.DEFAULT_SERVERS
        // The current server carries the name custom, but the mark lands on the second default, so
        // the match does not rest on the name.
        val adapter = STUNServerAdapter(servers, STUNServer("stun.cloudflare.com", name = "custom"), { s: STUNServer -> chosen.add(s) })
        // With no item animator, a rebind replaces rows in place, so the child count stays at four
        // and child indices match positions.
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); itemAnimator = null; this.adapter = adapter }
        fun marks(): List<Int> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 3000)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.selected_indicator).visibility }
        }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), marks())
        // The first row's address joins host and port with a colon.
        assertEquals("stun.l.google.com:19302", (list.findViewHolderForAdapterPosition(0) as STUNServerAdapter.ViewHolder).serverAddress.text.toString())
        // Tapping the fourth row moves the only mark there and passes servers[3] to the callback.
        list.getChildAt(3).performClick()
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), marks())
        assertEquals(listOf(servers[3]), chosen)
    }
}
