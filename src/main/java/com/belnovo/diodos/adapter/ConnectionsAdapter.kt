/*
 * Shows a RecyclerView list of network connections, one row per ConnectionInfo, with address,
 * proxy chain, traffic, start time, rule tag, an optional HTTP capture status row and an optional
 * app icon. Callers push a full snapshot through updateConnections, and each bind redraws a
 * recycled row from scratch. Tapping a row opens ConnectionDetailDialog, the close button reports
 * the connection id through onCloseConnection, and tapping a chain entry reports its name through
 * onProxyChainSelected. App icons load in coroutines on the lifecycle owner's scope, using an
 * AppIconManager that is set up lazily when the first row view is created.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.dialog.ConnectionDetailDialog
import com.belnovo.diodos.manager.AppIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * The lambdas are called at bind and click time, not at construction, so isAppIconEnabled reflects
 * the setting when each row is drawn or tapped.
 */
class ConnectionsAdapter(
    private val lifecycleOwner: LifecycleOwner,
    val isAppIconEnabled: () -> Boolean,
    val onCloseConnection: (String) -> Unit,
    val onProxyChainSelected: ((String) -> Unit)? = null
) : RecyclerView.Adapter<ConnectionsAdapter.ConnectionViewHolder>() {
    
    /**
     * A private copy of the last snapshot, so later changes to the caller's list don't reach the
     * adapter until the next updateConnections.
     */
    private val connections = mutableListOf<ConnectionInfo>()
    /**
     * One formatter reused for every row's HH:mm:ss start time, in the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Must be set before any bind reaches loadAppIcon; that holds because RecyclerView always
     * creates a holder through onCreateViewHolder before binding it.
     */
    private lateinit var appIconManager: AppIconManager
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_connection, parent, false)
        
        // Only the first view creation fetches the manager; later creations reuse it.
        if (!::appIconManager.isInitialized) {
            val context = parent.context
            appIconManager = AppIconManager.getInstance(context)
        }
        
        return ConnectionViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ConnectionViewHolder, position: Int) {
        val connection = connections[position]
        holder.bind(connection)
    }
    
    override fun getItemCount(): Int = connections.size
    
    /**
     * Replaces the whole list rather than diffing, so every visible row is rebound even when only
     * traffic counters changed.
     */
    fun updateConnections(newConnections: List<ConnectionInfo>) {
        connections.clear()
        connections.addAll(newConnections)
        notifyDataSetChanged()
    }
    
    inner class ConnectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressText: TextView = itemView.findViewById(R.id.address_text)
        private val chainContainer: LinearLayout = itemView.findViewById(R.id.chain_container)
        private val trafficText: TextView = itemView.findViewById(R.id.traffic_text)
        private val timeText: TextView = itemView.findViewById(R.id.time_text)
        private val ruleText: TextView = itemView.findViewById(R.id.rule_text)
        private val closeButton: ImageView = itemView.findViewById(R.id.close_button)
        private val appIcon: ImageView = itemView.findViewById(R.id.app_icon)
        private val networkIcon: ImageView = itemView.findViewById(R.id.network_icon)
        private val iconContainer: FrameLayout = itemView.findViewById(R.id.icon_container)
        private val httpContainer: LinearLayout = itemView.findViewById(R.id.http_container)
        private var iconConnectionId: String? = null
        
        /**
         * Colors the rule tag from the saved theme on every bind, so a recycled row picks up a
         * theme change made since it was last drawn.
         */
        private fun applyRuleTagTheme() {
            try {
                val context = itemView.context
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }
                val themePrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = themePrefs.getString("theme_color_id", null)
                // A null or unknown stored id falls back to BLUE.
                val currentTheme = colorId?.let { id ->
                    ThemeColorManager.ThemeColor.values().find { it.id == id }
                } ?: ThemeColorManager.ThemeColor.BLUE
                
                // Always use light color for rule tag
                // Use custom light color if custom theme is selected
                val baseColor = if (currentTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                    // For the custom theme, the saved custom light color wins, with the theme's
                    // own light color as the default when nothing is saved.
                    themePrefs.getInt("theme_color_custom_light", currentTheme.lightColor)
                } else {
                    currentTheme.lightColor
                }
                ruleText.setTextColor(baseColor)
                
                // Update background color with alpha
                val background = ruleText.background
                if (background is GradientDrawable) {
                    // Drawables inflated from the same resource can share state, so mutating first
                    // keeps this row's tint from spreading to other rows' tags.
                    background.mutate()
                    // Apply alpha (0x1A = 10% opacity)
                    background.setColor((0x1A shl 24) or (baseColor and 0x00FFFFFF))
                }
            } catch (e: Exception) {
                // Any failure leaves the tag with whatever colors it already had.
                Log.w("ConnectionsAdapter", "Failed to apply theme color to rule tag", e)
            }
        }
        
        private fun createArrowView(context: android.content.Context): TextView {
            val secondaryColor = ContextCompat.getColor(context, R.color.fly_text_tertiary)
            return TextView(context).apply {
                text = " -> "
                setTextColor(secondaryColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }
        
        private fun createProxyChainTextView(
            chainName: String,
            context: android.content.Context
        ): TextView {
            val secondaryColor = ContextCompat.getColor(context, R.color.fly_text_secondary)
            // Converts 4dp to pixels, so on a screen with density 2.0 the padding is 8px on each
            // side.
            val horizontalPaddingPx = (4 * context.resources.displayMetrics.density).toInt()
            return TextView(context).apply {
                text = chainName
                setTextColor(secondaryColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
                isClickable = true
                background = null
                setOnClickListener {
                    // Does nothing when no chain callback was given, though the view still takes
                    // clicks.
                    onProxyChainSelected?.invoke(chainName)
                }
            }
        }
        
        private fun populateProxyChainText(chains: List<String>) {
            // Recycled rows still hold the previous connection's chain views, so they are cleared
            // before rebuilding.
            chainContainer.removeAllViews()
            val context = itemView.context
            // An empty chain list is shown as a single DIRECT entry, and tapping it reports
            // "DIRECT" to the callback.
            val displayChains = if (chains.isEmpty()) listOf("DIRECT") else chains

            displayChains.forEachIndexed { index, chain ->
                chainContainer.addView(createProxyChainTextView(chain, context))
                // Arrows go only between entries, so chains [A, B, C] produce five views: A,
                // arrow, B, arrow, C.
                if (index < displayChains.lastIndex) {
                    chainContainer.addView(createArrowView(context))
                }
            }
        }
        
        fun bind(connection: ConnectionInfo) {
            addressText.text = getDisplayAddress(connection)
            populateProxyChainText(connection.chains)
            
            // Format traffic
            val uploadText = formatTraffic(connection.upload)
            val downloadText = formatTraffic(connection.download)
            trafficText.text = "↑$uploadText ↓$downloadText"
            
            // Format time
            try {
                // parseTimeString catches its own parse errors and returns a Date, so the
                // raw-string fallback below only shows the text when formatting itself throws.
                val date = parseTimeString(connection.start)
                timeText.text = dateFormat.format(date)
            } catch (e: Exception) {
                timeText.text = connection.start
            }
            
            // Rule
            if (connection.rule.isNotEmpty()) {
                ruleText.text = connection.rule
                // The text is set before theming, and visibility is set in both branches so a
                // recycled row doesn't keep a tag from an earlier connection.
                applyRuleTagTheme()
                ruleText.visibility = View.VISIBLE
            } else {
                ruleText.visibility = View.GONE
            }

            // HTTP capture status row
            val http = connection.http
            // Cleared on every bind, because the divider and status row are rebuilt in code and
            // would otherwise pile up on recycled rows.
            httpContainer.removeAllViews()
            if (http == null) {
                httpContainer.visibility = View.GONE
            } else {
                val context = httpContainer.context
                httpContainer.visibility = View.VISIBLE

                // Divider above the HTTP capture status
                httpContainer.addView(
                    View(context).apply {
                        setBackgroundColor(ContextCompat.getColor(context, R.color.fly_divider))
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        maxOf(1, context.dp(0.5f))
                    ).apply { bottomMargin = context.dp(8f) }
                )

                // Orange when rejected, green when decrypted
                val stateColor = if (http.isRejected) {
                    // Each state has a separate variant for dark and light mode, chosen by the
                    // context's current mode.
                    if (context.isDark()) 0xFFFF9F0Au.toInt() else 0xFFC93400u.toInt()
                } else {
                    if (context.isDark()) 0xFF30D158u.toInt() else 0xFF248A3Du.toInt()
                }
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, context.dp(3f))
                }
                row.addView(
                    ImageView(context).apply {
                        setImageResource(
                            if (http.isRejected) R.drawable.ic_shield_skip_cert
                            else R.drawable.ic_lock_outline_small
                        )
                        imageTintList = ColorStateList.valueOf(stateColor)
                    },
                    LinearLayout.LayoutParams(
                        context.dp(13f),
                        context.dp(13f)
                    ).apply { marginEnd = context.dp(5f) }
                )
                row.addView(
                    TextView(context).apply {
                        text = if (http.isRejected)
                            context.getString(R.string.http_capture_rejected)
                        else
                            context.getString(R.string.http_capture_decrypted, http.count)
                        setTextColor(stateColor)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        typeface = Typeface.DEFAULT_BOLD
                    }
                )
                httpContainer.addView(row)
            }

            // Network type icon - set appropriate drawable based on network
            val network = connection.metadata.network.lowercase()
            // The network name is lowercased first, so "TCP" and "tcp" both match, and any other
            // value gets the generic hub icon.
            when (network) {
                "tcp" -> {
                    networkIcon.setImageResource(R.drawable.ic_baseline_swap_horiz)
                }
                "udp" -> {
                    networkIcon.setImageResource(R.drawable.ic_baseline_swap_vert)
                }
                else -> {
                    networkIcon.setImageResource(R.drawable.ic_baseline_device_hub)
                }
            }
            
            // Check if app icon should be shown
            val showAppIcon = isAppIconEnabled()
            // The hidden branch hides only the container, so the visible branch sets both child
            // icons to VISIBLE to undo any state left from earlier binds.
            if (showAppIcon) {
                iconContainer.visibility = View.VISIBLE
                appIcon.visibility = View.VISIBLE
                networkIcon.visibility = View.VISIBLE
                
                // Load app icon
                loadAppIcon(connection)
            } else {
                iconContainer.visibility = View.GONE
            }
            
            // Set click listener to show connection details
            itemView.setOnClickListener {
                val context = itemView.context
                ConnectionDetailDialog.show(
                    context,
                    connection,
                    isAppIconEnabled(),
                    onCloseConnection,
                    ConnectionDetailDialog.Options(R.string.connection_details, null)
                )
            }
            
            closeButton.setOnClickListener {
                // Only reports the id; the row stays until a later updateConnections snapshot
                // leaves it out.
                onCloseConnection(connection.id)
            }
        }
        
        private fun loadAppIcon(connection: ConnectionInfo) {
            // The coroutine runs on the owner's lifecycleScope, which uses the main dispatcher, so
            // the image views can be set directly, and it is cancelled when that lifecycle is
            // destroyed.
            iconConnectionId = connection.id
            lifecycleOwner.lifecycleScope.launch {
                try {
                    val icon = appIconManager.getAppIcon(
                        connection.metadata.uid,
                        connection.metadata.process
                    )
                    if (iconConnectionId != connection.id) return@launch
                    appIcon.setImageDrawable(icon)
                } catch (e: Exception) {
                    // Use default icon if loading fails
                    if (iconConnectionId != connection.id) return@launch
                    appIcon.setImageResource(R.drawable.ic_app_logo)
                }
            }
        }

        /**
         * Tries the patterns in order and returns the first that parses; the quoted 'Z' is matched
         * as a literal character and those patterns are read in UTC, and if no pattern parses the current time is
         * returned.
         */
        private fun parseTimeString(timeStr: String): Date {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss"
            )
            
            val normalized = timeStr.replace(Regex("\\.(\\d+)")) { "." + (it.groupValues[1] + "00").take(3) }
            for (format in formats) {
                try {
                    val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                    if (format.endsWith("'Z'")) dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // A null parse result also yields the current time instead of trying the next
                    // pattern.
                    return dateFormat.parse(normalized) ?: Date()
                } catch (e: Exception) {
                    continue
                }
            }
            return Date()
        }
        
    }
}
