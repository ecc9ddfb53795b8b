/*
 * Shows a list of routing rules as RecyclerView rows, each with its position number, type badge,
 * payload, target proxy, hit count and an on/off switch. The adapter reads the theme color once
 * from shared preferences when it first creates a row, and every row's switch uses that color.
 * Full binds fill every view. Partial binds with a "disabled" or "hit_count" payload redraw only
 * that part. Switch changes go out through onRuleToggle with the rule's own index and a disabled
 * flag, and updateRuleDisabled replaces the changed rule in the list.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.core.model.RuleInfo
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager

/**
 * onRuleToggle receives the rule's index field, not the adapter position, plus true when the rule
 * should now be disabled.
 */
class RulesAdapter(
    private val onRuleToggle: (Int, Boolean) -> Unit
) : ListAdapter<RuleInfo, RecyclerView.ViewHolder>(RuleDiffCallback) {

    /**
     * Zero means the color has not been loaded yet, so it is read on the first onCreateViewHolder
     * and kept after that.
     */
    private var themeColor: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rule, parent, false)
        if (themeColor == 0) {
            val context = parent.context
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (_: Exception) {}
            
            val colorPrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = colorPrefs.getString("theme_color_id", null)
            // A missing id or one that matches no ThemeColor falls back to BLUE.
            val colorOption = colorId?.let { id -> 
                ThemeColor.values().find { it.id == id } 
            } ?: ThemeColor.BLUE

            // For CUSTOM, the stored custom light color is used, with the option's own lightColor
            // as the default when nothing is stored.
            themeColor = if (colorOption == ThemeColor.CUSTOM) {
                // 始终使用 Light 模式的颜色
                colorPrefs.getInt("theme_color_custom_light", colorOption.lightColor)
            } else {
                colorOption.lightColor
            }
        }
        return RuleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as RuleViewHolder
        val ruleInfo = getItem(position)
        viewHolder.currentRule = ruleInfo
        // The index is zero-based, so a rule with index 0 is shown as "1.".
        viewHolder.ruleIndex.text = "${ruleInfo.index + 1}."
        viewHolder.rulePayload.text = ruleInfo.payload
        // A non-empty proxy chain is shown in place of the plain proxy name.
        viewHolder.ruleProxy.text = ruleInfo.proxyChain.takeIf { it.isNotEmpty() } ?: ruleInfo.proxy
        viewHolder.ruleType.text = ruleInfo.type
        // The type is upper-cased before matching, so "domain-suffix" gets the same tint as
        // "DOMAIN-SUFFIX". IP-CIDR and IP-CIDR6 share one color, and any unknown type gets the
        // default gray.
        viewHolder.ruleType.background.setTint(when (ruleInfo.type.uppercase()) {
            "DOMAIN" -> COLOR_DOMAIN
            "DOMAIN-SUFFIX" -> COLOR_DOMAIN_SUFFIX
            "DOMAIN-KEYWORD" -> COLOR_DOMAIN_KEYWORD
            "DOMAIN-REGEX" -> COLOR_DOMAIN_REGEX
            "GEOSITE" -> COLOR_GEOSITE
            "GEOIP" -> COLOR_GEOIP
            "IP-CIDR", "IP-CIDR6" -> COLOR_IP_CIDR
            "SRC-IP-CIDR" -> COLOR_SRC_IP_CIDR
            "SRC-PORT" -> COLOR_SRC_PORT
            "DST-PORT" -> COLOR_DST_PORT
            "PROCESS-NAME" -> COLOR_PROCESS_NAME
            "PROCESS-PATH" -> COLOR_PROCESS_PATH
            "RULE-SET" -> COLOR_RULE_SET
            "MATCH" -> COLOR_MATCH
            "FINAL" -> COLOR_FINAL
            else -> COLOR_DEFAULT
        })
        viewHolder.updateHitCount(ruleInfo)
        viewHolder.updateDisabledState(ruleInfo)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val viewHolder = holder as RuleViewHolder
        // With no payloads, the base class falls through to the full bind above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val ruleInfo = getItem(position)
            // Only the "disabled" and "hit_count" payloads redraw anything. Any other payload
            // leaves the row unchanged.
            payloads.forEach { payload ->
                when (payload) {
                    "disabled" -> viewHolder.updateDisabledState(ruleInfo)
                    "hit_count" -> viewHolder.updateHitCount(ruleInfo)
                }
            }
        }
    }

    /**
     * Looks up the rule by its index field rather than by list position, and does nothing if no
     * rule matches. The list is copied before the change so that submitList gets a new list to
     * diff against the old one.
     */
    fun updateRuleDisabled(index: Int, disabled: Boolean) {
        val newList = currentList.toMutableList()
        val idx = newList.indexOfFirst { it.index == index }
        if (idx >= 0) {
            newList[idx] = newList[idx].copy(disabled = disabled)
            submitList(newList)
        }
    }

    inner class RuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set on every full bind so the switch listener reports the rule that is bound now, since
         * holders are recycled.
         */
        var currentRule: RuleInfo? = null
        val ruleType: TextView = view.findViewById(R.id.rule_type)
        val ruleIndex: TextView = view.findViewById(R.id.rule_index)
        val ruleHitCount: TextView = view.findViewById(R.id.rule_hit_count)
        val rulePayload: TextView = view.findViewById(R.id.rule_payload)
        val ruleProxy: TextView = view.findViewById(R.id.rule_proxy)
        val ruleSwitch: Switch = view.findViewById(R.id.rule_switch)

        fun updateDisabledState(ruleInfo: RuleInfo) {
            // The listener is removed first so that setting isChecked during a bind does not call
            // onRuleToggle.
            ruleSwitch.setOnCheckedChangeListener(null)
            val disabled = ruleInfo.disabled
            // A checked switch means the rule is enabled.
            ruleSwitch.isChecked = !disabled
            
            // 统一设置 Switch 颜色
            if (themeColor != 0) {
                try {
                    ruleSwitch.thumbTintList = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Color.WHITE, Color.WHITE)
                    )
                    ruleSwitch.trackTintList = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(themeColor, 0xFFE5E5EA.toInt())
                    )
                } catch (_: Exception) {}
            }
            
            // A disabled rule is dimmed to half opacity. The hit count and the switch keep full
            // opacity.
            val alpha = if (disabled) 0.5f else 1.0f
            ruleType.alpha = alpha
            rulePayload.alpha = alpha
            ruleProxy.alpha = alpha
            ruleIndex.alpha = alpha
            // isChecked is inverted, so turning the switch off reports disabled = true.
            ruleSwitch.setOnCheckedChangeListener { _, isChecked ->
                currentRule?.let { onRuleToggle(it.index, !isChecked) }
            }
        }

        fun updateHitCount(ruleInfo: RuleInfo) {
            val hitCount = ruleInfo.hitCount
            // A count of zero or less hides the label completely, using GONE, so it takes no
            // space.
            if (hitCount > 0) {
                ruleHitCount.visibility = View.VISIBLE
                ruleHitCount.text = itemView.context.getString(R.string.hit_count, hitCount)
            } else {
                ruleHitCount.visibility = View.GONE
            }
        }
    }

    /**
     * The badge colors are parsed from hex strings once, when the class loads, and are then shared
     * by all rows.
     */
    companion object {
        /**
         * Rules match by their index field. A change in only the disabled flag or only the hit
         * count becomes the "disabled" or "hit_count" payload, so the partial bind redraws just
         * that part; any other change rebinds the whole row.
         */
        private object RuleDiffCallback : DiffUtil.ItemCallback<RuleInfo>() {
            override fun areItemsTheSame(oldItem: RuleInfo, newItem: RuleInfo): Boolean =
                oldItem.index == newItem.index

            override fun areContentsTheSame(oldItem: RuleInfo, newItem: RuleInfo): Boolean =
                oldItem == newItem

            override fun getChangePayload(oldItem: RuleInfo, newItem: RuleInfo): Any? = when {
                oldItem.copy(disabled = newItem.disabled) == newItem -> "disabled"
                oldItem.copy(hitCount = newItem.hitCount) == newItem -> "hit_count"
                else -> null
            }
        }

        private val COLOR_DOMAIN = "#4CAF50".toColorInt()
        private val COLOR_DOMAIN_SUFFIX = "#2196F3".toColorInt()
        private val COLOR_DOMAIN_KEYWORD = "#03A9F4".toColorInt()
        private val COLOR_DOMAIN_REGEX = "#00BCD4".toColorInt()
        private val COLOR_GEOSITE = "#FF9800".toColorInt()
        private val COLOR_GEOIP = "#FF5722".toColorInt()
        private val COLOR_IP_CIDR = "#E91E63".toColorInt()
        private val COLOR_SRC_IP_CIDR = "#9C27B0".toColorInt()
        private val COLOR_SRC_PORT = "#673AB7".toColorInt()
        private val COLOR_DST_PORT = "#3F51B5".toColorInt()
        private val COLOR_PROCESS_NAME = "#8BC34A".toColorInt()
        private val COLOR_PROCESS_PATH = "#CDDC39".toColorInt()
        private val COLOR_RULE_SET = "#FFC107".toColorInt()
        private val COLOR_MATCH = "#607D8B".toColorInt()
        private val COLOR_FINAL = "#9E9E9E".toColorInt()
        private val COLOR_DEFAULT = "#757575".toColorInt()
    }
}
