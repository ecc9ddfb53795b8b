/*
 * Closes the node dialog opened for a group card. If the card can still be found under the content
 * root, a container transform runs from the dialog card back to it with a listener that is given
 * the card; otherwise the card is shown again directly. Either way the scrim, which holds the
 * dialog, is removed, and the card refresh goes to refreshGroupCardLater with the shared
 * selection-changed flag.
 */
package com.belnovo.diodos.fragment

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.belnovo.diodos.model.ProxyGroup
import com.google.android.material.transition.MaterialContainerTransform
import kotlin.jvm.internal.Ref

class CloseProxyNodesDialog(
    private val cardView: View?,
    private val root: ViewGroup,
    private val scrim: FrameLayout,
    private val dialogCard: View,
    private val selectionChanged: Ref.BooleanRef,
    private val fragment: ProxyFragment,
    private val group: ProxyGroup,
    private val recyclerView: RecyclerView
) : () -> Any {
    override fun invoke(): Any {
        // Animate back to the card only if it is attached and lies inside the content root
        var targetV: View? = null
        if (cardView != null && ViewCompat.isAttachedToWindow(cardView)) {
            var ancestor: View? = cardView
            while (ancestor != null) {
                if (ancestor === root) {
                    targetV = cardView
                    break
                }
                ancestor = ancestor.parent as? View
            }
        }
        if (targetV != null) {
            val transform = MaterialContainerTransform()
            transform.setStartView(dialogCard)
            transform.setEndView(targetV)
            transform.setScrimColor(Color.TRANSPARENT)
            transform.setDuration(300L)
            transform.addTarget(targetV)
            transform.addListener(TransformTransitionListener(targetV))
            TransitionManager.beginDelayedTransition(root, transform)
            // Removing the scrim after beginDelayedTransition makes the removal part of the
            // animated layout change rather than happening before the transition starts.
            root.removeView(scrim)
            ProxyFragment.refreshGroupCardLater(selectionChanged, fragment, group, recyclerView)
        } else {
            if (cardView != null) {
                // With no transform, this path undoes the hiding and transient state set when the
                // dialog opened.
                cardView?.visibility = View.VISIBLE
                cardView?.setHasTransientState((false))
            }
            root.removeView(scrim)
            ProxyFragment.refreshGroupCardLater(selectionChanged, fragment, group, recyclerView)
        }
        return Unit
    }
}
