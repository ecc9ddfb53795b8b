/*
 * Shows Wi-Fi and cellular status in a dashboard card, either as two side-by-side columns or as a
 * two-page swipe pager. The holder reads each card's size variant and last pager page from one
 * SharedPreferences file, keyed by card id. While the view is active, a main-thread coroutine
 * reads both snapshots on the IO dispatcher every three seconds. It feeds them through render into
 * the columns and the pager adapter, then tints bars, divider and dots from the SSID label's text
 * color. The card-level overrides write and read the same variant key, so a size picked here
 * decides the layout chosen at bind.
 */
package com.belnovo.diodos.view.cards

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.network.CellularSnapshot
import com.belnovo.diodos.util.network.WifiChannels
import com.belnovo.diodos.util.network.WifiSnapshot
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.SignalBarsView
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.belnovo.diodos.view.cards.base.ViewActiveTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dashboard card with Wi-Fi and cellular details: two side-by-side
 * columns at full width, or a swipeable two-page pager at half width.
 * Data is polled every few seconds while the card is active.
 */
class NetworkDetailCard : BaseCard {

    override fun createView(context: Context): View? =
        LayoutInflater.from(context).inflate(R.layout.card_network_detail, null, false)

    override fun createViewHolder(view: View): CardViewHolder = NetworkDetailViewHolder(view)

    data class Panel(
        val name: String,
        val detail: String,
        val dbm: Int?,
        val level: Int?,
        val extra: String
    )

    class NetworkDetailViewHolder(view: View) : CardViewHolder(view) {

        private val content: View = view.findViewById(R.id.card_content)
        private val fullLayout: View = view.findViewById(R.id.full_layout)
        private val halfLayout: View = view.findViewById(R.id.half_layout)
        private val pager: ViewPager2 = view.findViewById(R.id.half_pager)
        private val pageIndicator: View = view.findViewById(R.id.page_indicator)
        // Holds the two indicator dots in page order, so index 0 matches the Wi-Fi page and index
        // 1 the cellular page in updateIndicator.
        private val indicators: List<View> = listOf(
            view.findViewById<View>(R.id.indicator_0),
            view.findViewById<View>(R.id.indicator_1)
        )

        /** SSID label whose text color the card's bars, divider and dots follow. */
        private val colorSource: TextView = view.findViewById(R.id.wifi_name)

        /** Last applied color — short-circuits re-sync on unchanged re-binds. */
        private var syncedColor: Int? = null

        private val pagerAdapter = PageAdapter()
        private var cardId: String? = null
        // Page restored at bind while the adapter was still empty; render jumps to it once filled.
        private var pendingPage: Int? = null
        // Current polling job. It is kept after cancellation so startRefreshing can tell from
        // isActive whether a new loop is needed.
        var refreshing: Job? = null
        private val scope = MainScope()

        // Becoming active starts the polling loop and becoming inactive cancels it, so snapshots
        // are read only while the tracker reports the view as active.
        private val activeTracker = ViewActiveTracker(view) { if (it) startRefreshing() else refreshing?.cancel() }

        /** Fades the page indicator out, then removes it from the layout. */
        private val hideIndicator = Runnable {
            pageIndicator.animate().alpha(0f).setDuration(300L)
                .withEndAction { pageIndicator.visibility = View.GONE }
                .start()
        }

