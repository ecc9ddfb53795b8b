/*
 * A Robolectric test of the uptime card's status line. It places the card in a live activity, then
 * sends the started and stopped broadcasts and waits for the line to appear and vanish. Finally it
 * collapses and expands the card to check that re-laying it out does not show the line again.
 */
package com.belnovo.diodos.view.cards

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.settle
import com.belnovo.diodos.view.DashboardCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The uptime card (issue 46): its status line follows the service. */
@RunWith(AppTestRunner::class)
class UptimeCardTest {
    /** Once the service has stopped, collapsing and expanding the card does not bring back "Service OK". */
    @Test
    fun statusLineStaysHiddenAfterTheServiceStops() {
        val app = RuntimeEnvironment.getApplication()
        // A real activity window gives the card's view an attached parent while the broadcasts
        // arrive.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val card = UptimeCard()
        val view = card.createView(ContextThemeWrapper(activity, R.style.DiodosTheme))
        card.createViewHolder(view).bind(DashboardCard("uptime", DashboardCard.CardType.UPTIME, ""), true)
        activity.setContentView(view)
        val status = view.findViewById<View>(R.id.status_text)
        // The broadcasts are limited to the app's package and to RECEIVE_SELF_BROADCASTS, so only
        // the app's own receivers get them.
        app.sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(app.packageName), Permissions.RECEIVE_SELF_BROADCASTS)
        settle { status.visibility == View.VISIBLE }
        app.sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(app.packageName), Permissions.RECEIVE_SELF_BROADCASTS)
        // The line must be gone before the resize clicks; otherwise the final check would prove
        // nothing.
        settle { status.visibility == View.GONE }
        // The first click on the handle collapses the card and the second expands it again.
        view.findViewById<View>(R.id.resize_handle).apply { performClick(); performClick() }
        assertEquals(View.GONE, status.visibility)
    }
}
