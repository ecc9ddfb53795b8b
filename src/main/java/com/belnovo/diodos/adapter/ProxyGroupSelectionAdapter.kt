/*
 * Lists the proxy groups of the group-selection sheet as chips: each shows the group's icon (when
 * the icon manager resolves one), its name and, for the selected group, a check. Tapping another
 * group hands its name to onGroupSelected; the caller fills groups and selectedGroup and notifies.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyGroup

class ProxyGroupSelectionAdapter(
    private val context: Context,
    val onGroupSelected: (String) -> Unit
) : RecyclerView.Adapter<`ProxyGroupSelectionAdapter$ViewHolder`>() {

    val groups = ArrayList<ProxyGroup>()
    var selectedGroup: String? = null
    private val iconManager = ProxyIconManager.getInstance(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): `ProxyGroupSelectionAdapter$ViewHolder` =
        `ProxyGroupSelectionAdapter$ViewHolder`(
            this, LayoutInflater.from(context).inflate(R.layout.item_proxy_group_selection, parent, false)
        )

    override fun onBindViewHolder(holder: `ProxyGroupSelectionAdapter$ViewHolder`, position: Int) {
        val group = groups[position]
        val selected = group.name == selectedGroup
        holder.groupNameText.text = group.name
        val icon = iconManager.getProxyGroupIcon(group.name, group.icon)
        holder.groupIconView.visibility = if (icon != null) View.VISIBLE else View.GONE
        holder.groupIconView.setImageDrawable(icon)
        holder.selectedIndicator.visibility = if (selected) View.VISIBLE else View.GONE
        holder.itemView.isSelected = selected
        holder.itemView.setOnClickListener(ProxyGroupSelectionViewHolderClickListener(selected, this, group, 0))
    }

    override fun getItemCount(): Int = groups.size
}
