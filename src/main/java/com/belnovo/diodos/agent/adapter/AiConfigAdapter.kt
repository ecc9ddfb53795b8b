/*
 * Shows saved AI configurations as list rows and marks the row whose id equals activeConfigId as
 * active with a checked radio, a colored status dot and label, and the active title color. Each
 * row takes its logo, background and provider label from the provider string. Row taps, radio
 * activation and delete are only forwarded to the constructor callbacks. The caller must then
 * update configs or activeConfigId and notify the adapter before the rows change.
 */
package com.belnovo.diodos.agent.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.ColorHelper
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.meta.R

class AiConfigAdapter(
    val onConfigClick: (AgentStore.SavedAiConfig) -> Unit,
    val onConfigToggle: (AgentStore.SavedAiConfig, Boolean) -> Unit,
    val onConfigDelete: (AgentStore.SavedAiConfig) -> Unit
) : RecyclerView.Adapter<AiConfigAdapter.ConfigViewHolder>() {

    /**
     * Both properties are plain vars read only while binding, so assigning them repaints nothing
     * until the caller sends a notify call.
     */
    var configs = listOf<AgentStore.SavedAiConfig>()
    /**
     * When null, no row with a non-null id counts as active.
     */
    var activeConfigId: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfigViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ai_config, parent, false)
        return ConfigViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConfigViewHolder, position: Int) {
        val config = configs[position]
        val isActive = config.id == activeConfigId
        // An empty or whitespace-only alias falls back to the model, so alias " " with model "x"
        // shows "x".
        val displayName = config.alias.ifBlank { config.model }
        holder.nameTextView.text = displayName

        // Provider logo
        val isClaude = config.provider == "claude"
        // The provider match is exact and case-sensitive, so "Claude" or "OPENAI" takes the
        // generic branch below.
        if (isClaude) {
            holder.iconContainer.setBackgroundResource(R.drawable.bg_ai_config_icon_claude)
            holder.iconImageView.setImageResource(R.drawable.ic_ai_claude)
            // Holders are recycled, so the filter is cleared here; otherwise a holder last bound
            // to a generic provider would keep the white tint on this logo.
            holder.iconImageView.clearColorFilter()
            holder.providerTextView.text = "Claude"
        } else if (config.provider == "openai") {
            holder.iconContainer.setBackgroundResource(R.drawable.bg_ai_config_icon_openai)
            holder.iconImageView.setImageResource(R.drawable.ic_ai_openai)
            holder.iconImageView.clearColorFilter()
            holder.providerTextView.text = "OpenAI"
        } else {
            // Other providers: generic agent icon with white tint
            holder.iconContainer.setBackgroundResource(R.drawable.bg_profile_icon_fluent)
            holder.iconImageView.setImageResource(R.drawable.ic_ai_agent)
            // The literal is a Long in Kotlin, and toInt turns it into the ARGB int for opaque
            // white.
            holder.iconImageView.setColorFilter(0xFFFFFFFF.toInt())
            holder.providerTextView.text = config.provider
        }

        // Set on every bind so that a recycled holder does not keep another row's checked state.
        holder.enableRadio.isChecked = isActive

        // Click on item
        holder.itemView.setOnClickListener {
            onConfigClick(config)
        }

        // Show/hide status indicator and ai_config_enabled text based on active state
        val context = holder.itemView.context
        // Both branches set visibility explicitly for the same recycling reason.
        if (isActive) {
            holder.statusIndicator.visibility = View.VISIBLE
            holder.statusText.visibility = View.VISIBLE
            holder.statusText.text = context.getString(R.string.ai_config_enabled)
            // Dynamically set status indicator and text color
            val activeColor = ColorHelper.getActiveColor(context)
            holder.statusText.setTextColor(activeColor)
            // Set dynamic color for status indicator using ColorStateList
            holder.statusIndicator.backgroundTintList = ColorStateList.valueOf(activeColor)
        } else {
            // Hide completely when not enabled
            holder.statusIndicator.visibility = View.GONE
            holder.statusText.visibility = View.GONE
        }

        // Handle radio button click for activation
        holder.enableRadio.setOnClickListener {
            // isActive is captured at bind time, so tapping the radio of the already-active row
            // sends nothing, and this listener only ever passes true.
            if (!isActive) {
                onConfigToggle(config, true)
            }
        }

        // Handle delete button click
        holder.deleteButton.setOnClickListener {
            onConfigDelete(config)
        }

        // Title color depends on active state
        val titleColor = if (isActive) {
            ColorHelper.getActiveTextColor(context)
        } else {
            ColorHelper.getInactiveTextColor(context)
        }
        holder.nameTextView.setTextColor(titleColor)
    }

    override fun getItemCount(): Int = configs.size

    /**
     * The child views are looked up once when the holder is created and then reused for every
     * position it is bound to.
     */
    inner class ConfigViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.config_name)
        val providerTextView: TextView = view.findViewById(R.id.config_provider)
        val enableRadio: RadioButton = view.findViewById(R.id.config_enable_radio)
        val deleteButton: View = view.findViewById(R.id.btn_delete_config)
        val statusIndicator: View = view.findViewById(R.id.status_indicator)
        val statusText: TextView = view.findViewById(R.id.config_status)
        val iconContainer: FrameLayout = view.findViewById(R.id.config_icon_container)
        val iconImageView: ImageView = view.findViewById(R.id.config_icon)
    }
}
