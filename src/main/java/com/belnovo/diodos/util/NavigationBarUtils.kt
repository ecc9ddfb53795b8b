/*
 * Bottom-inset helpers for scrolling lists that run under the navigation bar: the list's bottom
 * padding becomes the navigation bar height plus a little room, and the list draws into its
 * padding.
 */
package com.belnovo.diodos.util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView

object NavigationBarUtils {

    private const val EXTRA_PADDING_DP = 16

    /** A listener that pads the list by the navigation bar type; see NavigationBarInsetsListener. */
    @JvmStatic
    fun createInsetsListener(
        recyclerView: RecyclerView,
        addExtraBottom: Boolean,
        extraDp: Int,
        basePaddingDp: Int
    ): OnApplyWindowInsetsListener =
        NavigationBarInsetsListener(addExtraBottom, extraDp, basePaddingDp, recyclerView)

    /** Bottom padding = navigation bar inset + 16dp; the insets are left unconsumed. */
    @JvmStatic
    fun applyNavigationBarAdaptationWithExtraPadding(view: View, insets: WindowInsetsCompat) {
        val navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val extra = (EXTRA_PADDING_DP * view.resources.displayMetrics.density).toInt()
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navigationBottom + extra)
        if (view is ViewGroup) {
            view.clipToPadding = false
        }
    }
}
