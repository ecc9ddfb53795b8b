/*
 * Lists nearby Wi-Fi access points for one band at a time, draws them on a channel chart, and
 * suggests the least crowded channel. A repeating main-thread runnable asks WifiManager for scans,
 * and the scan-results broadcast or an 8-second fallback turns the cached results into Ap records
 * in loadResults. Every redraw goes through render, which rebuilds the status line, the chart and
 * rows, and the advice rows from the shared aps list filtered by the selected band. The band, the
 * selected BSSID, the sticky per-BSSID colours and the last-scan time are shared state changed by
 * toggles, taps and scan callbacks.
 */
package com.belnovo.diodos.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.network.WifiChannels
import com.belnovo.diodos.view.SignalBarsView
import com.belnovo.diodos.view.WifiChannelChartView
import com.google.android.material.button.MaterialButtonToggleGroup

import java.text.DateFormat
import java.util.Date

/**
 * Nearby Wi-Fi channel scan built from BSSID scan results. It separates
 * networks by band, draws channel occupancy, rates congestion from visible
 * RSSI/channel overlap, and reports when location access or Android's scan
 * throttling blocks fresh results.
 */
class WifiChannelScanActivity : NetworkToolActivity() {

    /**
     * One parsed scan result; center is the middle of the whole occupied block, which for bonded
     * channels can differ from the primary frequency, and channel stays null when WifiChannels
     * cannot map the frequency.
     */
    internal data class Ap(
        val bssid: String,
        val ssid: String?,
        val frequency: Int,
        val center: Int,
        val width: Int,
        val rssi: Int,
        val security: String,
        val band: WifiChannelChartView.Band,
        val channel: Int?,
    )

    private lateinit var chart: WifiChannelChartView
    private lateinit var countText: TextView
    private lateinit var statusText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var refresh: View
    private lateinit var networkRows: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var adviceRows: LinearLayout

    /**
     * Band being shown; seeded from the current connection in onCreate and changed only by the
     * toggle group.
     */
    private var band = WifiChannelChartView.Band.GHZ_2_4
    private var aps = emptyList<Ap>()
    /**
     * BSSID to palette colour, kept for the activity's lifetime so a network keeps its colour
     * across rescans and band switches.
     */
    private val colors = hashMapOf<String, Int>()
    /**
     * BSSID highlighted in both the chart and the list, or null when nothing is selected; a second
     * tap on the same network clears it.
     */
    internal var selected: String? = null
    /**
     * Wall-clock millis of the newest known results; 0 means unknown, which lets loadResults seed
     * it once from cached result timestamps.
     */
    private var lastScanAt = 0L
    /**
     * True when the last scan request was refused or the broadcast reported no fresh results;
     * renderStatus then shows the throttled message ahead of the last-scan time.
     */
    private var throttled = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs once immediately when posted from onResume, then re-posts itself every 10 s until
     * onPause removes it.
     */
    private val autoScan = object : Runnable {
        override fun run() {
            requestScan()
            handler.postDelayed(this, 10_000L)
        }
    }

