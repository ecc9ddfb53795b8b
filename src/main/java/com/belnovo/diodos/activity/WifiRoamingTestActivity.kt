/*
 * Drives the Wi-Fi roaming test screen: a one-second main-thread ticker calls tick, which reads a
 * Wi-Fi snapshot off the main thread and then redraws the header, chart, metrics, event list and
 * candidate list. The button starts or stops the monitor, which owns the samples, probes, events
 * and start time; this code only reads them. Colors are shared by BSSID through colorOf, so a
 * chart trace, its roam event dot and its candidate row match. The event list is rebuilt only when
 * its fingerprint changes, and the candidate list at most every ten seconds.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.network.WifiChannels
import com.belnovo.diodos.util.network.WifiRoamingMonitor
import com.belnovo.diodos.view.SignalBarsView
import com.belnovo.diodos.view.WifiChannelChartView
import com.belnovo.diodos.view.WifiRoamingChartView
import com.google.android.material.button.MaterialButton

import io.github.rosemoe.sora.lang.styling.SpanMerged

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wi-Fi 漫游测试：连续采样连接状态与 RSSI、探测连通性，自动识别切换 / 掉线-重连事件，
 * 并列出同 SSID 的候选接入点及其 802.11k/v/r 支持。监测逻辑见 [WifiRoamingMonitor]。
 */
class WifiRoamingTestActivity : NetworkToolActivity() {

    internal lateinit var monitor: WifiRoamingMonitor

    private lateinit var ssidText: TextView
    internal lateinit var statusText: TextView
    private lateinit var rssiText: TextView
    private lateinit var bars: SignalBarsView
    private lateinit var detailText: TextView
    private lateinit var chart: WifiRoamingChartView
    internal lateinit var actionButton: MaterialButton
    private lateinit var eventRows: LinearLayout
    private lateinit var eventEmpty: TextView
    private lateinit var candidateRows: LinearLayout
    private lateinit var candidateEmpty: TextView
    private lateinit var metricCount: TextView
    private lateinit var metricGap: TextView
    private lateinit var metricLoss: TextView
    private lateinit var metricRtt: TextView

    // 按 BSSID 分配一次配色，图表点 / 事件点 / 候选项对齐
    private val bssidColors = HashMap<String, Int>()
    /**
     * A null BSSID gets a fixed color and is never stored; each new BSSID takes the next palette
     * slot in order of first sight, so the third distinct BSSID gets PALETTE[2] and the thirteenth
     * wraps back to PALETTE[0].
     */
    private fun colorOf(bssid: String?): Int =
        if (bssid == null) 0xFF94A3B8.toInt()
        else bssidColors.getOrPut(bssid) { WifiChannelChartView.PALETTE[bssidColors.size % 12] }

    // 未运行且监测尚无数据时的连接轨迹，让图表空闲时也能画
    internal val idleSamples = ArrayList<WifiRoamingMonitor.Sample>()

    /**
     * Time of the last candidate rebuild; zero means the next tick must rebuild.
     */
    private var lastCandidateRefresh = 0L
    /**
     * Starts at -1 so the first tick always builds the event list, even with no events, whose
     * fingerprint is 0.
     */
    internal var renderedEvents = -1

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after every run, so it ticks once a second until its callbacks are
     * removed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun getLayoutRes() = R.layout.activity_wifi_roaming_test

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The monitor must exist before the click listener or any tick reads it.
        monitor = WifiRoamingMonitor(this)

        ssidText = findViewById(R.id.roam_ssid)
        statusText = findViewById(R.id.roam_status)
        rssiText = findViewById(R.id.roam_rssi)
        bars = findViewById(R.id.roam_bars)
        detailText = findViewById(R.id.roam_ap_detail)
        chart = findViewById(R.id.roam_chart)
        actionButton = findViewById(R.id.roam_action)
        eventRows = findViewById(R.id.roam_event_rows)
        eventEmpty = findViewById(R.id.roam_event_empty)
        candidateRows = findViewById(R.id.roam_candidate_rows)
        candidateEmpty = findViewById(R.id.roam_candidate_empty)
        metricCount = findViewById(R.id.roam_metric_count)
        metricGap = findViewById(R.id.roam_metric_gap)
        metricLoss = findViewById(R.id.roam_metric_loss)
        metricRtt = findViewById(R.id.roam_metric_rtt)