        init {
            view.findViewById<SignalBarsView>(R.id.wifi_bars).apply {
                style = SignalBarsView.Style.WIFI
                segments = 3
            }
            view.findViewById<SignalBarsView>(R.id.cell_bars).apply {
                style = SignalBarsView.Style.BARS
                segments = 3
            }
            pager.apply {
                adapter = pagerAdapter
                // With two pages, a limit of one keeps the other page created beside the visible
                // one.
                offscreenPageLimit = 1
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        // Persists the shown page under the current card's key; before the first
                        // bind cardId is null and pageKey falls back to the shared "page" key.
                        itemView.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putInt(pageKey(cardId), position).apply()
                        updateIndicator(position)
                    }
                })
            }
            // Stores syncColors as a Runnable under the dashboard_post_theme_sync tag, so code
            // holding the view can rerun the color sync.
            view.setTag(R.id.dashboard_post_theme_sync, Runnable { syncColors() })
        }

        override fun bind(card: DashboardCard, showDelete: Boolean) {
            preview = false
            cardId = card.id
            val ctx = itemView.context
            val variant = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(variantKey(card.id), 0)
            // Any stored value other than 1, including the default 0, gives the full-width layout.
            applyLayout(variant)

            val page = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(pageKey(card.id), 0).coerceIn(0, 1)
            // Jumps without animation, then redraws the dots directly, since the indicator must
            // match the restored page at once.
            if (pagerAdapter.itemCount == 0) pendingPage = page else pager.setCurrentItem(page, false)
            updateIndicator(page)

            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            if (showDelete) {
                deleteButton.isVisible = true
                deleteButton.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
            } else {
                deleteButton.isVisible = false
            }
            // Covers a re-bind while the view is already active; startRefreshing returns early if
            // a loop is still running.
            if (activeTracker.active) startRefreshing()
        }

        // Set while the card shows sample data for a size preview.
        var preview = false

        // Variant 1 shows the half layout with a fixed expanded height and half-card padding.
        // Every other value shows the full layout, which wraps its content and uses the full-card
        // padding.
        private fun applyLayout(variant: Int) {
            val half = variant == 1
            fullLayout.isVisible = !half
            halfLayout.isVisible = half
            val res = itemView.resources
            val params = content.layoutParams
            params.height = if (half) {
                res.getDimensionPixelSize(R.dimen.dashboard_half_card_expanded_height)
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // Reassigns the params object so the view picks up the changed height.
            content.layoutParams = params
            val hp = res.getDimensionPixelSize(
                if (half) R.dimen.dashboard_half_card_padding_horizontal
                else R.dimen.dashboard_card_padding_horizontal
            )
            val vp = res.getDimensionPixelSize(
                if (half) R.dimen.dashboard_half_card_padding_vertical
                else R.dimen.dashboard_card_padding_vertical
            )
            content.setPaddingRelative(hp, vp, hp, vp)
        }

        override fun applyPreviewSize(variant: Int) {
            preview = true
            // Stops polling first so a pending tick cannot overwrite the sample values rendered
            // below.
            refreshing?.cancel()
            refreshing = null
            applyLayout(variant)
            // Fixed sample values so the preview shows a populated card.
            render(
                WifiSnapshot(
                    true, true, "Diodos-5G", null, -52, 5745, 866, 866, 780, null,
                    "Wi-Fi 6 (802.11ax)", null, "192.168.1.23", 24, emptyList(), null, emptyList(),
                    null, null, false
                ),
                CellularSnapshot(
                    true, true, 1, itemView.context.getString(R.string.network_detail_sample_carrier),
                    null, null, null, "5G NSA", "LTE", false, true, false, 2, -101,
                    null, null, null, null, null, null, null, null, null, null, false
                )
            )
        }

        // The wifi flag picks between the wifi_* and cell_* views. A null dBm is shown as "--".
        private fun bindColumn(wifi: Boolean, p: Panel) {
            itemView.findViewById<TextView>(if (wifi) R.id.wifi_name else R.id.cell_name).text = p.name
            itemView.findViewById<TextView>(if (wifi) R.id.wifi_detail else R.id.cell_detail).text = p.detail
            itemView.findViewById<TextView>(if (wifi) R.id.wifi_dbm else R.id.cell_dbm)
                .text = p.dbm?.toString() ?: "--"
            itemView.findViewById<SignalBarsView>(if (wifi) R.id.wifi_bars else R.id.cell_bars).level = p.level
            itemView.findViewById<TextView>(if (wifi) R.id.wifi_extra else R.id.cell_extra).text = p.extra
        }

        /** Maps both snapshots into the two columns plus the swipe pager. */
        private fun render(wifi: WifiSnapshot, cell: CellularSnapshot) {
            val ctx = itemView.context

            // Wi-Fi off takes precedence over not connected. A connected network without an SSID
            // shows the generic connected label.
            val wifiPanel = Panel(
                name = when {
                    !wifi.enabled -> ctx.getString(R.string.network_info_wifi_off)
                    !wifi.connected -> ctx.getString(R.string.network_info_not_connected)
                    else -> wifi.ssid ?: ctx.getString(R.string.network_info_connected)
                },
                detail = if (!wifi.connected) "--" else listOfNotNull(
                    wifi.band.takeIf { it != 0 }?.let(WifiChannels::bandLabel),
                    wifi.channel?.let { ctx.getString(R.string.network_info_channel_short, it) },
                    wifi.standard?.substringBefore(" (")
                ).joinToString(" · ").ifEmpty { "--" },
                dbm = wifi.rssi,
                level = wifi.signalLevel,
                extra = if (!wifi.connected) " " else listOfNotNull(
                    wifi.ipv4,
                    (wifi.rxSpeed ?: wifi.linkSpeed)?.let { "$it Mbps" }
                ).joinToString(" · ").ifEmpty { " " }
            )

            // Carrier name prefers networkOperatorName, then operatorName.
            val dataText = when {
                // Without a ready SIM there is no data line, and the panel's extra falls back to a
                // single space. An active data connection outranks data being switched off.
                !cell.simReady -> null
                cell.dataActive -> ctx.getString(R.string.network_detail_data_in_use)
                cell.dataEnabled == false -> ctx.getString(R.string.network_detail_data_off)
                else -> ctx.getString(R.string.network_info_data_standby)
            }?.let { data ->
                if (cell.roaming == true) "$data · ${ctx.getString(R.string.network_info_roaming)}" else data
            }
            val cellPanel = Panel(
                name = when {
                    !cell.hasTelephony -> ctx.getString(R.string.network_info_no_telephony)
                    !cell.simReady -> ctx.getString(R.string.network_info_no_sim)
                    else -> cell.networkOperatorName ?: cell.operatorName
                        ?: ctx.getString(R.string.network_info_cellular)
                },
                detail = listOfNotNull(cell.generation, cell.networkType?.takeIf { it != cell.generation })
                    .joinToString(" · ").ifEmpty { "--" },
                dbm = cell.dbm,
                level = cell.signalLevel,
                extra = dataText ?: " "
            )

            bindColumn(true, wifiPanel)
            bindColumn(false, cellPanel)
            // The order matters: the adapter labels position 0 "Wi-Fi" and every other position
            // "Mobile".
            pagerAdapter.servers = listOf(wifiPanel, cellPanel)
            pagerAdapter.notifyItemRangeChanged(0, 2)
            pendingPage?.let { pendingPage = null; pager.setCurrentItem(it, false); updateIndicator(it) }
            // Runs after every render, but returns at once while the label color is unchanged.
            syncColors()
        }

        fun startRefreshing() {
            // Both bind and the active tracker call this, and the guard keeps a single loop from
            // running twice.
            if (refreshing?.isActive == true || preview) return
            // MainScope runs the loop on the main thread, so render touches views there while the
            // reads run inside withContext(Dispatchers.IO).
            refreshing = scope.launch {
                while (isActive) {
                    val ctx = itemView.context
                    val snapshots = withContext(Dispatchers.IO) {
                        // Any exception during a read turns into null, so that tick skips
                        // rendering and the loop keeps going after the delay.
                        runCatching {
                            val wifi = WifiChannels.read(ctx)
                            // Below API 23, runtime permission checks do not apply, so phone-state
                            // access counts as held.
                            val hasPhone = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) ==
                                PackageManager.PERMISSION_GRANTED
                            val hasLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val fine = ContextCompat.checkSelfPermission(
                                    ctx, Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                                // From API 29 only fine location counts; on API 23 to 28 coarse
                                // location is enough.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fine
                                else fine || ContextCompat.checkSelfPermission(
                                    ctx, Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            } else true
                            // The first read gives the Wi-Fi snapshot; the second read, given both
                            // permission flags, gives the cellular snapshot paired with it.
                            wifi to WifiChannels.read(ctx, hasPhone, hasLocation)
                        }.getOrNull()
                    }
                    snapshots?.let { (wifi, cell) -> render(wifi, cell) }
                    // Cancelling the job during this three-second wait ends the loop, because
                    // delay is cancellable.
                    delay(3_000)
                }
            }
        }

        /**
         * Applies the SSID label's current text color to the signal bars,
         * the column divider, the pager pages and the page indicator.
         */
        private fun syncColors() {
            val color = colorSource.currentTextColor
            // Comparing with the last applied color keeps repeated renders from re-tinting views
            // and rebinding pages.
            if (color == syncedColor) return
            syncedColor = color
            listOf(R.id.wifi_bars, R.id.cell_bars).forEach {
                itemView.findViewById<SignalBarsView>(it).monoColor = color
            }
            itemView.findViewById<View>(R.id.column_divider).setBackgroundColor(color)
            // Rebind the pages only when their color actually changed.
            if (pagerAdapter.selectedServerColor != color) {
                pagerAdapter.selectedServerColor = color
                pagerAdapter.notifyItemRangeChanged(0, 2)
            }
            // Redraws the dots for the page now shown, since their colors come from the newly
            // synced color.
            updateIndicator(pager.currentItem)
        }

        /** Draws the indicator as a faint pill: the selected dot in the full
         *  color, the other dots faded. */
        private fun updateIndicator(selected: Int) {
            // Before the first sync, the label's current color is used directly.
            val color = syncedColor ?: colorSource.currentTextColor
            pageIndicator.background = GradientDrawable().apply {
                // A radius this large rounds both ends fully, giving a pill at any realistic
                // indicator height.
                cornerRadius = 999f
                // The pill background uses alpha 36 of 255, so it stays far fainter than the dots.
                setColor(ColorUtils.setAlphaComponent(color, 36))
            }
            indicators.forEachIndexed { i, dot ->
                dot.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Unselected dots use alpha 90 of 255; the selected dot keeps the color's own
                    // alpha.
                    setColor(if (i == selected) color else ColorUtils.setAlphaComponent(color, 90))
                }
            }
        }

        class PageAdapter : RecyclerView.Adapter<PageAdapter.Page>() {
            /**
             * Replaced as a whole list on each render, with Wi-Fi at index 0 and cellular at index
             * 1.
             */
            var servers: List<Panel> = emptyList()
            /** Set by the holder on color sync — bound pages' bars pick it up. */
            var selectedServerColor: Int? = null

            class Page(view: View) : RecyclerView.ViewHolder(view)

            /**
             * The count is zero until the first render sets the list, so the pager starts empty.
             */
            override fun getItemCount() = servers.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_network_detail_server, parent, false)
                return Page(view)
            }

            override fun onBindViewHolder(holder: Page, position: Int) {
                val s = servers[position]
                holder.itemView.findViewById<TextView>(R.id.server_type).text =
                    if (position == 0) "Wi-Fi" else "Mobile"
                holder.itemView.findViewById<TextView>(R.id.server_label).text = s.name
                holder.itemView.findViewById<TextView>(R.id.server_detail).text = s.detail
                holder.itemView.findViewById<TextView>(R.id.server_dbm)
                    .text = s.dbm?.toString() ?: "--"
                holder.itemView.findViewById<SignalBarsView>(R.id.server_bars).apply {
                    // Applies the tint only after a sync has set it; before that the bars keep
                    // their own color.
                    selectedServerColor?.let { monoColor = it }
                    level = s.level
                }
                holder.itemView.findViewById<TextView>(R.id.server_extra).text = s.extra
            }
        }

        companion object {
            const val PREFS = "network_detail_card_prefs"
            /**
             * Only ids containing '#' get their own "variant@<id>" key. Other ids share the plain
             * "variant" key, so "net#2" maps to "variant@net#2" and "net" to "variant".
             */
            fun variantKey(id: String) = if ('#' in id) "variant@$id" else "variant"
            /**
             * Mirrors variantKey for the page, and also maps a null id to the shared "page" key.
             */
            fun pageKey(id: String?) = if (id == null || '#' !in id) "page" else "page@$id"
        }
    }

    /**
     * Writes the variant where bind will read it, so a size preset before binding decides the
     * layout shown.
     */
    override fun presetSize(variant: Int, context: Context, id: String) {
        context.getSharedPreferences(NetworkDetailViewHolder.PREFS, Context.MODE_PRIVATE)
            .edit().putInt(NetworkDetailViewHolder.variantKey(id), variant).apply()
    }

    /**
     * A card with nothing stored reads 0 and so maps to full width. The passed presetSize plays no
     * part in the result.
     */
    override fun savedCardSize(context: Context, id: String, presetSize: DashboardCard.CardSize): DashboardCard.CardSize? =
        cardSizeFor(
            context.getSharedPreferences(NetworkDetailViewHolder.PREFS, Context.MODE_PRIVATE)
                .getInt(NetworkDetailViewHolder.variantKey(id), 0),
            presetSize
        )

    /**
     * Variant 0 is full width and variant 1 is half width, matching the name and size mappings
     * below.
     */
    override fun sizeVariantCount(): Int = 2
    override fun sizeVariantName(context: Context, variant: Int): String? =
        context.getString(
            if (variant == 1) R.string.network_detail_size_half else R.string.network_detail_size_full
        )
    /**
     * Only variant 1 maps to half width, and every other value maps to full width, in line with
     * applyLayout.
     */
    override fun cardSizeFor(variant: Int, presetSize: DashboardCard.CardSize): DashboardCard.CardSize? =
        if (variant == 1) DashboardCard.CardSize.HALF_WIDTH else DashboardCard.CardSize.FULL_WIDTH

}
