/*
 * Click listener with two modes chosen by classId. The default, 0, pops a cancellable error dialog
 * that shows message with an OK button that does nothing. Any other value uses message only as a
 * flag and re-tests the current proxy delay when it is non-empty.
 */
package com.belnovo.diodos.design.util

import android.view.View
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.fragment.DashboardProxyClick
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.cards.NetworkStatsCard
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ToastClickListener(
    private val message: String,
    private val classId: Int = 0
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                val dialog = MaterialAlertDialogBuilder(view.context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, ToastNoOpClickListener())
                    .create()
                dialog.show()
                DialogSkin.apply(dialog)
            }
            else -> {
                // Re-test the current proxy delay
                if (message.isNotEmpty()) {
                    // The safe calls make this a silent no-op when there is no proxy listener or
                    // no outer.
                    (NetworkStatsCard.proxyClickListener as? DashboardProxyClick)?.fragment?.testCurrentProxyDelay()
                }
            }
        }
    }

}