        // 按当前主题色给按钮着色
        runCatching {
            try {
                ThemeManager.getCurrentIsDarkMode(this@WifiRoamingTestActivity)
            } catch (e: Exception) {
            }
            // The whole block runs inside runCatching, so any failure leaves the button's default
            // tint; a CUSTOM theme uses its stored light color and falls back to the enum's own
            // lightColor.
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedId = prefs.getString("theme_color_id", null)
            val themeColor = savedId?.let { id -> ThemeColorManager.ThemeColor.values().firstOrNull { it.id == id } }
                ?: ThemeColorManager.ThemeColor.BLUE
            actionButton.backgroundTintList = ColorStateList.valueOf(
                if (themeColor == ThemeColorManager.ThemeColor.CUSTOM)
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                else themeColor.lightColor
            )
        }
        // Starting waits on ensureLocationAccess, while stopping needs no check; tick runs right
        // away so the status text and button state change without waiting up to a second.
        actionButton.setOnClickListener {
            if (monitor.running.get()) monitor.stop() else ensureLocationAccess { monitor.start() }
            tick()
        }
    }

    override fun onResume() { super.onResume(); handler.removeCallbacks(ticker); handler.post(ticker) }
    /**
     * While a test is running the ticker keeps going in the background so the display stays
     * current; it stops only when idle.
     */
    override fun onPause() { super.onPause(); if (!monitor.running.get()) handler.removeCallbacks(ticker) }
    /**
     * Stopping the monitor here ends sampling when the screen goes away, whether or not it was
     * paused mid-run.
     */
    override fun onDestroy() { handler.removeCallbacks(ticker); monitor.stop(); super.onDestroy() }

    /**
     * Zeroing the timestamp makes the next tick's ten-second check pass, so candidates and the
     * location hint refresh at once after a permission change.
     */
    override fun onPermissionsChanged() { lastCandidateRefresh = 0L; tick() }

    internal fun tick() {
        lifecycleScope.launch {
            // The snapshot is read on the IO dispatcher, and the rest of the coroutine resumes on
            // lifecycleScope's main dispatcher to touch views.
            val snap = withContext(Dispatchers.IO) { WifiChannels.read(this@WifiRoamingTestActivity) }
            // The activity may have finished while the read was in progress, so no view is touched
            // after that.
            if (isFinishing || isDestroyed) return@launch

            ssidText.text = when {
                !snap.enabled -> getString(R.string.network_info_wifi_off)
                !snap.connected -> getString(R.string.network_info_not_connected)
                snap.ssid != null -> snap.ssid
                // SSID 不可得时按定位权限给出提示
                locationReady() -> getString(R.string.network_info_hidden_ssid)
                else -> getString(R.string.network_info_connected)
            }
            statusText.text = if (monitor.running.get()) {
                // Elapsed seconds become minutes and seconds with no hour field: 125 s shows as
                // 02:05 and 3700 s as 61:40.
                val elapsed = (System.currentTimeMillis() - monitor.startedAt) / 1000
                val duration = String.format(Locale.ROOT, "%02d:%02d", elapsed / 60, elapsed % 60)
                getString(R.string.wifi_roaming_running, duration, monitor.probeMethod)
            } else {
                getString(R.string.wifi_roaming_idle)
            }

            rssiText.text = snap.rssi?.toString() ?: "--"
            bars.level = snap.signalLevel
            detailText.text = if (snap.connected) {
                // Lines are BSSID, then band, channel and speed joined by " · ", then gateway; the
                // middle line is dropped when all three parts are missing, because its empty join
                // becomes null.
                listOfNotNull(
                    "BSSID  " + (snap.bssid ?: getString(R.string.network_info_needs_location)),
                    listOfNotNull(
                        snap.band.takeIf { it != 0 }?.let(SpanMerged::getLabel),
                        snap.channel?.let { getString(R.string.network_info_channel_short, it) },
                        snap.linkSpeed?.let { "$it Mbps" }
                    ).joinToString("  ·  ").takeIf { it.isNotEmpty() },
                    snap.gateway?.let { getString(R.string.wifi_roaming_gateway, it) }
                ).joinToString("\n")
            } else getString(R.string.network_info_not_connected)
            // The text takes the BSSID's chart color only while a test runs; otherwise it uses the
            // plain subtitle color.
            detailText.setTextColor(
                colorOf(snap.bssid).takeIf { snap.bssid != null && monitor.running.get() }
                    ?: ContextCompat.getColor(this@WifiRoamingTestActivity, R.color.settings_item_subtitle)
            )

            val now = System.currentTimeMillis()
            // When no test is running and the monitor has no samples, the chart draws a local idle
            // trace instead; once the monitor holds samples, that trace stops growing but is not
            // cleared.
            val allSamples = if (!monitor.running.get() && monitor.samples.isEmpty()) {
                idleSamples.apply {
                    add(WifiRoamingMonitor.Sample(now, snap.bssid, snap.ssid, snap.rssi, snap.frequency, snap.linkSpeed))
                    // Keeps two minutes plus a two-second margin: at now = 200000 ms, samples
                    // older than 78000 ms are dropped.
                    removeAll { it.time < now - 120_000L - 2000 }
                }
            } else monitor.samples.toList()
            // After a run stops, the chart is anchored to the last sample's time, so the recorded
            // trace stays in view instead of scrolling off as the clock advances.
            val refNow = if (monitor.running.get() || monitor.samples.isEmpty()) now else monitor.samples.last().time
            chart.points = allSamples.map { WifiRoamingChartView.Point(it.time, it.rssi, colorOf(it.bssid)) }
            chart.probes = monitor.probes.map { WifiRoamingChartView.Probe(it.time, it.ok) }
            chart.events = monitor.events.map { it.time }
            chart.now = refNow
            chart.invalidate()
            // 统计只要运行过就显示，停止后不清零
            if (monitor.startedAt != 0L) {
                // The probes are copied once, so the loss and RTT figures are computed from the
                // same list.
                val probeSnap = monitor.probes.toList()
                val rtts = probeSnap.mapNotNull { it.rttMs }
                // kind：1 切换，2 掉线，3 重连
                metricCount.text = monitor.events.count { it.kind == 1 }.toString()
                val drops = monitor.events.count { it.kind == 2 }
                // Shows the worst interruption across all events, or "--" when none has a measured
                // gap yet.
                metricGap.text = monitor.events.mapNotNull { it.interruptionMs }.maxOrNull()?.let(::formatGap) ?: "--"
                val lost = probeSnap.count { !it.ok }
                // Example: 3 failed probes out of 40 gives "7.5%"; with no probes it shows "--"
                // rather than dividing by zero.
                metricLoss.text = if (probeSnap.isEmpty()) "--"
                else String.format(Locale.ROOT, "%.1f%%", lost * 100.0 / probeSnap.size)
                // The mean RTT counts only probes that reported one, so failed probes do not drag
                // it toward zero.
                metricRtt.text = rtts.takeIf { it.isNotEmpty() }
                    ?.let { String.format(Locale.ROOT, "%.0f ms", it.sum() / it.size) } ?: "--"
            }

            // Reversed so the newest event is listed first.
            val events = monitor.events.toList().reversed()
            // The fingerprint changes when an event is added or a pending interruption gets its
            // value: 3 events with 2 measured gives 3 × 31 + 2 = 95, and a third measured gap
            // makes it 96.
            val eventsState = events.size * 31 + events.count { it.interruptionMs != null }
            // Rows are rebuilt only when the fingerprint changes, so an unchanged list is not
            // re-inflated every second.
            eventEmpty.setText(if (monitor.running.get()) R.string.wifi_roaming_waiting else R.string.wifi_roaming_no_events)
            if (eventsState != renderedEvents) {
                renderedEvents = eventsState
                eventRows.removeAllViews()
                eventEmpty.isVisible = events.isEmpty()
                val inflater = LayoutInflater.from(this@WifiRoamingTestActivity)
                val timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM)
                events.forEachIndexed { i, ev ->
                    val row = inflater.inflate(R.layout.item_wifi_scan_network, eventRows, false)
                    row.findViewById<View>(R.id.scan_color).background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(when (ev.kind) {
                            // A roam dot uses the target BSSID's color, so it matches that BSSID's
                            // trace on the chart.
                            1 -> colorOf(ev.toBssid)
                            2 -> 0xFFEF4444.toInt()
                            else -> 0xFF22C55E.toInt()
                        })
                    }
                    row.findViewById<TextView>(R.id.scan_title).text = when (ev.kind) {
                        // Shows only the last eight characters of each BSSID: aa:bb:cc:dd:ee:ff
                        // becomes DD:EE:FF.
                        1 ->
                            "${ev.fromBssid?.takeLast(8)?.uppercase(Locale.ROOT) ?: "--"} → ${ev.toBssid?.takeLast(8)?.uppercase(Locale.ROOT) ?: "--"}"
                        2 -> getString(R.string.wifi_roaming_event_disconnected)
                        else -> getString(R.string.wifi_roaming_event_reconnected, ev.toBssid?.takeLast(8)?.uppercase(Locale.ROOT) ?: "--")
                    }
                    // Both frequencies become channel numbers, with "--" when a frequency is
                    // missing or has no channel.
                    val (fromCh, toCh) = listOf(ev.fromFrequency, ev.toFrequency).map { freq ->
                        freq?.let { WifiChannels.channelOf(it)?.toString() } ?: "--"
                    }
                    row.findViewById<TextView>(R.id.scan_subtitle).text = listOfNotNull(
                        timeFormat.format(Date(ev.time)),
                        if (ev.kind == 1) getString(R.string.wifi_roaming_event_channel, fromCh, toCh) else null,
                        (if (ev.fromRssi != null || ev.toRssi != null) "${ev.fromRssi ?: "--"} → ${ev.toRssi ?: "--"} dBm" else null),
                        ev.lostProbes.takeIf { it > 0 }?.let { getString(R.string.wifi_roaming_event_lost, it) }
                    ).joinToString(" · ")
                    row.findViewById<TextView>(R.id.scan_rssi).apply {
                        // "…" marks an event whose interruption has not been measured yet;
                        // formatGap takes a Long, hence the conversion.
                        text = ev.interruptionMs?.toLong()?.let(::formatGap) ?: "…"
                        // Gaps under 300 ms, under 1000 ms and from 1000 ms up each get their own
                        // color, and a pending gap uses the subtitle color.
                        val gap = ev.interruptionMs
                        setTextColor(when {
                            gap == null -> ContextCompat.getColor(this@WifiRoamingTestActivity, R.color.settings_item_subtitle)
                            gap < 300 -> 0xFF16A34A.toInt()
                            gap < 1000 -> 0xFFD97706.toInt()
                            else -> 0xFFDC2626.toInt()
                        })
                    }
                    row.findViewById<View>(R.id.scan_bars).isGone = true
                    row.findViewById<View>(R.id.scan_divider).isVisible = i != events.lastIndex
                    eventRows.addView(row)
                }
            }

            val nowMs = System.currentTimeMillis()
            // Scanning and inflating candidate rows is limited to once every ten seconds, whatever
            // the tick rate.
            if (nowMs - lastCandidateRefresh > 10_000L) {
                lastCandidateRefresh = nowMs
                val ssid = snap.ssid
                // Scan results are used only with location access and a known SSID; they are kept
                // for the same SSID and sorted strongest first, with ties ordered by BSSID.
                val candidates = if (locationReady() && ssid != null)
                    WifiChannels.scanResults(this@WifiRoamingTestActivity)
                        .filter { it.SSID == ssid }
                        .sortedWith(compareByDescending<ScanResult> { it.level }.thenBy { it.BSSID })
                else emptyList()
                candidateRows.removeAllViews()
                candidateEmpty.isVisible = candidates.isEmpty()
                // The empty-list text tells a missing location permission apart from there being
                // no other access points.
                candidateEmpty.setText(if (locationReady()) R.string.wifi_roaming_no_candidates else R.string.network_info_needs_location)
                val inflater = LayoutInflater.from(this@WifiRoamingTestActivity)
                // Candidates whose BSSID is null, blank or one of the two fixed addresses are
                // skipped with no row; the divider check still uses the full list's last index.
                candidates.forEachIndexed { i, candidate ->
                    val bssid = candidate.BSSID?.lowercase(Locale.ROOT)
                        ?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00" }
                        ?: return@forEachIndexed
                    val row = inflater.inflate(R.layout.item_wifi_scan_network, candidateRows, false)
                    row.findViewById<View>(R.id.scan_color).background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(colorOf(bssid))
                    }
                    // A key-management token containing "FT/", as in "[WPA2-FT/PSK-CCMP]", counts
                    // as 802.11r support.
                    val hasFt = candidate.capabilities.uppercase(Locale.ROOT).contains("FT/")
                    var hasK = false
                    var hasV = false
                    // Information elements can only be read on API 30 and up; on older releases k
                    // and v stay false, and runCatching discards any failure while parsing them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        runCatching {
                            candidate.informationElements.forEach { ie ->
                                when (ie.id) {
                                    70 -> hasK = true  // RM Enabled Capabilities
                                    127 -> {           // byte2 bit3 Extended Capabilities = BSS Transition（802.11v）
                                        val buf = ie.getBytes()
                                        if (buf.remaining() >= 3) {
                                            // The absolute get reads the third byte without moving
                                            // the buffer's position; the remaining() check keeps
                                            // it in bounds, and the mask binds before the
                                            // comparison.
                                            hasV = buf.get(buf.position() + 2).toInt() and 0x08 != 0
                                        }
                                    }
                                }
                            }
                        }
                    }
                    row.findViewById<TextView>(R.id.scan_title).text = buildString {
                        append(bssid.uppercase(Locale.ROOT))
                        if (bssid == snap.bssid) append(" · ").append(getString(R.string.wifi_channel_connected_tag))
                    }
                    // Frequency maps to a band code for Span::getLabel: 5180 MHz falls in
                    // 4900..5899 and gives 2, while values outside every range give 0 and no
                    // label.
                    row.findViewById<TextView>(R.id.scan_subtitle).text = listOfNotNull(
                        when (candidate.frequency) {
                            in 2400..2500 -> 1
                            in 4900..5899 -> 2
                            in 5925..7125 -> 3
                            else -> 0
                        }.takeIf { it != 0 }?.let(SpanMerged::getLabel),
                        candidate.frequency.let(WifiChannels::channelOf)?.let { getString(R.string.network_info_channel_short, it) },
                        if (hasK || hasV || hasFt) "802.11${listOfNotNull("k".takeIf { hasK }, "v".takeIf { hasV }, "r".takeIf { hasFt }).joinToString("/")}"
                        else getString(R.string.wifi_roaming_no_assist)
                    ).joinToString(" · ")
                    row.findViewById<TextView>(R.id.scan_rssi).text = "${candidate.level} dBm"
                    // RSSI maps to bars with lower bounds of -55, -67, -75 and -85 dBm: -60 gives
                    // 3 bars and -90 gives 0.
                    row.findViewById<SignalBarsView>(R.id.scan_bars).level = when {
                        candidate.level >= -55 -> 4
                        candidate.level >= -67 -> 3
                        candidate.level >= -75 -> 2
                        candidate.level >= -85 -> 1
                        else -> 0
                    }
                    row.findViewById<View>(R.id.scan_divider).isVisible = i != candidates.lastIndex
                    candidateRows.addView(row)
                }
            }
        }
    }

    companion object {
        /**
         * Gaps under a second stay in whole milliseconds, such as "999 ms", and longer ones become
         * seconds with one decimal, such as 1500 giving "1.5 s".
         */
        private fun formatGap(ms: Long): String =
            if (ms >= 1000) String.format(Locale.ROOT, "%.1f s", ms / 1000.0)
            else "$ms ms"
    }
}
