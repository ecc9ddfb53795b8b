/*
 * Adapter for proxy groups that reports selections, speed tests, group taps and current-node taps
 * through constructor callbacks, and keeps per-list animation state shared with the click
 * listeners and the end runnable.
 */
package com.belnovo.diodos.adapter

import android.animation.ValueAnimator
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup

class ProxyGroupAdapter(
    val onProxySelected: (String, Proxy, Proxy.Type, String?) -> Unit,
    val onProxySpeedTest: (String, String?) -> Unit,
    val onProxyGroupClick: ((ProxyGroup, View) -> Unit)? = null,
    val onCurrentNodeClick: (String, String?) -> Unit
) : RecyclerView.Adapter<ProxyGroupAdapter.ViewHolder>() {

    /**
     * Mutable state for one group's proxies list, kept across taps; generation rises with every
     * tap so stale callbacks can tell they are outdated.
     */
    class GroupAnimationState(var progress: Float) {
        var animator: ValueAnimator? = null
        var generation: Int = 0
        var lastTapUptime: Long = 0L
        var parentItemAnimatorSuspended: Boolean = false
        var parentRecyclerView: RecyclerView? = null
        var scrollSnapListener: RecyclerView.OnScrollListener? = null
        var scrollSnapParent: RecyclerView? = null
        var siblingTranslationY: Float = 0.0f
        var snapScheduled: Boolean = false
        var groupName: String = ""
        var currentPosition: Int = -1
        /**
         * It starts equal to progress, so a new state begins at rest.
         */
        var targetProgress: Float = progress
        val itemsBelow: ArrayList<View> = ArrayList()
    }

    data class GroupSelectionSnapshot(val now: String, val pinned: String?)
}
