/*
 * Reloads the connections when the user pulls to refresh, and keeps swipeRefreshLayout's bottom
 * padding clear of the navigation bar.
 */
package com.belnovo.diodos.fragment

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class ConnectionsFragmentInsetsListener(private val fragment: ConnectionsFragment) : SwipeRefreshLayout.OnRefreshListener, OnApplyWindowInsetsListener {
    override fun onRefresh() {
        fragment.refreshConnections()
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val extraPadding = (16 * fragment.getResources().displayMetrics.density).toInt()
        val layout = fragment.swipeRefreshLayout
        val leftPadding = layout.getPaddingLeft()
        val topPadding = layout.getPaddingTop()
        val rightPadding = layout.getPaddingRight()
        // The bottom padding is recomputed from scratch on each pass, so repeated passes do not
        // add up. For example, a 63px bar at density 2.75 gives 63 + 44 = 107px. The other three
        // sides keep their current padding.
        val bottomPadding = navigationBars.bottom + extraPadding
        layout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        // The insets are returned unchanged, so they are not consumed here.
        return insets
    }
}
