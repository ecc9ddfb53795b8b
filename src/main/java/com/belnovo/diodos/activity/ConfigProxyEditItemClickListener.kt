/*
 * Closes the popup and stores the picked option in the shared field state. It then refreshes the
 * header name and redraws the sections from that state.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.ListPopupWindow

/**
 * Applies the option picked from a field's drop-down list.
 */
internal class ConfigProxyEditItemClickListener(
    val popup: ListPopupWindow,
    val state: ConfigProxyEditActivity.ProxyFieldState,
    val options: List<String>,
    val activity: ConfigProxyEditActivity
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        popup.dismiss()
        // Re-picking the current option leaves touched unchanged.
        if (state.value != options[position]) state.touched = true
        state.value = options[position]
        activity.updateHeaderName()
        activity.renderSections()
    }
}
