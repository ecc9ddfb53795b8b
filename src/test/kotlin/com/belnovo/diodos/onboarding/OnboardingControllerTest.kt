/*
 * Plays through a first launch of MainActivity. Accepting the disclaimer dialog starts the
 * onboarding tour, whose dashboard and config steps are advanced with the next button. The test
 * then waits for the overlay to close and checks that completion was stored in preferences.
 */
package com.belnovo.diodos.onboarding

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(AppTestRunner::class)
class OnboardingControllerTest {
    /**
     * Polls up to 300 times. Each round advances the main looper by 60 ms of scheduled time, then
     * sleeps 10 ms of real time so background threads can progress. It fails after about 3 s of
     * real sleep.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out waiting for $what")
    }

    @Test
    fun firstLaunchAgreementStartsTheTourWhoseStepsAdvanceToTheEnd() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("disclaimer") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_agree) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_agree).performClick()

        until("welcome") { activity.findViewById<View>(R.id.onboarding_welcome_start)?.isShown == true }
        activity.findViewById<View>(R.id.onboarding_welcome_start).performClick()
        val title = { activity.findViewById<TextView>(R.id.onboarding_title).text.toString() }
        val next = { activity.findViewById<View>(R.id.onboarding_next) }
        // The next button must also be enabled, because a click on a disabled button would not
        // advance the step.
        until("dashboard step") { title() == activity.getString(R.string.onboarding_dashboard_title) && next().isEnabled }
        next().performClick()
        until("config step") { title() == activity.getString(R.string.onboarding_config_title) && next().isEnabled }
        // The config step is the last one, so its button shows the done label.
        assertEquals(activity.getString(R.string.onboarding_done), (next() as TextView).text.toString())
        next().performClick()

        until("overlay gone") { !activity.findViewById<View>(R.id.onboarding_title).isShown }
        // completed_v1 in the onboarding preferences marks the tour as finished.
        assertTrue(activity.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("completed_v1", false))
    }
}
