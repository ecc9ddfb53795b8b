/*
 * Applies a sort choice from the connections popup menu: kind 0 sets sort mode 1 and any other
 * kind sets sort mode 2. Each path saves the mode and checks exactly one of the two boxes. It then
 * calls applySorting and closes the popup.
 */
package com.belnovo.diodos.fragment

import android.view.View
import android.widget.CheckBox
import com.belnovo.diodos.view.LiquidPopupWindow

internal class SortModeClickListener(
    private val fragment: ConnectionsFragment,
    private val defaultCheckbox: CheckBox,
    private val trafficCheckbox: CheckBox,
    private val popupWindow: LiquidPopupWindow,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                fragment.currentSortMode = ConnectionsFragment.SortMode.DEFAULT
                fragment.saveSortMode()
                defaultCheckbox.setChecked(true)
                trafficCheckbox.setChecked(false)
                fragment.applySorting()
                popupWindow.dismiss()
            }

            else -> {
                fragment.currentSortMode = ConnectionsFragment.SortMode.TRAFFIC
                fragment.saveSortMode()
                defaultCheckbox.setChecked(false)
                trafficCheckbox.setChecked(true)
                fragment.applySorting()
                popupWindow.dismiss()
            }
        }
    }
}
