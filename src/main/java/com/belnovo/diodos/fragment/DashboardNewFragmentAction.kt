/*
 * Runs one dashboard action chosen by `kind` when invoked as a zero-argument callback: it opens an
 * activity, shows a toast or dialog, or asks the main design to switch to the config screen. Every
 * branch needs the fragment to be attached, because requireContext and startActivity throw
 * otherwise.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.widget.Toast
import com.belnovo.diodos.activity.ConnectionsActivity
import com.belnovo.diodos.activity.MediaTestActivity
import com.belnovo.diodos.activity.NetworkInfoActivity
import com.belnovo.diodos.activity.UsageActivity
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.dialog.GotoLineDialog
import com.belnovo.diodos.dialog.ProxyInfoDialog
import com.belnovo.diodos.meta.R

class DashboardNewFragmentAction(private val fragment: DashboardNewFragment, private val kind: Int) : (() -> Unit) {
    override fun invoke() {
        when (kind) {
            0 -> fragment.startActivity(Intent(fragment.requireContext(), ConnectionsActivity::class.java))
            1 -> fragment.startActivity(Intent(fragment.requireContext(), MediaTestActivity::class.java))
            2 -> fragment.startActivity(Intent(fragment.requireContext(), UsageActivity::class.java))
            3 -> Toast.makeText(fragment.requireContext(), fragment.getString(R.string.traffic_chart_details), Toast.LENGTH_SHORT).show()
            // mainDesign is nullable; when it is null, the request is skipped without any
            // feedback.
            4 -> fragment.mainDesign?.request(FlyMainDesign.Request.OpenConfig)
            5 -> ProxyInfoDialog(fragment.requireContext()).show()
            6 -> GotoLineDialog(fragment.requireContext()).show()
            // Kinds 0 and 7 both open ConnectionsActivity, and any unlisted kind opens
            // NetworkInfoActivity.
            7 -> fragment.startActivity(Intent(fragment.requireContext(), ConnectionsActivity::class.java))
            8 -> Toast.makeText(fragment.requireContext(), "启动时间详情", Toast.LENGTH_SHORT).show()
            else -> fragment.startActivity(Intent(fragment.requireContext(), NetworkInfoActivity::class.java))
        }
    }
}
