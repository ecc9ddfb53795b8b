/*
 * Routes several fragment callbacks by classId: id 0 records alphabet-index touches and posts one
 * frame callback to apply them, id 1 forwards a speed-test request, id 2 expands a group if needed
 * and scrolls to a node, and any other id opens the node-picker overlay for a group card. The
 * overlay shares Ref holders for the current node, the pinned node and a selection-changed flag
 * among ProxyNodeClickHandler, the scroll listeners and CloseProxyNodesDialog, so a pick made in
 * the dialog is seen when it closes. Opening and closing run as container transforms between the
 * card and the dialog card.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.graphics.Color
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.belnovo.diodos.activity.SharedCallback
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.core.ClashLambda1
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup
import com.google.android.material.transition.MaterialContainerTransform
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.Collections

class ProxyFragmentCallbacks(
    private val fragment: ProxyFragment,
    private val classId: Int
) : (Any?, Any?) -> Any {
    override fun invoke(o: Any?, o1: Any?): Any {
        when (classId) {
            0 -> {
                val index = (o as Int)

                // An index change while the finger is down marks the gesture as moved
                val prev = fragment.pendingAlphabetIndex
                // A negative pending index means no index is held yet, so the first touch (prev
                // -1, index 4) never counts as movement, while prev 4 then index 6 sets the moved
                // flag.
                if (prev >= 0 && prev != index) {
                    fragment.alphabetIndexGestureMoved = true
                }

                fragment.pendingAlphabetIndex = index
                fragment.alphabetIndexTracking = true

                // While the scheduled flag is set, later touches only overwrite
                // pendingAlphabetIndex, so several events in one frame collapse into a single
                // posted callback that sees the latest index.
                if (!fragment.alphabetIndexFrameScheduled) {
                    fragment.alphabetIndexFrameScheduled = true
                    Choreographer.getInstance().postFrameCallback(
                        fragment.alphabetIndexFrameCallback
                    )
                }
            }
            1 -> {
                fragment.onProxySpeedTest(o as String, o1 as String, null, false)
            }
            2 -> {
                // o is the group name and o1 the node to reveal; expansion state lives in a
                // private preferences file under expanded_<group>, defaulting to collapsed.
                val name = o as String
                val pinned = o1 as String
                try {
                    val adapter = fragment.proxyGroupAdapter
                    val position = adapter.findGroupPosition(name)
                    if (position == -1) return Unit

                    val prefs = fragment.requireContext().getSharedPreferences("proxy_group_state", Context.MODE_PRIVATE)
                    val isExpanded = prefs.getBoolean("expanded_$name", false)
                    if (!isExpanded) {
                        // Expand then scroll to node
                        prefs.edit().putBoolean("expanded_$name", true).apply()
                        adapter.notifyItemChanged(position)
                        // The scroll waits 400 ms so the rebind from notifyItemChanged can lay out
                        // the expanded rows before the scroll runs.
                        fragment.recyclerView.postDelayed({
                            fragment.performScrollToNode(name, pinned)
                        }, 400)
                    } else {
                        // Group already expanded, scroll directly
                        fragment.performScrollToNode(name, pinned)
                    }
                } catch (e: Exception) {
                }
            }
            else -> {
                val group = o as ProxyGroup
                val cardView = o1 as View

                val groupName = group.name
                fragment.activeCardGroup = groupName

                val groupAdapter = fragment.proxyGroupAdapter
                val colCountDialog = groupAdapter._columnCount

                // A view with transient state is not recycled by RecyclerView, so the card stays
                // in place while it anchors the overlay animation.
                cardView.setHasTransientState((true))

                val dialogLayout = LayoutInflater.from(fragment.requireContext())
                    .inflate(R.layout.dialog_proxy_nodes, null)

                val dialogCard = dialogLayout.findViewById<View>(R.id.dialog_card)
                val recyclerView = dialogLayout.findViewById<RecyclerView>(R.id.proxy_nodes_recycler_view)
                val titleView = dialogLayout.findViewById<TextView>(R.id.dialog_title)
                val iconView = dialogLayout.findViewById<ImageView>(R.id.dialog_group_icon)
                val speedTestBtn = dialogLayout.findViewById<View>(R.id.speed_test_button)
                val closeBtn = dialogLayout.findViewById<View>(R.id.close_button)
                val currentNodeContainer = dialogLayout.findViewById<View>(R.id.current_node_container)
                val currentNodeLockIcon = dialogLayout.findViewById<View>(R.id.current_node_lock)
                val currentNodeText = dialogLayout.findViewById<TextView>(R.id.current_node_text)

                // The dialog works on new Proxy copies, so sorting them leaves group.proxies in
                // its own order; the click handler therefore updates selection flags in both
                // lists.
                val sortedNodes = ArrayList(group.proxies.map { Proxy(it.name, it.type, it.delay, it.selected, it.subtitle) })

                // Ordinals 2 and 1 each pick their own comparator; any other ordinal keeps the
                // group's order, and lists of fewer than two nodes are not sorted.
                val sortMode = fragment.currentSort.ordinal
                if (sortMode == 2) {
                    if (sortedNodes.size > 1) {
                        Collections.sort(sortedNodes, ProxyNodeComparator(23))
                    }
                } else if (sortMode == 1) {
                    if (sortedNodes.size > 1) {
                        Collections.sort(sortedNodes, ProxyNodeComparator(24))
                    }
                }

                // These holders are shared by the click handler, the scroll listeners, the close
                // action and the transform listener, so each sees the others' updates;
                // pinnedNodeRef starts from the group's pinned node and currentNodeRef from its
                // now node.
                val selectionChanged = Ref.BooleanRef()
                // For URLTEST and SMART groups a tap pins a node, and a second tap on the pinned
                // node unpins it.
                val isAutoSelect = (group.type == Proxy.Type.URLTEST) || (group.type == Proxy.Type.SMART)
                val pinnedNodeRef = Ref.ObjectRef<String?>()
                pinnedNodeRef.element = group.pinned
                val currentNodeRef = Ref.ObjectRef<String?>()
                currentNodeRef.element = group.now
                titleView.setText(groupName)

                val iconPath = group.icon
                val icon = ProxyIconManager.getInstance(fragment.requireContext()).getProxyGroupIcon(groupName, iconPath)

                if (icon != null) {
                    iconView.setImageDrawable(icon)
                    iconView.visibility = View.VISIBLE
                } else {
                    iconView.visibility = View.GONE
                }

                // The close action is built after the adapter, so the button and scrim listeners
                // read it through this holder when clicked.
                val closeDialogRef = Ref.ObjectRef<() -> Any>()

                val dialogAdapter = ProxyAdapter(
                    fragment.requireContext(),
                    sortedNodes,
                    ClashLambda1(13) as (Proxy) -> Unit,
                    ClashLambda1(14) as (Proxy) -> Unit,
                    group.type,
                    group.pinned
                )
                dialogAdapter.onItemClick = ProxyNodeClickHandler(pinnedNodeRef, isAutoSelect, sortedNodes, group, dialogAdapter, fragment, selectionChanged, currentNodeRef, currentNodeText, currentNodeContainer, currentNodeLockIcon, titleView, cardView) as (Proxy) -> Unit
                dialogAdapter.onSpeedTest = SharedCallback(fragment, group, dialogAdapter, 11) as (Proxy) -> Unit

                dialogAdapter.setColumnCount(colCountDialog)

                // GridLayoutManager extends LinearLayoutManager, so one declared type covers the
                // grid used for more than one column and the list used for one, matching the outer
                // group list's column count.
                val dialogLayoutManager: androidx.recyclerview.widget.LinearLayoutManager = if (colCountDialog > 1) {
                    androidx.recyclerview.widget.GridLayoutManager(fragment.requireContext(), colCountDialog)
                } else {
                    androidx.recyclerview.widget.LinearLayoutManager(fragment.requireContext())
                }

                recyclerView.setLayoutManager((dialogLayoutManager))
                recyclerView.setAdapter(dialogAdapter)

                recyclerView.setItemAnimator((null))

                ProxyFragment.updateCurrentNodeDisplay(currentNodeRef, currentNodeText, currentNodeContainer, isAutoSelect, pinnedNodeRef, currentNodeLockIcon, titleView, currentNodeRef.element)

                // Tapping the current node text or the title scrolls the dialog list to the
                // current node.
                currentNodeText.setOnClickListener(
                    ScrollToCurrentNodeListener(currentNodeRef, sortedNodes, recyclerView, 1)
                )

                titleView.setOnClickListener(
                    ScrollToCurrentNodeListener(currentNodeRef, sortedNodes, recyclerView, 0)
                )

                val root = fragment.requireActivity().findViewById<ViewGroup>(android.R.id.content)

                val scrim = FrameLayout(fragment.requireContext())
                // #80000000 is black at half opacity, dimming the screen behind the dialog; the
                // scrim fills the content root and a tap on it closes the dialog.
                scrim.setBackgroundColor(Color.parseColor("#80000000"))

                val animateClose = CloseProxyNodesDialog(cardView, root, scrim, dialogCard, selectionChanged, fragment, group, recyclerView)
                closeDialogRef.element = animateClose

                speedTestBtn.setOnClickListener(
                    SharedThreeValueClickListener(group, fragment, dialogAdapter, 0)
                )

                closeBtn.setOnClickListener(
                    RefCallbackClickListener(closeDialogRef, 0)
                )

                scrim.setOnClickListener(
                    RefCallbackClickListener(closeDialogRef, 1)
                )

                // A clickable card consumes taps on itself, so they never reach the scrim's
                // listener.
                dialogCard.setClickable((true))
                dialogCard.setFocusable((false))

                val dm = fragment.getResources().getDisplayMetrics()
                val screenW = dm.widthPixels
                val screenH = dm.heightPixels
                // Width is 90% of the screen and height is capped at 70%: on a 1080x2400 screen
                // the width is 972 and the cap 1680, so a measured height of 2000 becomes 1680
                // while 900 stays WRAP_CONTENT.
                val dialogW = (screenW * 0.90).toInt()
                val maxH = (screenH * 0.70).toInt()

                dialogLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(dialogW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val needH = dialogLayout.getMeasuredHeight()
                val dialogH = if (needH > maxH) maxH else FrameLayout.LayoutParams.WRAP_CONTENT

                val cardLp = FrameLayout.LayoutParams(dialogW, dialogH, android.view.Gravity.CENTER)
                scrim.addView(dialogLayout, cardLp)
                root.addView(scrim, ViewGroup.LayoutParams(-1, -1))

                // Animate from the card only if it is attached and lies inside the content root
                var sourceView: View? = null
                if (ViewCompat.isAttachedToWindow(cardView)) {
                    var ancestor: View? = cardView
                    while (ancestor != null) {
                        if (ancestor === root) {
                            sourceView = cardView
                            break
                        }
                        ancestor = ancestor.parent as? View
                    }
                }
                // The card is hidden during the transform so it does not show twice while the
                // dialog card grows out of its bounds; with no usable card the dialog appears
                // without animation.
                if (sourceView != null) {
                    sourceView.visibility = View.INVISIBLE
                    sourceView.setHasTransientState((true))

                    val ct = MaterialContainerTransform()
                    ct.setStartView(sourceView)
                    ct.setEndView(dialogCard)
                    ct.setScrimColor(Color.TRANSPARENT)
                    ct.setDuration(300L)
                    ct.addTarget(dialogCard)
                    ct.addListener(ProxyNodesDialogOpenListener(selectionChanged, fragment, group, recyclerView))
                    // beginDelayedTransition captures the scene now and animates the next layout,
                    // in which the scrim and dialog just added to root appear.
                    TransitionManager.beginDelayedTransition(root, ct)
                }
            }
        }
        return Unit
    }
}
