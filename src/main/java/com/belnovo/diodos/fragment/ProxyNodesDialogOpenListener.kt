/*
 * Listens to the container transform that grows the node dialog out of a group card. When it ends
 * or is cancelled, a node picked while the dialog was still opening is pushed to the group card
 * through refreshGroupCardLater with the shared selection-changed flag.
 */
package com.belnovo.diodos.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import com.belnovo.diodos.model.ProxyGroup
import kotlin.jvm.internal.Ref

class ProxyNodesDialogOpenListener(
    private val selectionChanged: Ref.BooleanRef,
    private val fragment: ProxyFragment,
    private val group: ProxyGroup,
    private val recyclerView: RecyclerView,
) : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) = refreshCard()

    override fun onTransitionCancel(transition: Transition) = refreshCard()

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}

    private fun refreshCard() {
        ProxyFragment.refreshGroupCardLater(selectionChanged, fragment, group, recyclerView)
    }
}
