/*
 * Opens a dropdown list anchored to a field in ConfigProxyEditActivity and writes the chosen
 * option into that field's state. As a Runnable, the popup can be built later, for example once
 * the anchor has been laid out. items supplies the rows shown, and options supplies the value
 * stored for the same position.
 */
package com.belnovo.diodos.fragment

import android.view.View
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import com.belnovo.diodos.activity.ConfigProxyEditActivity
import com.belnovo.diodos.design.adapter.PopupListAdapter
import com.belnovo.diodos.meta.R

internal class ProxyFieldPopupRunnable(
    private val activity: ConfigProxyEditActivity,
    private val items: ArrayList<String>,
    private val selectedIndex: Int,
    private val anchorView: View,
    private val state: ConfigProxyEditActivity.ProxyFieldState,
    private val options: List<String>
) : Runnable {
    override fun run() {
        val popup = ListPopupWindow(activity).apply {
            setAdapter(PopupListAdapter(activity, items, selectedIndex))
            setAnchorView(anchorView)
            // The popup is at least the dialog menu minimum width: an anchor 200px wide with a
            // 280px minimum gives 280px.
            width = maxOf(this@ProxyFieldPopupRunnable.anchorView.width, activity.resources.getDimensionPixelSize(R.dimen.dialog_menu_min_width))
            isModal = true
            horizontalOffset = 0
            setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_popup_menu_rounded))
            // The clicked position indexes options directly, so options must line up with items
            // and be at least as long.
            setOnItemClickListener { _, _, pos, _ ->
                state.value = options[pos]
                dismiss()
            }
        }
        popup.show()
    }
}