    /**
     * Hides the spinner whatever the outcome, because a broadcast also ends the wait that
     * requestScan started.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            progress.visibility = View.GONE
            refresh.visibility = View.VISIBLE
            // A false extra means no fresh results came back, so only the cached list is shown and
            // lastScanAt is left unchanged.
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                lastScanAt = System.currentTimeMillis()
                throttled = false
                loadResults()
            } else {
                throttled = true
                loadResults()
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_wifi_channel_scan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        chart = findViewById(R.id.channel_chart)
        countText = findViewById(R.id.scan_count)
        statusText = findViewById(R.id.scan_status)
        progress = findViewById(R.id.scan_progress)
        refresh = findViewById(R.id.scan_refresh)
        networkRows = findViewById(R.id.network_rows)
        emptyText = findViewById(R.id.network_empty)
        adviceRows = findViewById(R.id.advice_rows)

        // Opens on the band of the current connection, falling back to 2.4 GHz when it is unknown.
        band = when (WifiChannels.read(this).band) {
            2 -> WifiChannelChartView.Band.GHZ_5
            3 -> WifiChannelChartView.Band.GHZ_6
            else -> WifiChannelChartView.Band.GHZ_2_4
        }

        val bands = findViewById<MaterialButtonToggleGroup>(R.id.band_toggle)
        // is6GHzBandSupported exists only from API 30; runCatching turns any failure into false,
        // so the 6 GHz button stays hidden.
        val supports6Ghz = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && runCatching {
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .is6GHzBandSupported()
        }.getOrDefault(false)
        if (supports6Ghz) {
            findViewById<View>(R.id.band_6).visibility = View.VISIBLE
        } else if (band == WifiChannelChartView.Band.GHZ_6) {
            // 6 GHz isn't offered on this device, so show 5 GHz instead.
            band = WifiChannelChartView.Band.GHZ_5
        }
        // Checking the button before the listener is attached means this initial selection does
        // not trigger a render.
        bands.check(when (band) {
            WifiChannelChartView.Band.GHZ_5 -> R.id.band_5
            WifiChannelChartView.Band.GHZ_6 -> R.id.band_6
            else -> R.id.band_24
        })
        // The toggle group also fires for the button being unchecked; only the newly checked one
        // is acted on. The selection is cleared because the chosen BSSID may not be in the new
        // band.
        bands.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            band = when (id) {
                R.id.band_5 -> WifiChannelChartView.Band.GHZ_5
                R.id.band_6 -> WifiChannelChartView.Band.GHZ_6
                else -> WifiChannelChartView.Band.GHZ_2_4
            }
            selected = null
            render()
        }

        refresh.setOnClickListener { requestScan() }
        // The chart reports a tapped network's key (its BSSID), and tapping the selected one again
        // clears the selection.
        chart.onNetworkTapped = { selected = if (selected == it) null else it; render() }
    }

    override fun onResume() {
        super.onResume()
        // The receiver lives only between onResume and onPause; cached results are loaded at once
        // so the screen isn't empty while the first scan runs.
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        loadResults()
        handler.post(autoScan)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(autoScan)
        // unregisterReceiver throws if the receiver isn't registered, and runCatching swallows
        // that.
        runCatching { unregisterReceiver(receiver) }
    }

    override fun onPermissionsChanged() {
        // Starts a scan and reloads so the list and status follow the new permission state
        // straight away.
        requestScan()
        loadResults()
    }

    private fun loadResults() {
        // Without location access the results are treated as empty, which leaves aps empty and
        // makes the list show the location message.
        val raw = if (locationReady()) WifiChannels.scanResults(this) else emptyList()
        // ScanResult.timestamp is microseconds since boot, so /1000 gives ms; the age (clamped at
        // 0) is subtracted from the wall clock. For example, a result seen 4000 ms ago gives now
        // minus 4000.
        if (lastScanAt == 0L && raw.isNotEmpty()) {
            lastScanAt = raw.maxOfOrNull {
                System.currentTimeMillis() -
                    ((SystemClock.elapsedRealtime() - it.timestamp / 1000L).coerceAtLeast(0L))
            } ?: 0L
        }
        // Results whose BSSID is blank or one of the two fixed all-same addresses are dropped, as
        // are frequencies outside the three band ranges; BSSIDs are lowercased so they match the
        // connection snapshot.
        aps = raw.mapNotNull { r ->
            val bssid = r.BSSID?.lowercase()?.takeIf {
                it.isNotBlank() && it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00"
            } ?: return@mapNotNull null
            val apBand = when (r.frequency) {
                in 2400..2500 -> WifiChannelChartView.Band.GHZ_2_4
                in 4900..5899 -> WifiChannelChartView.Band.GHZ_5
                in 5925..7125 -> WifiChannelChartView.Band.GHZ_6
                else -> return@mapNotNull null
            }
            val width = WifiChannels.widthMhz(r)
            // For wider channels the chart is centred on centerFreq0 (API 23+), e.g. an 80 MHz AP
            // on primary 5180 with centerFreq0 5210 is drawn around 5210.
            val center = if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                width > 20 &&
                r.centerFreq0 > 0
            ) r.centerFreq0 else r.frequency
            // In the security mapping the order of checks matters: WPA3/SAE with PSK is reported
            // as the mixed mode, EAP comes before RSN so enterprise networks aren't shown as WPA2,
            // and WPA2 comes before WPA because every WPA2 string also contains WPA.
            Ap(
                bssid = bssid,
                ssid = r.SSID?.takeIf { value -> value.isNotBlank() },
                frequency = r.frequency,
                center = center,
                width = width,
                rssi = r.level,
                security = r.capabilities.orEmpty().uppercase().let { caps ->
                    when {
                        "WPA3" in caps || caps.contains("SAE") -> if ("PSK" in caps) "WPA2/WPA3" else "WPA3"
                        "OWE" in caps -> "OWE"
                        "EAP" in caps -> "WPA-Enterprise"
                        "WPA2" in caps || "RSN" in caps -> "WPA2"
                        "WPA" in caps -> "WPA"
                        "WEP" in caps -> "WEP"
                        else -> "Open"
                    }
                },
                band = apBand,
                channel = WifiChannels.channelOf(r.frequency),
            )
        }
        render()
    }

    /**
     * Status, list and advice are all rebuilt from aps together, so any state change needs only
     * this one call.
     */
    private fun render() {
        renderStatus()
        renderList()
        renderAdvice()
    }

