package com.belnovo.diodos

import android.view.View
import android.view.ViewGroup
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The saved logs (toolbox → Logs): the file live logcat saved is listed when the screen shows again. */
@RunWith(AppTestRunner::class)
class LogsActivityTest {
    @Test
    fun logSavedByLiveLogcatIsListedOnReturn() {
        val app = RuntimeEnvironment.getApplication()
        val logs = Robolectric.buildActivity(LogsActivity::class.java).setup()
        settle(4)
        val live = ArrayList<View>().also { logs.get().window.decorView.findViewsWithText(it, logs.get().getString(R.string.start_logcat), View.FIND_VIEWS_WITH_TEXT) }
        (live.single().parent as View).performClick()
        settle(4)
        val logcat = Robolectric.buildActivity(LogcatActivity::class.java, shadowOf(app).nextStartedActivity)
        logs.pause().stop()
        logcat.setup()
        assertTrue(settle(400) { !app.cacheDir.resolve("logs").list().isNullOrEmpty() })

        logcat.pause().stop().destroy() // Back, as the device plays it:
        logs.restart().resume() // the screen below starts again
        val saved = app.cacheDir.resolve("logs").list()!!.single()
        assertTrue(settle(400) { saved in texts(logs.get().window.decorView as ViewGroup) })
    }
}
