/*
 * Runnable that calls the fragment's static highlightProxyItemInFragment for the captured position
 * in the RecyclerView. Both classId branches make the same call.
 */
package com.belnovo.diodos.fragment

import androidx.recyclerview.widget.RecyclerView

class HighlightProxyItemRunnable(
    val fragment: ProxyFragment,
    val recyclerView: RecyclerView,
    val position: Int,
    val classId: Int
) : Runnable {
    override fun run() {
        if (classId == 0) {
            ProxyFragment.highlightProxyItemInFragment(recyclerView, position)
            return
        }

        ProxyFragment.highlightProxyItemInFragment(recyclerView, position)
    }
}
