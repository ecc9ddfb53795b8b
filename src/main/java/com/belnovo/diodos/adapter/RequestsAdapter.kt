/*
 * Binds a list of captured requests to RecyclerView rows and opens a detail dialog when a row is
 * tapped. updateRequests replaces the backing list, and each bind fills the row's views: optional
 * app icon, method tag and arrow icon, address, time, total size, rule tag and the proxy chain.
 * Tag colors come from the saved theme preferences on every bind. App icons load asynchronously in
 * the lifecycle owner's coroutine scope. When a request has no attached connection, the detail
 * path builds a ConnectionInfo from the request's own fields.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.Log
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
import com.belnovo.diodos.model.ConnectionMetadata
import com.belnovo.diodos.model.RequestInfo
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * isAppIconEnabled is called on every bind and on every tap, so a changed preference shows on the
 * next rebind without rebuilding the adapter. Tapping a chain node passes its name to
 * onProxyChainSelected; when that is null, the tap does nothing.
 */
class RequestsAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val isAppIconEnabled: () -> Boolean,
    val onProxyChainSelected: ((String) -> Unit)? = null
) : RecyclerView.Adapter<RequestsAdapter.RequestViewHolder>() {

    /**
     * Holds a copy of the last list given to updateRequests; positions in onBindViewHolder index
     * into it directly.
     */
    private val requests = mutableListOf<RequestInfo>()
    /**
     * The lifecycle owner is cast to Context, so the owner passed in must also be a Context (for
     * example an Activity), or construction throws ClassCastException.
     */
    private val appIconManager = AppIconManager.getInstance(lifecycleOwner as Context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_request, parent, false)
        return RequestViewHolder(view)
    }

    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        holder.bind(requests[position])
    }

    override fun getItemCount(): Int = requests.size

    /**
     * Clears and refills the list, then redraws every row. Passing an empty list leaves the
     * RecyclerView empty.
     */
    fun updateRequests(newRequests: List<RequestInfo>) {
        requests.clear()
        requests.addAll(newRequests)
        notifyDataSetChanged()
    }

    /**
     * Declared inner so rows can reach the adapter's lifecycleOwner, appIconManager and callbacks.
     */
    inner class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconContainer: FrameLayout = itemView.findViewById(R.id.icon_container)
        private val appIcon: ImageView = itemView.findViewById(R.id.app_icon)
        private val methodText: TextView = itemView.findViewById(R.id.method_text)
        private val urlText: TextView = itemView.findViewById(R.id.url_text)
        private val timeText: TextView = itemView.findViewById(R.id.time_text)
        private val sizeText: TextView = itemView.findViewById(R.id.size_text)
        private val ruleText: TextView = itemView.findViewById(R.id.rule_text)
        private val chainContainer: LinearLayout = itemView.findViewById(R.id.chain_container)
        private val methodIcon: ImageView = itemView.findViewById(R.id.method_icon)

        /**
         * Apply theme color to method tag
         */
        private fun applyMethodTagTheme() {
            try {
                val context = itemView.context

                // Dark mode lookup; its result is not used and failures are ignored
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }

                val prefs =
                    context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = prefs.getString("theme_color_id", null)
                // An unknown or missing saved id falls back to BLUE.
                val themeColor = colorId?.let { saved ->
                    ThemeColorManager.ThemeColor.values()
                        .firstOrNull { it.id == saved }
                } ?: ThemeColorManager.ThemeColor.BLUE

                // Only the CUSTOM entry reads the user's stored color, and it defaults to that
                // entry's own lightColor when nothing is stored.
                val accentColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }

                methodText.setTextColor(accentColor)
                val background = methodText.background
                if (background is GradientDrawable) {
                    // mutate gives this view its own drawable state, so recoloring does not leak
                    // into other views that share the same background resource.
                    background.mutate()
                    // Keeps the accent's RGB and forces alpha to 0x1A, giving a faint tint of the
                    // text color; 0xFF2196F3 becomes 0x1A2196F3.
                    background.setColor((accentColor and 0x00FFFFFF) or (0x1A shl 24))
                }
            } catch (e: Exception) {
                // On any failure, the tag keeps whatever color it had before, which may be a
                // previous row's color since views are recycled.
                Log.w("RequestsAdapter", "Failed to apply theme color to method tag", e)
            }
        }

        /**
         * Apply theme color to rule tag
         */
        private fun applyRuleTagTheme() {
            try {
                val context = itemView.context

                // Dark mode lookup; its result is not used and failures are ignored
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }

                // Uses the same preference lookup and tint rule as applyMethodTagTheme, applied to
                // the rule tag instead.
                val prefs =
                    context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = prefs.getString("theme_color_id", null)
                val themeColor = colorId?.let { saved ->
                    ThemeColorManager.ThemeColor.values()
                        .firstOrNull { it.id == saved }
                } ?: ThemeColorManager.ThemeColor.BLUE

                val accentColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }

                ruleText.setTextColor(accentColor)
                val background = ruleText.background
                if (background is GradientDrawable) {
                    background.mutate()
                    background.setColor((accentColor and 0x00FFFFFF) or (0x1A shl 24))
                }
            } catch (e: Exception) {
                Log.w("RequestsAdapter", "Failed to apply theme color to rule tag", e)
            }
        }

        fun bind(request: RequestInfo) {
            // Show/hide app icon based on preference
            if (isAppIconEnabled()) {
                // Visibility is set on every bind because a recycled row may come from a bind that
                // hid the container.
                iconContainer.visibility = View.VISIBLE
                appIcon.visibility = View.VISIBLE
                methodIcon.visibility = View.VISIBLE
                // Returns at once; the icon appears when the coroutine finishes.
                loadAppIcon(request)
                // Set size of the method icon
                methodIcon.layoutParams.width = (16 * itemView.context.resources.displayMetrics.density).toInt()
                // Sets 16dp in pixels; at density 2.0 the icon becomes 32x32 px.
                methodIcon.layoutParams.height = (16 * itemView.context.resources.displayMetrics.density).toInt()
            } else {
                // Hide the container when app icon is disabled
                iconContainer.visibility = View.GONE
            }

            // Open connection details on click
            itemView.setOnClickListener { showConnectionDetails(request) }

            // Method tag
            methodText.text = request.method
            // Applied on every bind so a theme change shows once rows rebind.
            applyMethodTagTheme()

            // Set method icon
            when (request.method) {
                "GET" -> methodIcon.setImageResource(R.drawable.ic_baseline_arrow_downward)
                "POST" -> methodIcon.setImageResource(R.drawable.ic_baseline_arrow_upward)
                "PUT" -> methodIcon.setImageResource(R.drawable.ic_baseline_edit)
                "DELETE" -> methodIcon.setImageResource(R.drawable.ic_baseline_delete)
                else -> methodIcon.setImageResource(R.drawable.ic_baseline_swap_horiz)
            }

            // URL - Use host + path format
            urlText.text = if (request.path.isNotEmpty()) {
                // For host "example.com" and path "/api", the row shows "example.com/api"; an
                // empty path falls back to the full url.
                request.host + request.path
            } else {
                request.url
            }

            // Time
            val date = Date(request.timestamp)
            // The wall-clock time of the timestamp in the device's locale and time zone, with no
            // date part.
            val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            timeText.text = format.format(date)

            // Size
            val totalSize = request.requestSize + request.responseSize
            // Integer division truncates, so 1536 bytes shows "1 KB" and 1048575 bytes shows "1023
            // KB".
            sizeText.text = when {
                totalSize < 1024 -> "$totalSize B"
                totalSize < 1024 * 1024 -> "${totalSize / 1024} KB"
                totalSize < 1024 * 1024 * 1024 -> "${totalSize / (1024 * 1024)} MB"
                else -> "${totalSize / (1024 * 1024 * 1024)} GB"
            }

            // Rule - show if available
            if (request.rule.isNotEmpty()) {
                ruleText.text = request.rule
                // Recolored before being shown; rows with no rule hide the tag entirely.
                applyRuleTagTheme()
                ruleText.visibility = View.VISIBLE
            } else {
                ruleText.visibility = View.GONE
            }

            // Proxy chain
            populateProxyChainText(request.chains)
        }

        /**
         * Launched in the lifecycle owner's scope, so the load is cancelled when that owner is
         * destroyed. Any exception from the manager shows the app logo instead.
         */
        private fun loadAppIcon(request: RequestInfo) {
            // Remember which request this row now shows; a row taking another request drops the
            // recycled icon
            if (appIcon.tag !== request) appIcon.setImageDrawable(null)
            appIcon.tag = request
            // Load app icon using AppIconManager
            lifecycleOwner.lifecycleScope.launch {
                try {
                    val icon = appIconManager.getAppIcon(request.uid, request.process)
                    if (appIcon.tag !== request) return@launch
                    appIcon.setImageDrawable(icon)
                } catch (e: Exception) {
                    if (appIcon.tag !== request) return@launch
                    // Fallback to default icon
                    appIcon.setImageResource(R.drawable.ic_app_logo)
                }
            }
        }

        private fun populateProxyChainText(chains: List<String>) {
            // The container is cleared first because recycled rows still hold the previous
            // request's chain views.
            chainContainer.removeAllViews()
            val context = itemView.context
            // An empty chain list is shown as a single "DIRECT" node.
            val chainsToDisplay = chains.ifEmpty { listOf("DIRECT") }

            chainsToDisplay.forEachIndexed { index, nodeName ->
                val proxyText = createProxyChainTextView(nodeName, context)
                chainContainer.addView(proxyText)

                // Add arrow between proxies (except for the last one)
                if (index < chainsToDisplay.size - 1) {
                    // Arrows go only between nodes: ["A", "B"] renders as A -> B, and a single
                    // node gets no arrow.
                    val arrow = createArrowView(context)
                    chainContainer.addView(arrow)
                }
            }
        }

        private fun createProxyChainTextView(nodeName: String, context: Context): TextView {
            // Read color from resources
            val textColor = ContextCompat.getColor(context, R.color.fly_text_secondary)
            val horizontalPadding = (4 * context.resources.displayMetrics.density).toInt()

            return TextView(context).apply {
                text = nodeName
                setTextColor(textColor)
                textSize = 12f
                setPadding(horizontalPadding, 0, horizontalPadding, 0)
                // Every node, including the "DIRECT" placeholder, is clickable and reports its own
                // name.
                isClickable = true

                // Remove background
                background = null

                // Add click listener
                setOnClickListener { onProxyChainSelected?.invoke(nodeName) }
            }
        }

        private fun createArrowView(context: Context): TextView {
            // Read color from resources
            val textColor = ContextCompat.getColor(context, R.color.fly_text_tertiary)
            return TextView(context).apply {
                text = " -> "
                setTextColor(textColor)
                textSize = 12f
            }
        }

        /**
         * Builds or reuses a ConnectionInfo and passes it to ConnectionDetailDialog together with
         * the request's duration.
         */
        fun showConnectionDetails(request: RequestInfo) {
            val context = itemView.context
            // Read at tap time, not at bind time, so the dialog follows the current preference.
            val appIconEnabled = isAppIconEnabled()

            // Use request.connection when present
            val connectionInfo = request.connection ?: run {
                // Fallback: build connection info from the request
                val protocol = when (request.method.lowercase()) {
                    "tcp", "udp" -> request.method.lowercase()
                    else -> "tcp"
                }

                // Extract port from URL if available
                val portFromUrl = request.url.substringAfter("://")
                    .substringBefore("/")
                    .substringAfterLast(":", "")
                    .takeIf { it.isNotEmpty() && it.all { char -> char.isDigit() } }
                val port = portFromUrl ?: if (request.url.startsWith("http://")) {
                    "80"
                } else {
                    "443"
                }

                // Create ConnectionInfo
                val metadata = ConnectionMetadata(
                    network = protocol,
                    type = "",
                    sourceIP = "",
                    destinationIP = "",
                    sourcePort = "",
                    destinationPort = port,
                    host = request.host,
                    uid = request.uid,
                    process = request.process
                )

                val upload = request.requestSize
                val download = request.responseSize
                // Formats the timestamp as ISO 8601 with its zone offset, for example
                // 2000-01-01T12:00:00+02:00. Locale.US keeps the digits ASCII.
                val start = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    .format(Date(request.timestamp))
                // When chains is empty, a non-empty proxy becomes a one-element chain; otherwise
                // the chain stays empty.
                val chains = request.chains.ifEmpty {
                    if (request.proxy.isNullOrEmpty()) emptyList() else listOf(request.proxy)
                }

                // Only the network, port, host, uid and process are known here, so the source and
                // destination IP fields and the type are left empty strings.
                ConnectionInfo(
                    id = request.id,
                    metadata = metadata,
                    upload = upload,
                    download = download,
                    start = start,
                    chains = chains,
                    rule = request.rule
                )
            }

            // Show details dialog
            ConnectionDetailDialog.show(
                context = context,
                connection = connectionInfo,
                iconEnabled = appIconEnabled,
                onClose = null,
                options = ConnectionDetailDialog.Options(
                    title = R.string.request_details,
                    durationMs = request.duration
                )
            )
        }
    }
}