    /**
     * Strongest first; the BSSID tiebreak keeps row order stable between scans when levels are
     * equal.
     */
    private fun bandAps() = aps
        .filter { it.band == band }
        .sortedWith(compareByDescending<Ap> { it.rssi }.thenBy { it.bssid })

    /**
     * A colour is taken only on first sight of a BSSID, cycling through 12 palette slots by the
     * map's size.
     */
    private fun colorOf(ap: Ap): Int =
        colors.getOrPut(ap.bssid) { WifiChannelChartView.PALETTE[colors.size % 12] }

    private fun overlaps(ap: Ap, center: Int): Boolean {
        // Overlap when the centres are closer than half of the AP width plus
        // 20 MHz, with an extra 2 MHz on 2.4 GHz.
        val halo = if (band == WifiChannelChartView.Band.GHZ_2_4) 2 else 0
        // On 2.4 GHz with a 20 MHz AP the span is (20+2+20)/2 = 21, so channels 1 and 6 (centres
        // 2412 and 2437, 25 apart) don't overlap, but channels 1 and 3 (10 apart) do.
        val span = (ap.width + halo + 20) / 2
        return kotlin.math.abs(ap.center - center) < span
    }

    /**
     * The ignored BSSID keeps the connected AP from counting against its own channel. Only APs in
     * the shown band are summed.
     */
    private fun interference(center: Int, ignored: String?): Double {
        // Sum received power on a linear scale (relative to -100 dBm) so strong
        // interferers weigh more than an average of dBm values would suggest.
        return bandAps()
            .filter { it.bssid != ignored && overlaps(it, center) }
            .sumOf { Math.pow(10.0, (it.rssi + 100) / 10.0) }
    }

    /**
     * With power = 10^((rssi+100)/10), one AP at -90 dBm gives 10, at -70 gives 1000 and at -50
     * gives 100000, so each step up is a jump of 20 dB in total received power.
     */
    private fun congestionLabel(power: Double): String = getString(
        when {
            power < 10.0 -> R.string.wifi_channel_congestion_idle
            power < 1000.0 -> R.string.wifi_channel_congestion_low
            power < 100000.0 -> R.string.wifi_channel_congestion_medium
            else -> R.string.wifi_channel_congestion_high
        },
    )

