/*
 * Handles a tap on a node in the group's node dialog. In URLTEST and SMART groups a tap on the
 * pinned node unpins it and clears the selection; any other tap selects the node and, in those
 * groups, pins it. Each path updates the dialog copies, the group's own proxies, the dialog rows,
 * the header, the outer group list and the card, then reports the result to the fragment.
 */
package com.belnovo.diodos.fragment

import android.view.View
import android.widget.TextView
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class ProxyNodeClickHandler(
    private val pinnedNodeRef: Ref.ObjectRef<String?>,
    private val isAutoSelect: Boolean,
    private val sortedNodes: ArrayList<Proxy>,
    private val group: ProxyGroup,
    private val adapter: ProxyAdapter,
    private val fragment: ProxyFragment,
    private val selectionChanged: Ref.BooleanRef,
    private val currentNodeRef: Ref.ObjectRef<String?>,
    private val currentNodeText: TextView,
    private val currentNodeContainer: View,
    private val currentNodeLockIcon: View,
    private val titleView: TextView,
    private val cardView: View
) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        val proxy = o as Proxy
        val prevPinned = pinnedNodeRef.element
        val newName = proxy.name

        // In a URLTEST group pinned to A, tapping A unpins while tapping B pins B; in other group
        // types every tap takes the select path, even on the current node.
        if (isAutoSelect && prevPinned == newName) {
            // --- UN-PIN / CLEAR ACTION ---
            val affectedNodes = sortedNodes.filter { it.selected }.map { it.name }
            group.now = ""
            group.pinned = null
            pinnedNodeRef.element = null
            sortedNodes.forEach { it.selected = false }
            group.proxies.forEach { it.selected = false }
            
            adapter.updatePinnedSelection(null)
            for (node in affectedNodes) {
                adapter.notifySelectionChanged(node)
            }
            
            ProxyFragment.updateCurrentNodeDisplay(currentNodeRef, currentNodeText, currentNodeContainer, isAutoSelect, pinnedNodeRef, currentNodeLockIcon, titleView, null)
            fragment.proxyGroupAdapter.clearGroupSelection(group.name)
            selectionChanged.element = true
            ProxyFragment.updateSharedElementCardState(cardView, group)
        } else {
            // --- SELECT / PIN ACTION ---
            val prevSelectedNames = sortedNodes.filter { it.selected }.map { it.name }
            // The first selected copy counts as the previous node; it is rebound only if it
            // differs from the new one, while the new node's row is always rebound.
            val prevNowRaw = prevSelectedNames.firstOrNull()

            group.now = newName
            if (isAutoSelect) {
                pinnedNodeRef.element = newName
                group.pinned = newName
                adapter.updatePinnedSelection(newName)
            }

            sortedNodes.forEach { it.selected = (it.name == newName) }
            group.proxies.forEach { it.selected = (it.name == newName) }
            
            if (prevNowRaw != null && prevNowRaw != newName) {
                adapter.notifySelectionChanged(prevNowRaw)
            }
            adapter.notifySelectionChanged(newName)

            ProxyFragment.updateCurrentNodeDisplay(currentNodeRef, currentNodeText, currentNodeContainer, isAutoSelect, pinnedNodeRef, currentNodeLockIcon, titleView, proxy.name)
            fragment.proxyGroupAdapter.updateProxySelectionInGroup(group.name, newName)
            selectionChanged.element = true
            ProxyFragment.updateSharedElementCardState(cardView, group)
        }

        // The group's own Proxy instance is passed when one has the name, else the tapped dialog
        // copy; prevPinned tells the fragment which node was pinned before this tap.
        val nodeForCallback = group.proxies.firstOrNull { it.name == newName } ?: proxy
        fragment.onProxySelected(group.name, nodeForCallback, group.type, prevPinned)
        return Unit
    }
}
