/*
 * Does the same id work as the main list's callback for the search dialog's adapter, and every
 * path also dismisses the dialog.
 */
package com.belnovo.diodos.fragment

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ConnectionsFragmentDialogStringAction(
    private val fragment: ConnectionsFragment,
    private val dialog: AlertDialog,
    private val kind: Int
) :
    Function1<String, Unit> {
    override fun invoke(id: String) {
        when (kind) {
            0 -> {
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    fragment.closeConnection(
                        id
                    )
                }
                // The dialog closes right after the close request is launched, without waiting for
                // it to finish. The coroutine belongs to the fragment's view scope, not the
                // dialog.
                dialog.dismiss()
            }

            else -> {
                if (fragment.selectedProxyChainFilters.contains(
                        id
                    )
                ) {
                    fragment.selectedProxyChainFilters.remove(
                        id
                    )
                } else {
                    fragment.selectedProxyChainFilters.add(
                        id
                    )
                }
                // Unlike the main list's version, this path does not reset the scroll position.
                // The dialog closes before the indicator and list are updated.
                dialog.dismiss()
                fragment.updateFilterIndicator()
                fragment.refreshConnections()
            }
        }
    }
}
