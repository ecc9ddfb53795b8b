/*
 * Checks how ProfileAdapter binds Profile rows into SwipeableItemView cards, and how those cards
 * respond to callbacks, sort mode and drag gestures. Profiles go in through updateProfiles and the
 * list is laid out at a fixed size. Rows are then cast to SwipeableItemView so that their
 * onItemClick and onUpdateClick hooks can be invoked directly. The swipe test sends raw
 * MotionEvents and advances the main looper between the two gestures.
 */
package com.belnovo.diodos.adapter

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.RuleOverrideData
import com.belnovo.diodos.view.SwipeableItemView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rows of the profile list (job 18): traffic left, update only for URL profiles, no taps in sort mode. */
@RunWith(AppTestRunner::class)
class ProfileAdapterTest {
    @Test
    fun rowsShowTrafficLeftAndOfferUpdateOnlyForUrlProfiles() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val clicked = mutableListOf<String>()
        // The third callback records item taps and the fifth records update requests, while the
        // fourth and sixth do nothing here.
        val adapter = ProfileAdapter(context, ConfigFragment(), { clicked.add(it.name) }, {}, { clicked.add("update " + it.name) }, {})
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        // Only the name, the type, the used and total traffic and the imported flag vary. Every
        // other positional Profile argument stays fixed.
        fun profile(name: String, type: Profile.Type, used: Long, total: Long, imported: Boolean = true) = Profile(
            UUID.randomUUID(), name, type, "", false, 0, used, 0, total, 0, System.currentTimeMillis(), imported, false, RuleOverrideData(), "",
        )
        // This is 1 shl 30 = 1073741824 bytes, which serves as the unit for the GB figures below.
        val gb = 1L shl 30
        // The URL profile has used 3 of 4 GB. The file profile has zero traffic figures and is not
        // imported.
        adapter.updateProfiles(listOf(profile("sub", Profile.Type.URL, 3 * gb, 4 * gb), profile("local", Profile.Type.FILE, 0, 0, imported = false)))
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 3000)
        }
        layout()
        val url = list.getChildAt(0) as SwipeableItemView
        val file = list.getChildAt(1) as SwipeableItemView
        // The traffic left is total minus used, 4 GB - 3 GB = 1 GB, shown with two decimals.
        assertEquals("1.00 GB", url.findViewById<TextView>(R.id.traffic_info).text.toString())
        // The bar shows the used share, 3 / 4 = 75.
        assertEquals(75, url.findViewById<ProgressBar>(R.id.traffic_progress).progress)
        assertEquals(View.VISIBLE, url.findViewById<View>(R.id.action_update).visibility)
        // The file row, with a zero total, hides its right-hand info block and its update action.
        assertEquals(View.GONE, file.findViewById<View>(R.id.right_info_container).visibility)
        assertEquals(View.GONE, file.findViewById<View>(R.id.action_update).visibility)
        // The file row, which is also not imported, is drawn at 0.7 alpha.
        assertEquals(0.7f, file.alpha)
        url.onItemClick!!.invoke()
        url.onUpdateClick!!.invoke()
        // Invoking the file row's update hook records nothing, so the update callback hears only
        // from the URL profile.
        file.onUpdateClick!!.invoke()
        assertEquals(listOf("sub", "update sub"), clicked)

        // Setting sort mode changes nothing drawn until the adapter is notified and the list is
        // laid out again.
        adapter.isSortMode = true
        adapter.notifyDataSetChanged()
        layout()
        // A row bound in sort mode has no item-click hook at all.
        assertNull((list.getChildAt(0) as SwipeableItemView).onItemClick)
    }

    /** A row swiped left after an earlier short nudge moves its card with the finger. */
    @Test
    fun aSwipedRowFollowsTheFinger() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val adapter = ProfileAdapter(context, ConfigFragment(), {}, {}, {}, {})
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        adapter.updateProfiles(listOf(Profile(
            UUID.randomUUID(), "sub", Profile.Type.URL, "", false, 0, 0, 0, 0, 0, System.currentTimeMillis(), true, false, RuleOverrideData(), "",
        )))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 3000)
        val row = list.getChildAt(0) as SwipeableItemView
        // Every event is sent at a fixed y of 40 inside the row, and only x changes.
        fun touch(action: Int, x: Float) = row.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 40f, 0))
        // The first gesture is a 20-pixel nudge to the left, followed by a release.
        touch(MotionEvent.ACTION_DOWN, 500f); touch(MotionEvent.ACTION_MOVE, 480f); touch(MotionEvent.ACTION_UP, 480f)
        // Advancing the main looper by 400 ms lets anything posted by the release run before the
        // next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The second gesture moves 30 and then 60 pixels left of its down point at 500.
        touch(MotionEvent.ACTION_DOWN, 500f); touch(MotionEvent.ACTION_MOVE, 470f); touch(MotionEvent.ACTION_MOVE, 440f)
        // The card sits at 440 - 500 = -60, the full distance from the down point, so the earlier
        // nudge leaves no offset behind.
        assertEquals(-60f, row.findViewById<View>(R.id.main_card).translationX)
    }
}
