/*
 * After 420 ms, shows the loading view only if the fragment is still attached and has nothing to
 * render.
 */
package com.belnovo.diodos.fragment

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun ProxyFragment.showLoadingAfterDelay() {
    delay(420L)
    if (!isAdded) return
    if (!hasRenderableProxyContent()) {
        loadingView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.GONE
    }
}
