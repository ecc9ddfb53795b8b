/*
 * Runnable that performs one of several UI updates on the proxy fragment, chosen by classId. These
 * cover the display mode UI, fading out the hint overlay and the alphabet index, tab-mode insets,
 * the responsive layout, and flushing pending refreshes. Several cases first check whether the
 * fragment is added, which display mode is current, or whether the page can be read, and do
 * nothing otherwise.
 */
package com.belnovo.diodos.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.belnovo.diodos.model.ProxyDisplayMode

class ProxyFragmentUiUpdate(val fragment: ProxyFragment, val classId: Int) :
    Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                fragment.updateDisplayModeUI()
            }

            1 -> {
                // The overlay fades out over 200 ms. It is set to GONE only in the end callback,
                // so it stays in the layout while it fades.
                fragment.alphabetHintOverlay.animate()
                    .alpha(0f)
                    .setDuration(200L)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            fragment.alphabetHintOverlay.visibility = View.GONE
                        }
                    })
                    .start()
            }

            2 -> {
                // Acts only while the fragment is added and in tab mode. It then sets the tab
                // container's top margin, the tab background and the recycler insets from the
                // fragment's inset values.
                if (!fragment.isAdded || fragment.currentDisplayMode != ProxyDisplayMode.TAB) {
                    return
                }
                ProxyFragment.setViewTopMargin(
                    fragment.tabLayoutContainer,
                    fragment.resolveProxyTabTopInset()
                )
                fragment.applyProxyTopAreaBackground(true)
                fragment.setProxyRecyclerInsets(fragment.resolveProxyTabFlowTopInset())
            }

            3 -> {
                // The index fades out only outside tab mode and only while it is visible. The GONE
                // step waits for the 200 ms fade to finish.
                if (fragment.currentDisplayMode != ProxyDisplayMode.TAB && fragment.alphabetIndexView.visibility == View.VISIBLE) {
                    fragment.alphabetIndexView.animate()
                        .alpha(0f)
                        .setDuration(200L)
                        .withEndAction {
                            fragment.alphabetIndexView.visibility = View.GONE
                        }
                        .start()
                }
            }

            4 -> {
                // 适配器尚未初始化时跳过
                val adapterReady = try {
                    fragment.proxyGroupAdapter
                    true
                } catch (e: UninitializedPropertyAccessException) {
                    false
                }
                if (!fragment.isAdded || !adapterReady) {
                    return
                }
                fragment.applyResponsiveProxyLayout(fragment.recyclerView.width)
            }

            5 -> {
                fragment.alphabetIndexView.visibility = View.GONE
            }

            // Case 6 and every other value both flush pending refreshes, and only when
            // canReadProxyPage returns true.
            6 -> {
                if (fragment.canReadProxyPage()) {
                    fragment.flushPendingProxyRefreshes()
                }
            }

            else -> {
                if (fragment.canReadProxyPage()) {
                    fragment.flushPendingProxyRefreshes()
                }
            }
        }
    }
}
