/*
 * Defines the view holder for a proxy icon rule row; the outer class has no members of its own.
 */
package com.belnovo.diodos.adapter

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R

class ProxyIconRuleAdapter {
    /**
     * Every child view is looked up once here, so binding code reuses these fields instead of
     * searching the row on each bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.rule_name)
        val regexTextView: TextView = view.findViewById(R.id.rule_regex)
        val typeTextView: TextView = view.findViewById(R.id.rule_type)
        val priorityTextView: TextView = view.findViewById(R.id.rule_priority)
        val iconPreview: ImageView = view.findViewById(R.id.rule_icon_preview)
        val enableSwitch: Switch = view.findViewById(R.id.rule_enable_switch)
        val deleteButton: ImageView = view.findViewById(R.id.btn_delete_rule)
    }
}
