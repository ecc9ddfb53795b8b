/*
 * Robolectric tests of the usage card's holder. One writes a single usage record to the database,
 * then loads and renders every page from it, checking the figures on the today page. Another
 * checks that the periodic reload job ends on detach and starts again on reattach. The third sends
 * a sideways drag to the apps rank list and checks that it does not count as a click on the card.
 */
package com.belnovo.diodos.view.cards

import android.app.Activity
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageDatabase
import com.belnovo.diodos.service.usage.UsageRecord
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.DashboardCard
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The usage card's pages (job 47): each renders its sample and what the usage store holds. */
@RunWith(AppTestRunner::class)
class UsageCardTest {
    /**
     * Gathers the text of every TextView in the tree, depth first, so an assertion can look for a
     * figure without knowing which view holds it.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun everyPageRendersTheStoredUsage() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val now = System.currentTimeMillis()
        // One record holding 512 MiB and 1 GiB, 1.5 GiB in all, which is why the today page must
        // show "1.50 GB". As the only record, it accounts for the whole total, hence a row ending
        // in " 100%".
        UsageDatabase.get(context).write(now, listOf(
            UsageRecord("api.example.com", "com.app", "hk", "", "Proxy", "DomainSuffix", true, 512L shl 20, 1L shl 30, 3),
        ), true)
        val repo = UsageRepository(context)
        val card = UsageCard()
        // Every page is exercised, so a page that fails to load or render throws here even when
        // its texts are not checked.
        for (page in UsageCard.PAGES.indices) {
            // The preview-sized holder only has to build without throwing; nothing is asserted on
            // it.
            val preview = card.createViewHolder(card.createView(context)) as UsageCardHolder
            preview.applyPreviewSize(page)
            val holder = card.createViewHolder(card.createView(context)) as UsageCardHolder
            holder.showVariant(page)
            val content = holder.content!!
            // load runs against the repository at the same now the record was written with, then
            // render fills the views from its result.
            content.render(runBlocking { content.load(repo, now) })
            // Only the today page's figures are checked; the other pages just have to render.
            if (content is TodayContent) {
                val texts = holder.itemView.texts()
                assertTrue(texts.toString(), "1.50 GB" in texts && texts.any { it.endsWith(" 100%") })
            }
        }
    }

    /** A card taken off the screen stops its 30-second reload; put back, it reloads again. */
    @Test
    fun detachedCardStopsItsRefreshAndReattachedRestartsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val card = UsageCard()
        val holder = card.createViewHolder(card.createView(ContextThemeWrapper(activity, R.style.DiodosTheme))) as UsageCardHolder
        root.addView(holder.itemView)
        holder.bind(DashboardCard("usage", DashboardCard.CardType.USAGE, "usage"), false)
        // The job is captured before detaching, because the holder's job field holds a fresh job
        // after reattaching.
        val running = holder.job!!
        root.removeView(holder.itemView)
        assertTrue(running.isCancelled)
        root.addView(holder.itemView)
        assertTrue(holder.job!!.isActive)
    }

    /** A sideways swipe across the apps list, which nothing above it takes, is no tap on the card. */
    @Test
    fun sidewaysSwipeOnTheRankListDoesNotTapTheCard() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val card = UsageCard()
        val holder = card.createViewHolder(card.createView(ContextThemeWrapper(activity, R.style.DiodosTheme))) as UsageCardHolder
        // PAGES holds factories; the index is that of the first one whose product is an
        // AppsContent. The test then expects that page's content to be a MiniRankContent.
        holder.applyPreviewSize(UsageCard.PAGES.indexOfFirst { it() is AppsContent })
        var taps = 0
        holder.itemView.setOnClickListener { taps++ }
        activity.setContentView(holder.itemView)
        // Idling the main looper lets layout finish, so the rank list can receive touches.
        shadowOf(Looper.getMainLooper()).idle()
        val rank = (holder.content as MiniRankContent).rank
        // The move ends four touch slops right of the down point, far enough to count as a drag
        // and not a tap.
        val end = 10f + ViewConfiguration.get(activity).scaledTouchSlop * 4
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)) {
            // Each event has down and event time 0, the given x, y 10 and no meta state, and goes
            // straight to the rank list so the card itself does not intercept it.
            rank.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        }
        assertEquals(0, taps)
    }
}
