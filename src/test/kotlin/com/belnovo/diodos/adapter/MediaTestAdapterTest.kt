/*
 * Checks that MediaTestAdapter shows each MediaService's parts according to its status, and that
 * it starts a test only from some states. Each service is built with its status, result and region
 * set after construction. The list is laid out so that all four rows bind, and then each row's
 * status action is clicked once, in row order.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Service rows of the media unlock test (job 58): each state shows its own parts, a running test can't be restarted. */
@RunWith(AppTestRunner::class)
class MediaTestAdapterTest {
    @Test
    fun rowsFollowTheTestStateAndOnlyIdleOrFinishedRowsStartATest() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val started = mutableListOf<String>()
        // Status: 1 idle, 2 testing, 3 success, 4 failed (MediaService keeps its names private).
        fun service(name: String, status: Int, result: String? = null, region: String? = null) =
            MediaService(name, "").also { it.status = status; it.result = result; it.region = region }
        // There is one service per status, from 1 to 4, so row index i holds status i + 1.
        val services = arrayListOf(
            service("Idle", 1),
            service("Testing", 2),
            service("Netflix", 3, "Unlocked", "JP"),
            service("Disney+", 4, "Blocked", "US"),
        )
        // The lambda gets each service that the adapter starts a test for, and it records that
        // service's name.
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); adapter = MediaTestAdapter(services) { s: MediaService -> started.add(s.name) } }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 3000)
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<View>(id)
        // Only the testing row shows a progress bar, and only the success and failed rows show a
        // result.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), (0..3).map { row(it, R.id.progress_bar).visibility })
        // The idle and testing rows hide the result text, even though both have null results.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), (0..3).map { row(it, R.id.result_text).visibility })
        // A success row shows its region through the region_label string. The failed row hides its
        // region even though US is set.
        assertEquals(context.getString(R.string.region_label, "JP"), (row(2, R.id.region_text) as TextView).text.toString())
        // A region can be set and still hidden, so visibility follows the status rather than
        // whether a region exists.
        assertEquals(View.GONE, row(3, R.id.region_text).visibility)
        (0..3).forEach { row(it, R.id.status_action).performClick() }
        // Clicking all four actions starts only Idle, Netflix and Disney+, so the testing row
        // ignores the tap.
        assertEquals(listOf("Idle", "Netflix", "Disney+"), started)
    }
}
