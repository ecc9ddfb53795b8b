/*
 * For every card in CardOrderManager's catalogue and for each of its size variants, builds a
 * WidgetPreview and measures it at 1080 px width. Any exception or zero measured height is
 * collected. All failures are reported together in a single assertion.
 */
package com.belnovo.diodos.view

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.CardOrderManager
import com.belnovo.diodos.view.cards.base.CardFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The add-widget gallery (job 13): every card of the catalogue previews in each of its sizes. */
@RunWith(AppTestRunner::class)
class WidgetPreviewTest {
    @Test
    fun everyCardPreviewsInEachSize() {
        // Wrapping the application in DiodosTheme lets the preview layouts resolve their theme
        // attributes.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val failures = mutableListOf<String>()
        for (card in CardOrderManager(context).getAllAvailableCards()) {
            // A card reporting zero size variants is still previewed once as variant 0.
            for (variant in 0 until CardFactory.getCard(card.type).sizeVariantCount().coerceAtLeast(1)) {
                try {
                    // Odd variants pass true as the fourth argument, so both values of that flag
                    // are exercised across the variants.
                    val preview = WidgetPreview.create(FrameLayout(context), card, variant, variant % 2 == 1, null)
                    // The width is exact and the height unspecified, so measuredHeight shows how
                    // tall the preview's content wants to be.
                    preview.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    if (preview.measuredHeight <= 0) failures += "${card.id}/$variant: empty"
                } catch (e: Exception) {
                    failures += "${card.id}/$variant: $e"
                    e.printStackTrace()
                }
            }
        }
        // The joined list becomes the assertion message, naming each card id and variant that
        // failed.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
