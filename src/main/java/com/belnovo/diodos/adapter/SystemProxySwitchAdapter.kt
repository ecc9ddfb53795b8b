/*
 * Flattens a list of proxy groups into a RecyclerView list, with one header row per group and,
 * under each expanded group, one row per proxy. Each group's expanded state is kept in private
 * SharedPreferences and defaults to expanded. Clicking a header flips that state and rebuilds
 * every row from originalData. Delay texts are cached in delayData, so they survive rebuilds and
 * data refreshes. Proxy picks and speed tests go out through the constructor callbacks, and rows
 * change only when the caller calls updateProxySelection or updateProxyDelay back.
 */
package com.belnovo.diodos.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R

/**
 * The lint warning is suppressed because buildItemsFromData replaces every row and always reports
 * that with notifyDataSetChanged.
 */
@SuppressLint("NotifyDataSetChanged")
class SystemProxySwitchAdapter(
    private val context: ContextWrapper,
    private val onProxySelected: (groupName: String, proxyName: String) -> Unit,
    internal val onGroupSpeedTest: (groupName: String) -> Unit,
    private val onProxySpeedTest: (groupName: String, proxyName: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The Proxy fields are var so that selection and delay can be changed in place and only that
     * one row redrawn.
     */
    internal sealed class Item {
        data class Group(val name: String, val isExpanded: Boolean) : Item()
        data class Proxy(val groupName: String, val name: String, var isSelected: Boolean, var delay: String?) : Item()
    }

    private val items = mutableListOf<Item>()
    internal val sharedPreferences: SharedPreferences = context.getSharedPreferences("system_proxy_group_states", Context.MODE_PRIVATE)
    private val iconManager: ProxyIconManager = ProxyIconManager.getInstance(context)
    /**
     * Each Triple holds a group name, its proxy names, and the selected proxy name or null. A
     * header click rebuilds from this list without the caller.
     */
    internal var originalData: List<Triple<String, List<String>, String?>> = emptyList()
    /**
     * Holds the icon URL for each group name and is read when a header is bound.
     */
    private val groupIconData = mutableMapOf<String, String?>()
    private val delayData = mutableMapOf<String, String?>() // 缓存延迟数据 key: "group:proxy", value: 延迟文本
    
    // 更新数据和图标信息
    fun updateDataWithIcons(dataWithIcons: List<Pair<Triple<String, List<String>, String?>, String?>>) {
        // Each pair is split so that only the group Triple is kept as row data.
        val newData = dataWithIcons.map { it.first }
        // 不重置延迟数据，保留已有的延迟测试结果
        originalData = newData
        // The map is cleared before refilling, so groups missing from the new data lose their URL.
        // If a group name appears twice, the last URL wins.
        groupIconData.clear()
        dataWithIcons.forEach { (group, iconUrl) ->
            groupIconData[group.first] = iconUrl
        }
        buildItemsFromData(originalData)
    }
    
    // 从原始数据构建 UI 项目
    fun buildItemsFromData(data: List<Triple<String, List<String>, String?>>) {
        // Every row is replaced, so single-row notifications cannot describe the change.
        items.clear()
        
        // The state is read from the key "system_expanded_group_<name>" and defaults to true. A
        // collapsed group adds only its header.
        data.forEach { (groupName, proxies, selectedProxy) ->
            val isExpanded = sharedPreferences.getBoolean(
                "system_expanded_group_$groupName",
                true
            )
            
            // 添加选择器组
            items.add(Item.Group(groupName, isExpanded))
            
            // 添加 Proxy（如果展开）
            if (isExpanded) {
                proxies.forEach { proxyName ->
                    val isSelected = proxyName == selectedProxy
                    // For group "A" and proxy "B" the key is "A:B". With no cached entry the row
                    // shows "--ms".
                    val cachedDelay = delayData["$groupName:$proxyName"]
                    items.add(
                        Item.Proxy(
                            groupName = groupName,
                            name = proxyName,
                            isSelected = isSelected,
                            delay = cachedDelay ?: "--ms"
                        )
                    )
                }
            }
        }
        notifyDataSetChanged()
    }
    
    // 更新选中状态
    fun updateProxySelection(groupName: String, proxyName: String) {
        var changed = false
        // Only rows whose flag flips are redrawn. Picking B while A is selected redraws A and B,
        // and picking A again redraws nothing.
        items.forEachIndexed { index, item ->
            if (item is Item.Proxy && item.groupName == groupName) {
                val wasSelected = item.isSelected
                item.isSelected = item.name == proxyName
                if (wasSelected != item.isSelected) {
                    notifyItemChanged(index)
                    changed = true
                }
            }
        }
        // 同步更新originalData中的选中状态
        if (changed || originalData.any { it.first == groupName && it.third != proxyName }) {
            // This also runs for a collapsed group, which has no proxy rows, so its entry in
            // originalData follows the new selection.
            originalData = originalData.map { triple ->
                val (tripleGroupName, proxies, currentSelected) = triple
                if (tripleGroupName == groupName) {
                    Triple(tripleGroupName, proxies, proxyName)
                } else {
                    Triple(tripleGroupName, proxies, currentSelected)
                }
            }
        }
    }

    // 更新测速状态
    fun updateProxyDelay(groupName: String, proxyName: String, delay: String?) {
        // 更新缓存
        val key = "$groupName:$proxyName"
        // A null delay drops the cached entry, so later rebuilds show "--ms".
        if (delay != null) {
            delayData[key] = delay
        } else {
            delayData.remove(key)
        }

        // 更新 UI
        val position = items.indexOfFirst { 
            // A proxy in a collapsed group has no row. Only its cache entry changes here, and the
            // new value shows at the next rebuild.
            it is Item.Proxy && it.groupName == groupName && it.name == proxyName 
        }
        if (position != -1) {
            val item = items[position] as Item.Proxy
            // The row is redrawn only when the text really changed. A null value is bound as
            // "--ms".
            if (item.delay != delay) {
                item.delay = delay
                notifyItemChanged(position)
            }
        }
    }
    
    fun clearGroupDelays(groupName: String) {
        // 清除该组下所有代理的延迟缓存
        val keysToRemove = delayData.keys.filter { it.startsWith("$groupName:") }
        // The keys are collected first, so the map is not changed while it is being iterated.
        keysToRemove.forEach { delayData.remove(it) }
        
        // 刷新相关项目
        items.forEachIndexed { index, item ->
            if (item is Item.Proxy && item.groupName == groupName) {
                // Every visible row of the group is reset and redrawn, even rows that already show
                // "--ms".
                item.delay = "--ms"
                notifyItemChanged(index)
            }
        }
    }
    
    /**
     * The view type comes from the sealed row type, so the when needs no else branch.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is Item.Group -> ITEM_TYPE_GROUP
        is Item.Proxy -> ITEM_TYPE_PROXY
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        ITEM_TYPE_GROUP -> GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.system_item_proxy_switch_group, parent, false))
        ITEM_TYPE_PROXY -> ProxyViewHolder(LayoutInflater.from(context).inflate(R.layout.system_item_proxy_switch_proxy, parent, false))
        else -> throw IllegalArgumentException("Unknown view type: $viewType")
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast matches the holder made for the view type that getItemViewType returned for
        // this position.
        when (val item = items[position]) {
            is Item.Group -> (holder as GroupViewHolder).bind(item)
            is Item.Proxy -> (holder as ProxyViewHolder).bind(item)
        }
    }
    
    override fun getItemCount(): Int = items.size
    
    internal inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val groupName: TextView = itemView.findViewById(R.id.textGroupName)
        internal val expandIcon: ImageView = itemView.findViewById(R.id.iconExpand)
        private val speedTestIcon: ImageView = itemView.findViewById(R.id.iconSpeedTest)
        private val groupIcon: ImageView = itemView.findViewById(R.id.iconGroup)
        
        fun bind(item: Item.Group) {
            groupName.text = item.name
            // The arrow is turned 90 degrees while the group is expanded.
            expandIcon.rotation = if (item.isExpanded) 90f else 0f
            
            // 只有展开时才显示测速按钮
            speedTestIcon.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
            
            // 加载组图标
            val iconUrl = groupIconData[item.name]
            // A null drawable hides the icon view, so a recycled holder does not keep another
            // group's icon.
            val cachedIcon = iconManager.getProxyGroupIcon(item.name, iconUrl)
            if (cachedIcon != null) {
                groupIcon.setImageDrawable(cachedIcon)
                groupIcon.visibility = View.VISIBLE
            } else {
                groupIcon.visibility = View.GONE
            }
            
            itemView.setOnClickListener {
                // The current state is read from preferences rather than from item.isExpanded. The
                // write uses commit so it is stored before the rebuild reads it again.
                val isCurrentlyExpanded = sharedPreferences.getBoolean(
                    "system_expanded_group_${item.name}",
                    true
                )
                sharedPreferences.edit(commit = true) { 
                    putBoolean("system_expanded_group_${item.name}", !isCurrentlyExpanded)
                }
                // 切换展开状态后重新构建
                buildItemsFromData(originalData)
            }
            
            speedTestIcon.setOnClickListener {
                // Only the group name is passed on. Results come back through updateProxyDelay.
                onGroupSpeedTest(item.name)
            }
        }
    }
    
    private inner class ProxyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val proxyName: TextView = itemView.findViewById(R.id.textProxyName)
        private val delayContainer: ViewGroup = itemView.findViewById(R.id.delayContainer)
        private val delayText: TextView = itemView.findViewById(R.id.textDelay)
        private val progressLoading: ProgressBar = itemView.findViewById(R.id.progressLoading)
        private val selectedIcon: ImageView = itemView.findViewById(R.id.iconSelected)
        
        fun bind(item: Item.Proxy) {
            proxyName.text = item.name
            
            // 延迟显示
            val delay = item.delay ?: "--ms"
            // The text "loading" replaces the delay text with a spinner.
            val isLoading = delay == "loading"
            
            if (isLoading) {
                delayText.visibility = View.GONE
                progressLoading.visibility = View.VISIBLE
            } else {
                delayText.text = delay
                delayText.visibility = View.VISIBLE
                progressLoading.visibility = View.GONE
                
                // 根据状态设置颜色
                when {
                    // "Timeout" gets the timeout color. Any other text ending in "ms" except
                    // "--ms", such as "120ms", gets the normal color. Everything else, including
                    // "--ms", gets the unknown color.
                    delay == "Timeout" -> delayText.setTextColor(context.getColor(R.color.system_proxy_delay_timeout))
                    delay.endsWith("ms") && delay != "--ms" -> delayText.setTextColor(context.getColor(R.color.system_proxy_delay_normal))
                    else -> delayText.setTextColor(context.getColor(R.color.system_proxy_delay_unknown))
                }
            }
            
            itemView.setOnClickListener {
                // Clicking the row only reports the pick. The highlight moves once
                // updateProxySelection is called.
                onProxySelected(item.groupName, item.name)
            }
            
            delayContainer.setOnClickListener {
                // The delay area is its own click target, so tapping it starts a speed test for
                // one proxy instead of selecting it.
                onProxySpeedTest(item.groupName, item.name)
            }
            
            // 选中状态样式
            if (item.isSelected) {
                // Both branches set the text color, the background and the check icon, because a
                // recycled holder still has the previous row's styling.
                proxyName.setTextColor(context.getColor(R.color.system_proxy_name_selected))
                itemView.setBackgroundResource(R.drawable.bg_system_proxy_switch_selected)
                selectedIcon.visibility = View.VISIBLE
            } else {
                proxyName.setTextColor(context.getColor(R.color.system_proxy_name_normal))
                itemView.setBackgroundResource(R.drawable.bg_system_proxy_switch_normal)
                selectedIcon.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * These values link getItemViewType to onCreateViewHolder. Any other value throws there.
         */
        private const val ITEM_TYPE_GROUP = 0
        private const val ITEM_TYPE_PROXY = 1
    }
}