    /**
     * Rows are collected first and inflated afterwards, so the last row can be found to hide its
     * divider.
     */
    private fun renderAdvice() {
        data class Row(val label: String, val value: String)
        val rows = mutableListOf<Row>()
        val snapshot = WifiChannels.read(this)
        val current = bandAps()
        val connectedBssid = snapshot.bssid

        if (current.isEmpty()) {
            rows += Row(getString(R.string.wifi_channel_best), "--")
        } else {
            val candidates = when (band) {
                // Only these candidate channels are scored; any other band yields no candidates
                // and so no best-channel row.
                WifiChannelChartView.Band.GHZ_2_4 -> intArrayOf(1, 6, 11).asList()
                WifiChannelChartView.Band.GHZ_5 -> intArrayOf(36, 40, 44, 48, 149, 153, 157, 161, 165).asList()
                WifiChannelChartView.Band.GHZ_6 -> intArrayOf(5, 21, 37, 53, 69, 85).asList()
                else -> emptyList()
            }
            // Channel numbers become centre MHz, e.g. 6 -> 2437, 36 -> 5180, 6 GHz channel 5 ->
            // 5975. minByOrNull keeps the earliest candidate on ties, so a band with no
            // overlapping APs suggests 1 or 36.
            val best = candidates.mapNotNull { channel ->
                val center = when (band) {
                    WifiChannelChartView.Band.GHZ_2_4 -> 2407 + channel * 5
                    WifiChannelChartView.Band.GHZ_5 -> 5000 + channel * 5
                    WifiChannelChartView.Band.GHZ_6 -> 5950 + channel * 5
                    else -> return@mapNotNull null
                }
                channel to interference(center, connectedBssid)
            }.minByOrNull { it.second }
            if (best != null) {
                rows += Row(
                    getString(R.string.wifi_channel_best),
                    getString(R.string.wifi_channel_best_value, best.first, congestionLabel(best.second)),
                )
            }
            // Busiest counts APs per channel number, not per signal strength; APs with an unknown
            // channel group under null and are shown as channel 0.
            rows += Row(
                getString(R.string.wifi_channel_busiest),
                current.groupBy { it.channel }
                    .maxByOrNull { it.value.size }
                    ?.let { (channel, group) ->
                        getString(R.string.wifi_channel_busiest_value, channel ?: 0, group.size)
                    } ?: "--",
            )
        }

        val currentChannel = snapshot.channel
        // The connected row appears only when the connection is in the shown band and both its
        // channel and frequency are known; its own BSSID is left out of the overlap count.
        // The snapshot's band codes 1 to 3 follow the order of the chart's bands.
        if (snapshot.band == band.ordinal + 1 && currentChannel != null) {
            val center = snapshot.frequency
            if (center != null) {
                val overlap = current.count { it.bssid != connectedBssid && overlaps(it, center) }
                val level = interference(center, connectedBssid)
                rows += Row(
                    getString(R.string.wifi_channel_current),
                    getString(R.string.wifi_channel_current_value, currentChannel, overlap, congestionLabel(level)),
                )
            }
        }
        // The DFS note is fixed text, added for every 5 GHz view whatever the results.
        if (band == WifiChannelChartView.Band.GHZ_5) {
            rows += Row(
                getString(R.string.wifi_channel_dfs),
                getString(R.string.wifi_channel_dfs_value),
            )
        }

        adviceRows.removeAllViews()
        val inflater = LayoutInflater.from(this)
        rows.forEachIndexed { index, row ->
            inflater.inflate(R.layout.item_network_info_row, adviceRows, false).apply {
                findViewById<TextView>(R.id.network_row_label).text = row.label
                findViewById<TextView>(R.id.network_row_value).text = row.value
                findViewById<View>(R.id.network_row_divider).visibility =
                    if (index == rows.lastIndex) View.GONE else View.VISIBLE
                findViewById<View>(R.id.network_row).isClickable = false
                adviceRows.addView(this)
            }
        }
    }

