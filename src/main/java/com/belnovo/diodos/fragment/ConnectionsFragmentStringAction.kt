/*
 * Acts on one id from the fragment's main list. Kind 0 closes that connection in the view's
 * lifecycle scope. Any other kind toggles the id in selectedProxyChainFilters, then refreshes the
 * indicator and the list.
 */
package com.belnovo.diodos.fragment

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ConnectionsFragmentStringAction(private val fragment: ConnectionsFragment, private val kind: Int) :
    Function1<String, Unit> {
    override fun invoke(id: String) {
        when (kind) {
            0 -> {
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    fragment.closeConnection(id)
                }
            }

            else -> {
                // The id is removed if present and added if absent, so a second tap on the same id
                // undoes the first.
                if (fragment.selectedProxyChainFilters.contains(id)) {
                    fragment.selectedProxyChainFilters.remove(id)
                } else {
                    fragment.selectedProxyChainFilters.add(id)
                }
                // The list jumps to the top only when at least one filter remains active and it is
                // not already at the top.
                if (fragment.selectedProxyChainFilters.isNotEmpty() && fragment.recyclerView.computeVerticalScrollOffset() > 0) {
                    fragment.recyclerView.scrollToPosition(0)
                }
                fragment.updateFilterIndicator()
                fragment.refreshConnections()
            }
        }
    }
}
