/*
 * Drives one RecyclerView list whose layout, data and callbacks are all chosen by classId: 0 is
 * STUN servers with a single selection, 1 is service categories, 2 is geo resource files with sync
 * and edit buttons, 3 is navigation items with enable toggles, 4 is removable text entries, 5 is
 * log messages, and any other value is two network detail pages. The three slots servers,
 * selectedServer and onServerSelected hold different types in each mode and are cast where they
 * are used, so a mode works only when it was built with the matching types. onCreateViewHolder
 * picks the layout and holder for the mode. getItemCount picks which list to count.
 * onBindViewHolder fills each row and wires its clicks back into the adapter state or the stored
 * callback.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.design.preference.TextAdapter
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.design.adapter.`EditableTextListAdapter$Holder`
import com.belnovo.diodos.design.adapter.`LogMessageAdapter$Holder`
import com.belnovo.diodos.design.databinding.AdapterEditableTextListBinding
import com.belnovo.diodos.design.databinding.AdapterLogMessageBindingImpl
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.GeoResource
import com.belnovo.diodos.model.GeoResourceType
import com.belnovo.diodos.model.MediaServiceCategory
import com.belnovo.diodos.navigation.NavigationItem
import com.belnovo.diodos.navigation.NavigationItemManager
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.SignalBarsView
import com.belnovo.diodos.view.cards.NetworkDetailCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * STUN 服务器적 Adapter
 */
