package com.belnovo.diodos.design.view

import android.app.Activity
import android.view.View
import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The scroll view that tells its listeners about every scroll change. */
@RunWith(AppTestRunner::class)
class ObservableScrollViewTest {
    /** A scroll reaches each registered listener with the new and old offsets. */
    @Test
    fun scrollNotifiesTheListeners() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ObservableScrollView(activity, null)
        val seen = mutableListOf<Int>()
        view.scrollChangedListeners.add(View.OnScrollChangeListener { _, _, y, _, oldY -> seen += listOf(y, oldY) })
        view.addView(View(activity).apply { minimumHeight = 1000 })
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 200)
        view.scrollTo(0, 50)
        assertEquals(listOf(50, 0), seen)
    }
}