    internal fun renderList() {
        val snapshot = WifiChannels.read(this)
        val visible = bandAps()
        chart.band = band
        chart.networks = visible.map {
            WifiChannelChartView.Network(
                key = it.bssid,
                label = it.ssid ?: getString(R.string.network_info_hidden_ssid),
                centerFrequency = it.center,
                widthMhz = it.width,
                rssi = it.rssi,
                color = colorOf(it),
                connected = it.bssid == snapshot.bssid,
            )
        }
        chart.selected = selected
        chart.invalidate()

        emptyText.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        emptyText.setText(
            if (locationReady()) R.string.wifi_channel_no_networks
            else R.string.network_info_needs_location,
        )

        val inflater = LayoutInflater.from(this)
        // Existing row views are reused: surplus ones are removed from the end and missing ones
        // inflated, then all are rebound in order.
        while (networkRows.childCount > visible.size) {
            networkRows.removeViewAt(networkRows.childCount - 1)
        }
        while (networkRows.childCount < visible.size) {
            inflater.inflate(R.layout.item_wifi_scan_network, networkRows, false)
                .also(networkRows::addView)
        }

        visible.forEachIndexed { index, ap ->
            val row = networkRows.getChildAt(index)
            val connected = ap.bssid == snapshot.bssid
            row.findViewById<View>(R.id.scan_color).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colorOf(ap))
            }
            row.findViewById<TextView>(R.id.scan_title).text = buildString {
                append(ap.ssid ?: getString(R.string.network_info_hidden_ssid))
                if (connected) {
                    append(" · ")
                    append(getString(R.string.wifi_channel_connected_tag))
                }
            }
            row.findViewById<TextView>(R.id.scan_subtitle).text = listOf(
                ap.channel?.let { getString(R.string.network_info_channel_short, it) },
                "${ap.width} MHz",
                ap.security,
                ap.bssid,
            ).filterNotNull().joinToString(" · ")
            row.findViewById<TextView>(R.id.scan_rssi).text = "${ap.rssi} dBm"
            // Bars from RSSI, e.g. -60 dBm falls below -55 but meets -67, giving 3 bars; anything
            // under -85 gives 0.
            row.findViewById<SignalBarsView>(R.id.scan_bars).setLevel(
                when {
                    ap.rssi >= -55 -> 4
                    ap.rssi >= -67 -> 3
                    ap.rssi >= -75 -> 2
                    ap.rssi >= -85 -> 1
                    else -> 0
                },
            )
            row.findViewById<View>(R.id.scan_divider).visibility =
                if (index == visible.lastIndex) View.GONE else View.VISIBLE
            // While a network is selected, every other row is dimmed to match the chart highlight.
            row.alpha = if (selected == null || selected == ap.bssid) 1f else 0.45f
            row.findViewById<View>(R.id.scan_row).setOnClickListener {
                selected = if (selected == ap.bssid) null else ap.bssid
                render()
            }
        }
    }

    private fun renderStatus() {
        val visible = bandAps()
        countText.text = getString(R.string.wifi_channel_count, visible.size)
        statusText.text = when {
            !locationReady() -> getString(R.string.network_info_needs_location)
            throttled -> getString(R.string.wifi_channel_throttled)
            lastScanAt > 0L -> getString(
                R.string.wifi_channel_last_scan,
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(lastScanAt)),
            )
            else -> getString(R.string.wifi_channel_scanning)
        }
    }

    @Suppress("DEPRECATION")
    internal fun requestScan() {
        // Without location access no scan is requested; the render shows the location message
        // instead.
        if (!locationReady()) {
            render()
            return
        }
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // startScan returning false, or throwing, marks the request as throttled.
        val started = manager != null && runCatching { manager.startScan() }.getOrDefault(false)
        throttled = !started
        if (started) {
            progress.visibility = View.VISIBLE
            refresh.visibility = View.GONE
            // Fallback in case no broadcast arrives: after 8 s the spinner is hidden and the
            // cached results are loaded anyway.
            handler.postDelayed({
                progress.visibility = View.GONE
                refresh.visibility = View.VISIBLE
                loadResults()
            }, 8_000L)
        }
        renderStatus()
    }
}