class STUNServerAdapter(
    servers: Any?,
    selectedServer: Any?,
    val onServerSelected: Any?,
    val classId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Reassignable so the owner can swap data. In mode 4 it holds a BaseActivity that is used only
     * to inflate rows. In every other mode it holds the row list.
     */
    var servers: Any? = servers
    /**
     * Holds the selected STUNServer in mode 0, the selected category id in mode 1 and the sync
     * callback in mode 2. It holds a NavigationItemManager in mode 3, the
     * editable string list in mode 4, a Context in mode 5, and otherwise a nullable color Int.
     */
    var selectedServer: Any? = selectedServer

    /**
     * STUN-server mode (classId 0): the preset servers, the one selected now and the callback
     * that receives a tapped server.
     */
    constructor(
        serverList: List<STUNServer>,
        selectedServer: STUNServer,
        onServerSelected: (STUNServer) -> Unit
    ) : this(serverList, selectedServer, onServerSelected, 0)

    /**
     * Category mode (classId 1): the categories, the id of the one selected now, and a callback
     * that receives the id of a tapped category.
     */
    constructor(
        categories: List<MediaServiceCategory>,
        selectedCategoryId: String,
        onCategorySelected: (String) -> Unit
    ) : this(categories, selectedCategoryId, { category: MediaServiceCategory -> onCategorySelected(category.id) }, 1)

    /**
     * Geo-resource mode (classId 2): selectedServer holds the sync callback and onServerSelected
     * the edit callback, each given the resource of the tapped row.
     */
    constructor(
        items: MutableList<GeoResource>,
        onSyncClick: (GeoResource) -> Unit,
        onEditClick: (GeoResource) -> Unit
    ) : this(items, onSyncClick, onEditClick, 2)

    /**
     * Editable-list mode (classId 4): the activity inflates the rows, values holds the texts that
     * are shown and deleted in place, and textAdapter converts the texts that are added.
     */
    constructor(
        activity: BaseActivity,
        values: ArrayList<String>,
        textAdapter: TextAdapter<String>
    ) : this(activity, values, textAdapter, 4)

    /**
     * Log-message mode (classId 5). It starts with an empty list, keeps the Context in
     * selectedServer for inflation, and fires the callback on long press.
     */
    constructor(
        selectedServer: Context,
        onServerSelected: (LogMessage) -> Unit
    ) : this(emptyList<LogMessage>(), selectedServer, onServerSelected, 5)

    /**
     * Network-detail mode (classId 6). It starts with two pages, both with a null Panel, so they
     * show "--" until servers is replaced; the holder is kept so page taps can be forwarded to it.
     */
    constructor(
        holder: NetworkDetailCard.NetworkDetailViewHolder
    ) : this(listOf<NetworkDetailCard.Panel?>(null, null), null, holder, 6)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val serverAddress: TextView = view.findViewById(R.id.server_address)
        val selectedIndicator: ImageView = view.findViewById(R.id.selected_indicator)
    }

    /**
     * Mode 4 counts selectedServer because servers holds the activity there. Any classId above 5
     * always reports two pages.
     */
    override fun getItemCount(): Int = when (classId) {
        0 -> (servers as List<*>).size
        1 -> (servers as List<*>).size
        2 -> (servers as ArrayList<*>).size
        3 -> (servers as ArrayList<*>).size
        4 -> (selectedServer as ArrayList<*>).size
        5 -> (servers as List<*>).size
        else -> 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (classId) {
            0 -> {
                // Each branch casts the holder to the type that onCreateViewHolder built for the
                // same classId; a mismatch throws ClassCastException.
                holder as ViewHolder
                val server = (servers as List<*>)[position] as STUNServer
                holder.serverAddress.text = server.getFullAddress()

                // Selection is matched by the full address string, not by object identity, so
                // another instance with the same address still shows as selected.
                val isSelected = server.getFullAddress() == (selectedServer as STUNServer).getFullAddress()

                // Show/Hide indicator
                holder.selectedIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

                // Apply theme color to selected indicator
                if (isSelected) {
                    // If reading preferences or tinting fails, the indicator keeps its layout tint
                    // and the row still binds.
                    try {
                        val context = holder.itemView.context
                        try {
                            ThemeManager.getCurrentIsDarkMode(context)
                        } catch (e: Exception) {
                        }
                        val uiThemePrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                        // A missing preference falls back to BLUE's id, and an id that matches no
                        // ThemeColor also ends at BLUE.
                        val themeColorId = uiThemePrefs.getString("theme_color_id", null) ?: ThemeColor.BLUE.id
                        
                        val themeColor = ThemeColor.values().find { it.id == themeColorId } ?: ThemeColor.BLUE
                        val lightColor = themeColor.lightColor
                        
                        // Only CUSTOM reads a stored custom light color, and it falls back to the
                        // theme's light color when none is stored.
                        val colorToUse = if (themeColor == ThemeColor.CUSTOM) {
                            uiThemePrefs.getInt("theme_color_custom_light", lightColor)
                        } else {
                            lightColor
                        }
                        
                        val tintList = android.content.res.ColorStateList.valueOf(colorToUse)
                        holder.selectedIndicator.imageTintList = tintList
                    } catch (e: Exception) {
                        // Ignore theme application error
                    }
                }

                // A click swaps the selection and redraws the old and new rows, so only one shows
                // the indicator, then reports the server. The old row is found by address, as the
                // comparison above marks it.
                holder.itemView.setOnClickListener {
                    val oldSelectedServer = selectedServer as STUNServer
                    selectedServer = server
                    notifyItemChanged((servers as List<*>).indexOfFirst { (it as STUNServer).getFullAddress() == oldSelectedServer.getFullAddress() })
                    notifyItemChanged(position)
                    @Suppress("UNCHECKED_CAST")
                    (onServerSelected as (STUNServer) -> Unit)(server)
                }
            }

            1 -> {
                holder as CategoryViewHolder
                val category = (servers as List<*>)[position] as MediaServiceCategory
                holder.categoryName.text =
                    holder.itemView.context.getString(category.nameResId)

                // 使用字符串资源格式化，支持不同语言
                holder.categoryCount.text =
                    holder.itemView.context.getString(R.string.service_count, category.services.size)

                // 设置分类图标
                val iconResId = when (category.id) {
                    "all" -> R.drawable.ic_baseline_apps
                    "mainstream" -> R.drawable.ic_baseline_trending_up
                    "ai" -> R.drawable.ic_baseline_memory
                    "games" -> R.drawable.ic_baseline_play_circle
                    "japan" -> R.drawable.ic_baseline_language
                    "us" -> R.drawable.ic_baseline_public
                    "hkmctw" -> R.drawable.ic_baseline_language
                    else -> R.drawable.ic_baseline_apps
                }
                // Unknown category ids use the same apps icon as "all", and "japan" and "hkmctw"
                // share one icon.
                holder.categoryIcon.setImageResource(iconResId)

                // 更新选择状态 - 只有当前选中的分类显示勾选标记
                holder.selectedIndicator.visibility =
                    if (category.id == selectedServer) View.VISIBLE else View.GONE

                // 设置所有视图的点击事件到整个项目视图
                holder.itemView.setOnClickListener {
                    // A click only reports the category. This branch does not change
                    // selectedServer or refresh rows, so the checkmark moves only after the owner
                    // sets selectedServer and rebinds.
                    @Suppress("UNCHECKED_CAST")
                    (onServerSelected as (MediaServiceCategory) -> Unit)(category)
                }
            }

            2 -> {
                holder as GeoResourceViewHolder
                val upBtn = holder.updateButton
                val edBtn = holder.editButton
                @Suppress("UNCHECKED_CAST")
                val itemList = servers as ArrayList<GeoResource>
                val item = itemList[position]
                val context = holder.itemView.context

                // 0. Resolve type
                val type = item.type
                // MRS bundles get a localized title and their own "not downloaded" subtitle; other
                // types show their enum label.
                val isBundle = (type == GeoResourceType.MRS_BUNDLE)

                // Title
                holder.titleText.text = if (isBundle) {
                    context.getString(R.string.mrs_bundle_title)
                } else {
                    type.label
                }

                // Subtitle: last modified time and file size
                val lastModified = item.lastModified
                // A lastModified of 0 is treated as no file on disk.
                holder.subtitleText.text = if (isBundle && lastModified == 0L) {
                    context.getString(R.string.mrs_bundle_not_downloaded)
                } else {
                    if (lastModified == 0L) {
                        "文件不存在"
                    } else {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        val fileSize = item.fileSize
                        val sizeText = if (fileSize <= 0L) {
                            "0 B"
                        } else {
                            val units = arrayOf("B", "KB", "MB", "GB")
                            var size = fileSize.toDouble()
                            var unitIndex = 0
                            // Divides by 1024 until the size drops below 1024 or GB is reached.
                            // For example, 1536 bytes gives "1.5 KB", 500 gives "500 B", and 3 TiB
                            // stays as "3072.0 GB".
                            while (size >= 1024.0 && unitIndex < 3) {
                                size /= 1024
                                unitIndex++
                            }
                            if (unitIndex == 0) {
                                "${size.toInt()} ${units[unitIndex]}"
                            } else {
                                // String.format uses the default locale, so the decimal separator
                                // can be a comma.
                                String.format("%.1f %s", size, units[unitIndex])
                            }
                        }
                        "${sdf.format(Date(lastModified))} • $sizeText"
                    }
                }

                // 1. Update button text
                val isUpdating = item.isUpdating
                // Label priority is verifying first, then a percent when downloadProgress is 0 or
                // more, then syncing for a negative progress. A row that is not updating shows the
                // plain sync label.
                val label = if (isUpdating && item.isVerifying) {
                    context.getString(R.string.mrs_bundle_verifying)
                } else if (isUpdating) {
                    val progress = item.downloadProgress
                    if (progress >= 0) {
                        context.getString(R.string.mrs_bundle_progress, progress)
                    } else {
                        if (isUpdating) context.getString(R.string.mrs_bundle_syncing) else context.getString(R.string.sync)
                    }
                } else {
                    if (isUpdating) context.getString(R.string.mrs_bundle_syncing) else context.getString(R.string.sync)
                }
                holder.updateText.text = label

                // 2. Display URL
                holder.urlText.text = item.url

                // Icon & background by type
                val typeId = item.type.ordinal
                val iconFrame = holder.iconFrame
                val iconImage = holder.iconImage
                // Icon and tile background follow the enum ordinal of the type, 0 through 4.
                when (typeId) {
                    0 -> {
                        iconImage.setImageResource(R.drawable.ic_baseline_public)
                        iconFrame.setBackgroundResource(R.drawable.bg_setting_icon_geoip)
                    }
                    1 -> {
                        iconImage.setImageResource(R.drawable.ic_baseline_language)
                        iconFrame.setBackgroundResource(R.drawable.bg_setting_icon_geosite)
                    }
                    2 -> {
                        iconImage.setImageResource(R.drawable.ic_baseline_storage)
                        iconFrame.setBackgroundResource(R.drawable.bg_setting_icon_mmdb)
                    }
                    3 -> {
                        iconImage.setImageResource(R.drawable.ic_baseline_router)
                        iconFrame.setBackgroundResource(R.drawable.bg_setting_icon_asn)
                    }
                    4 -> {
                        iconImage.setImageResource(R.drawable.ic_mrs_rule_pack)
                        iconFrame.setBackgroundResource(R.drawable.bg_setting_icon_mrs)
                    }
                }
                
                // 3. Apply theme color to the edit and update buttons
                try {
                    // Get current theme color
                    try {
                        ThemeManager.getCurrentIsDarkMode(context)
                    } catch (e: Exception) {
                    }
                    // Resolves the theme color the same way as mode 0 and always uses the light
                    // variant.
                    val uiThemePrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                    val themeColorId =
                        uiThemePrefs.getString("theme_color_id", null) ?: ThemeColor.BLUE.id
                    
                    val themeColor = ThemeColor.values().find { it.id == themeColorId } ?: ThemeColor.BLUE
                    val lightColor = themeColor.lightColor
                    
                    // Always use light color
                    val colorToUse = if (themeColor == ThemeColor.CUSTOM) {
                        uiThemePrefs.getInt("theme_color_custom_light", lightColor)
                    } else {
                        lightColor
                    }
                    
                    // Icons
                    holder.editIcon.imageTintList = android.content.res.ColorStateList.valueOf(colorToUse)
                    holder.updateIcon.imageTintList = android.content.res.ColorStateList.valueOf(colorToUse)
                    
                    // Texts
                    holder.editText.setTextColor(colorToUse)
                    holder.updateText.setTextColor(colorToUse)
                    
                    // Button background tint
                    val alpha60 = 0x33000000 or (colorToUse and 0x00FFFFFF)
                    // Keeps the RGB of the theme color and replaces the alpha byte with 0x33 for
                    // pressed and 0x1A otherwise. The result is a translucent fill of the same
                    // hue.
                    val alpha10 = 0x1A000000 or (colorToUse and 0x00FFFFFF)

                    val colors = intArrayOf(alpha60, alpha10)
                    // The empty state set is the fallback and must come after state_pressed,
                    // because ColorStateList uses the first entry that matches.
                    val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
                    val colorState = android.content.res.ColorStateList(states, colors)
                    edBtn.backgroundTintList = colorState
                    upBtn.backgroundTintList = colorState
                    
                } catch (e: Exception) {
                    // When this fails, the buttons keep their layout colors but still get their
                    // state and listeners below.
                    Log.w("GeoResourceAdapter", "Failed to apply theme color to buttons", e)
                }

                // 4. Progress bar / 按钮状态 - 更新时禁用两个按钮
                val progressBar = holder.progressBar
                if (isUpdating) {
                    progressBar.visibility = View.VISIBLE
                    upBtn.isEnabled = false
                    edBtn.isEnabled = false
                } else {
                    progressBar.visibility = View.GONE
                    // While any item in the list is updating, every row's buttons are disabled, so
                    // only one sync or edit runs at a time. Other rows see the change only when
                    // they are rebound.
                    upBtn.isEnabled = itemList.none { it.isUpdating }
                    edBtn.isEnabled = itemList.none { it.isUpdating }
                }

                // 5. Listeners - 添加 enabled 检查
                val syncClick = GeoResourceClickListener(this, item, 0)
                val editClick = GeoResourceClickListener(this, item, 1)
                upBtn.setOnClickListener {
                    // Re-checks isEnabled so that a click on a disabled button is ignored. The
                    // update button syncs the resource and the edit button edits its URL.
                    if (upBtn.isEnabled) {
                        syncClick.onClick(it)
                    }
                }
                edBtn.setOnClickListener {
                    if (edBtn.isEnabled) {
                        editClick.onClick(it)
                    }
                }
            }

            3 -> {
                holder as NavigationItemAdapter.ViewHolder
                val toggle = holder.toggle
                @Suppress("UNCHECKED_CAST")
                val items = servers as ArrayList<NavigationItem>
                val item = items[position]

                holder.icon.setImageResource(item.iconRes)
                holder.title.setText(item.titleRes)

                // 应用导航项的文字大小
                val density = holder.itemView.context.resources.displayMetrics.density
                // Sizes are set in pixels scaled by density, so they stay at fixed dp and ignore
                // the user's font scale.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density) // 导航项标题字体大小为 14dp

                // 设置描述文本
                val descriptionRes = when (item.id) {
                    "service_toggle" -> R.string.navigation_desc_service_toggle
                    "config" -> R.string.navigation_desc_config
                    "proxy" -> R.string.navigation_desc_proxy
                    "connections" -> R.string.navigation_desc_connections
                    "dashboard" -> R.string.navigation_desc_dashboard
                    "ai_agent" -> R.string.navigation_desc_ai_agent
                    "javascript_override" -> R.string.script_override_description
                    "settings" -> R.string.navigation_desc_settings
                    "streaming_detection" -> R.string.navigation_desc_streaming_detection
                    else -> R.string.navigation_item
                }
                holder.description.setText(descriptionRes)
                // 应用描述文本的文字大小
                holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * density) // 导航项描述字体大小为 12dp
                // In this mode selectedServer is the NavigationItemManager. Its context supplies
                // the app_settings preferences, and its setter receives toggle changes.
                val navigationManager = selectedServer as NavigationItemManager
                val itemId = item.id
                val isRequired = NavigationItemManager.REQUIRED_NAVIGATION_IDS.contains(itemId)
                // The count leaves out service_toggle, so the limit applies to the other items
                // only.
                val enabledItemCount = items.filter { it.isEnabled && it.id != "service_toggle" }.size
                val sharedPreferences = navigationManager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val showNavigationText = sharedPreferences.getBoolean("show_navigation_text", true)
                // With navigation text shown, which is the default, up to 5 items may be on;
                // without text, up to 6.
                val maxEnabledItems = if (showNavigationText) 5 else 6
                val reachedMaxLimit = enabledItemCount >= maxEnabledItems
                // Items that are already on can always be turned off. Example: with text shown and
                // 5 items on, reachedMaxLimit is true, so every item that is off is greyed to 0.3
                // and its toggle disabled.
                val canBeEnabled = !reachedMaxLimit || item.isEnabled
                try {
                    val context = holder.itemView.context
                    try {
                        ThemeManager.getCurrentIsDarkMode(context)
                    } catch (e: Exception) {
                    }
                    val uiThemePrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                    val themeColorId =
                        uiThemePrefs.getString("theme_color_id", null) ?: ThemeColor.BLUE.id
                    
                    val themeColor = ThemeColor.values().find { it.id == themeColorId } ?: ThemeColor.BLUE
                    val lightColor = themeColor.lightColor
                    
                    val colorToUse = if (themeColor == ThemeColor.CUSTOM) {
                        uiThemePrefs.getInt("theme_color_custom_light", lightColor)
                    } else {
                        lightColor
                    }
                    
                    // The checked track uses the theme color with 0x55 ORed into its alpha byte;
                    // the unchecked track uses a fixed color.
                    val alpha40 = colorToUse or 0x55000000
                    val alpha100 = -0x1a1a16 // Unchecked track color

                    val trackColor = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(alpha40, alpha100)
                    )
                    val thumbColor = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(-1, -1) // Thumb always white
                    )
                    toggle.trackTintList = trackColor
                    toggle.thumbTintList = thumbColor
                } catch (e: Exception) {
                    Log.w("NavigationItemAdapter", "Failed to apply theme color to toggle", e)
                }
                
                // Required items have no toggle and are always drawn at full opacity.
                if (isRequired) {
                    toggle.visibility = View.GONE
                    holder.icon.alpha = 1.0f
                    holder.title.alpha = 1.0f
                    holder.description.alpha = 1.0f
                } else {
                    toggle.visibility = View.VISIBLE
                    // The old listener is removed before isChecked is set, so a recycled holder
                    // does not report the new item's state through a listener bound to a previous
                    // item.
                    toggle.setOnCheckedChangeListener(null)
                    toggle.isChecked = item.isEnabled
                    if (canBeEnabled) {
                        toggle.isEnabled = true
                        holder.icon.alpha = if (item.isEnabled) 1.0f else 0.6f
                        holder.title.alpha = if (item.isEnabled) 1.0f else 0.6f
                        holder.description.alpha = if (item.isEnabled) 1.0f else 0.6f
                    } else {
                        toggle.isEnabled = false
                        holder.icon.alpha = 0.3f
                        holder.title.alpha = 0.3f
                        holder.description.alpha = 0.3f
                    }
                    // Toggling writes to the manager and to the screen's item, then calls the
                    // screen's refresh, so the limit above greys or restores the other rows at once.
                    toggle.setOnCheckedChangeListener { _, isChecked ->
                        item.isEnabled = isChecked
                        navigationManager.setNavigationItemEnabled(item.id, isChecked)
                        @Suppress("UNCHECKED_CAST")
                        (onServerSelected as () -> Unit)()
                    }
                }
                holder.dragHandle.setImageResource(R.drawable.ic_baseline_drag_handle)
            }

            4 -> {
                holder as `EditableTextListAdapter$Holder`
                @Suppress("UNCHECKED_CAST")
                val values = selectedServer as ArrayList<Any?>
                val text = values[position]
                holder.binding.textView.text = text as String

                holder.binding.deleteView.setOnClickListener {
                    // Removes the first entry equal to the text, then redraws the whole list
                    // because the positions after it shift.
                    values.remove(text)
                    notifyDataSetChanged()
                }
            }

            5 -> {
                holder as `LogMessageAdapter$Holder`
                val binding = holder.binding
                val message = (servers as List<*>)[position] as LogMessage
                binding.message = message

                // A long press reports the message and returns true to consume the event.
                binding.root.setOnLongClickListener {
                    @Suppress("UNCHECKED_CAST")
                    (onServerSelected as (LogMessage) -> Unit)(message)
                    true
                }
            }

            else -> {
                holder as NetworkDetailCard.NetworkDetailViewHolder.PageAdapter.Page
                val page = holder.itemView
                val ctx = page.context

                // Position 0 is the Wi-Fi page and any other position is cellular. A null Panel
                // shows "--" in every field and passes a null level to the bars.
                val panel = (servers as List<*>)[position] as NetworkDetailCard.Panel?
                val isWifi = position == 0

                val icon = page.findViewById<ImageView>(R.id.page_icon)
                icon.setImageResource(if (isWifi) R.drawable.ic_wifi else R.drawable.ic_cellular_bars)

                page.findViewById<TextView>(R.id.page_label).text =
                    ctx.getString(if (isWifi) R.string.network_info_wifi else R.string.network_info_cellular)

                val name = panel?.name ?: "--"
                page.findViewById<TextView>(R.id.page_name).text = name

                val info = if (panel != null) panel.detail else "--"
                page.findViewById<TextView>(R.id.page_detail).text = info

                page.findViewById<TextView>(R.id.page_dbm).text =
                    if (panel != null && panel.dbm != null) "${panel.dbm}" else "--"

                val bv = page.findViewById<SignalBarsView>(R.id.page_bars)
                bv.setStyle(if (isWifi) SignalBarsView.Style.WIFI else SignalBarsView.Style.BARS)
                bv.setSegments(3)
                bv.setLevel(if (panel != null) panel.level else null)

                // selectedServer holds an optional theme color. When it is null, the page keeps
                // its layout colors.
                val themeColor = selectedServer as Int?
                themeColor?.let { color ->
                    // 标签 / 名称 / 详情 / 数值 全部用主题色
                    for (tv in textViews(page)) tv.setTextColor(color)
                    icon.setColorFilter(color)
                    bv.setMonoColor(color)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (classId) {
        0 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_stun_server, parent, false)
            ViewHolder(view)
        }
        1 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category_selector, parent, false)
            CategoryViewHolder(this, view)
        }
        2 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_geo_resource, parent, false)
            GeoResourceViewHolder(view)
        }
        3 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_navigation_setting, parent, false)
            NavigationItemAdapter.ViewHolder(view)
        }
        4 -> {
            // Mode 4 inflates from the activity stored in servers rather than from parent.context.
            val context = servers as BaseActivity
            val inflater = LayoutInflater.from(context)
            val binding = AdapterEditableTextListBinding.inflate(inflater, parent, false)
            `EditableTextListAdapter$Holder`(binding)
        }
        5 -> {
            // Mode 5 inflates from the Context stored in selectedServer.
            val context = selectedServer as Context
            val inflater = LayoutInflater.from(context)
            val binding = AdapterLogMessageBindingImpl.inflate(inflater, parent, false)
            `LogMessageAdapter$Holder`(binding)
        }
        else -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_network_detail_page, parent, false)
            val listener = onServerSelected as NetworkDetailCard.NetworkDetailViewHolder
            // A tap on a page is forwarded to the card's own item view, so the card's click
            // handling runs whichever page is shown.
            view.setOnClickListener { listener.itemView.performClick() }
            NetworkDetailCard.NetworkDetailViewHolder.PageAdapter.Page(view)
        }
    }
    
    companion object {
        /**
         * Collects every TextView under v depth-first in child order, including v itself; other
         * leaf views add nothing.
         */
        @JvmStatic
        fun textViews(v: View): List<TextView> = when (v) {
            is TextView -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap {
                textViews(v.getChildAt(it))
            }

            else -> emptyList()
        }
    }

}
