/*
 * Runs an iperf3 throughput screen. Test parameters and the last target are kept in the "iperf"
 * SharedPreferences, peers are found on the LAN through IperfDiscovery, and each IperfClient test
 * runs on a daemon thread that posts interval samples and the final outcome back to the UI thread.
 * While the activity is started and the server switch is on, an IperfServer accepts incoming tests
 * and a UDP responder thread answers discovery; onStop tears both down. The nullable client field
 * doubles as the "test running" flag: startTest sets it, the worker's UI callback clears it, and
 * the target pickers and action button check it. Peers found by a scan are rebuilt as tappable
 * device rows, each showing a platform label, host and port, and a busy badge; tapping a row takes
 * that peer as the target and starts a test. bindSocket pins a test socket to a non-VPN network
 * when its destination is a LAN address, so the traffic stays on the local link.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.dialog.DiodosListPickerDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.fragment.SharedThreeValueRunnable
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.iperf.IperfClient
import com.belnovo.diodos.util.iperf.IperfDiscovery
import com.belnovo.diodos.util.iperf.IperfOptions
import com.belnovo.diodos.util.iperf.IperfResult
import com.belnovo.diodos.util.iperf.IperfServer
import com.belnovo.diodos.view.IperfSpeedChartView
import com.google.android.material.button.MaterialButton

import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

import kotlin.io.applyLanguage
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.localAddresses
import kotlin.resolveThemedColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * iPerf3 speed test screen: runs tests against a chosen target and, with "Server mode" on,
 * answers discovery and accepts tests from other devices.
 */
class IperfActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * Lazy because the activity has no usable context until attachBaseContext. Holds reverse,
     * duration, parallel, target and server_enabled.
     */
    internal val prefs by lazy { getSharedPreferences("iperf", MODE_PRIVATE) }
    /**
     * Built at construction with the events adapter; startServer and stopServer drive it.
     */
    private val server = IperfServer(IperfActivityServerEvents(this))
    /**
     * Lateinit because its identity needs LanBackupTransferManager(this), which is built in
     * onCreate. It is also the lock that guards responder in startServer and stopServer.
     */
    private lateinit var discovery: IperfDiscovery
    /**
     * Non-null exactly while a test is in progress; it is set and cleared on the UI thread, and
     * Volatile keeps the writes visible to other threads.
     */
    @Volatile internal var client: IperfClient? = null
    /**
     * discover checks isActive so scans never overlap, and onStop cancels the scan.
     */
    private var discoverJob: Job? = null

    /**
     * False shows as upload and true as download, per renderParams.
     */
    internal var reverse = false
    /**
     * Seconds; always one of DURATIONS after onCreate validation.
     */
    internal var duration = 10
    /**
     * Stream count; always one of PARALLELS.
     */
    internal var parallel = 1
    /**
     * Null until picked or restored, and startTest refuses to run without it.
     */
    internal var target: Target? = null
    /**
     * Last discovery result; chooseTarget's picker indexes line up with this list.
     */
    internal var peers: List<IperfDiscovery.Peer> = emptyList()

    internal lateinit var statusText: TextView
    internal lateinit var speedValue: TextView
    private lateinit var speedUnit: TextView
    internal lateinit var chart: IperfSpeedChartView
    internal lateinit var summary: View
    private lateinit var senderValue: TextView
    private lateinit var receiverValue: TextView
    private lateinit var transferValue: TextView
    internal lateinit var actionButton: MaterialButton
    private lateinit var targetValue: TextView
    private lateinit var directionValue: TextView
    private lateinit var durationValue: TextView
    private lateinit var parallelValue: TextView
    private lateinit var deviceContainer: LinearLayout
    private lateinit var deviceEmpty: TextView
    private lateinit var discoverProgress: ProgressBar
    private lateinit var refreshButton: View
    internal lateinit var serverSwitch: CompoundButton
    internal lateinit var serverSubtitle: TextView

    /**
     * label is what the UI shows: a peer's display name or the formatted host:port.
     */
    data class Target(val host: String, val port: Int, val label: String)

    /**
     * A null base is passed straight through; otherwise the language is applied first and the UI
     * scale is wrapped around the localized context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val localized = newBase.applyLanguage()
        super.attachBaseContext(localized.applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        // Theme and system bar setup happen before the layout is inflated, so the views are
        // created under the chosen theme.
        setContentView(R.layout.activity_iperf)

        // Used only to get the host name and device type for the discovery identity.
        val manager = LanBackupTransferManager(this)
        discovery = IperfDiscovery(
            IperfDiscovery.Identity(
                "Diodos · " + manager.localHostName(),
                manager.localHostName(),
                manager.localDeviceType(),
            )
        )

        // Stored values outside the allowed lists fall back to defaults; for example a stored
        // duration of 15 is not in DURATIONS and becomes 10.
        reverse = prefs.getBoolean("reverse", false)
        duration = prefs.getInt("duration", 10).takeIf { it in DURATIONS } ?: 10
        parallel = prefs.getInt("parallel", 1).takeIf { it in PARALLELS } ?: 1
        // peers is still empty at this point, so a restored target's label is the formatted
        // host:port rather than a peer name.
        prefs.getString("target", null)?.let { saved -> parseTarget(saved)?.let { target = it } }

        statusText = findViewById(R.id.iperf_status)
        speedValue = findViewById(R.id.iperf_speed_value)
        speedUnit = findViewById(R.id.iperf_speed_unit)
        chart = findViewById(R.id.iperf_chart)
        summary = findViewById(R.id.iperf_summary)
        senderValue = findViewById(R.id.iperf_sender_value)
        receiverValue = findViewById(R.id.iperf_receiver_value)
        transferValue = findViewById(R.id.iperf_transfer_value)
        actionButton = findViewById(R.id.iperf_action_button)
        targetValue = findViewById(R.id.iperf_target_value)
        directionValue = findViewById(R.id.iperf_direction_value)
        durationValue = findViewById(R.id.iperf_duration_value)
        parallelValue = findViewById(R.id.iperf_parallel_value)
        deviceContainer = findViewById(R.id.iperf_device_container)
        deviceEmpty = findViewById(R.id.iperf_device_empty)
        discoverProgress = findViewById(R.id.iperf_discover_progress)
        refreshButton = findViewById(R.id.iperf_refresh_button)
        serverSwitch = findViewById(R.id.iperf_server_switch)
        serverSubtitle = findViewById(R.id.iperf_server_subtitle)
        // Wrapped in runCatching so any lookup failure leaves the button with its layout tint.
        runCatching {
            try { ThemeManager.getCurrentIsDarkMode(this) } catch (e: Exception) {}
            val themePrefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
            val savedColorId = themePrefs.getString("theme_color_id", null)
            // A missing or unknown color id falls back to BLUE; CUSTOM reads its stored light
            // color, with the preset color as the default.
            val selectedColor = (ThemeColorManager.ThemeColor.entries
                .firstOrNull { it.id == savedColorId } ?: ThemeColorManager.ThemeColor.BLUE)
            val primaryColor = if (selectedColor == ThemeColorManager.ThemeColor.CUSTOM)
                themePrefs.getInt("theme_color_custom_light", selectedColor.lightColor)
            else selectedColor.lightColor
            actionButton.backgroundTintList = ColorStateList.valueOf(primaryColor)
        }

        // Each view gets its own case of the shared click handler: 0 back, 1 manual entry that
        // connects after, 2 refresh, 3 server row, 4 start/stop, 5 target, 6 direction, 7 duration,
        // 8 parallel streams.
        findViewById<View>(R.id.back_button).setOnClickListener(IperfClickListener(this, 0))
        actionButton.setOnClickListener(IperfClickListener(this, 4))
        findViewById<View>(R.id.iperf_target_row).setOnClickListener(IperfClickListener(this, 5))
        findViewById<View>(R.id.iperf_direction_row).setOnClickListener(IperfClickListener(this, 6))
        findViewById<View>(R.id.iperf_duration_row).setOnClickListener(IperfClickListener(this, 7))
        findViewById<View>(R.id.iperf_parallel_row).setOnClickListener(IperfClickListener(this, 8))
        findViewById<View>(R.id.iperf_manual_row).setOnClickListener(IperfClickListener(this, 1))
        refreshButton.setOnClickListener(IperfClickListener(this, 2))

        // Server mode defaults on and can be turned off from this page.
        serverSwitch.isChecked = prefs.getBoolean("server_enabled", true)
        // Tapping the row toggles the switch, which fires the listener below, so the row and the
        // switch share one path.
        findViewById<View>(R.id.iperf_server_row).setOnClickListener(IperfClickListener(this, 3))
        // Registered after isChecked is restored, so restoring the saved state does not start the
        // server from onCreate; onStart does that.
        serverSwitch.setOnCheckedChangeListener(SharedCheckedChangeListener(0, this))

        // Initial display before any test: parameter labels, idle status and a placeholder speed.
        renderParams()
        statusText.setText(R.string.iperf_status_idle)
        speedValue.text = "--"
        speedUnit.text = "Mbps"
    }

    override fun onStart() {
        super.onStart()
        // When the scale changed, the activity is recreated and the early return skips starting
        // the server and discovery on the instance being discarded.
        if (shouldRecreateForScaleChange()) {
            recreate()
            return
        }
        // The server follows the switch, and discovery rescans every time the screen becomes
        // visible.
        if (serverSwitch.isChecked) startServer()
        discover()
    }

    /**
     * Stops the scan and the server but not a running client test, which keeps going until it ends
     * or onDestroy cancels it.
     */
    override fun onStop() {
        super.onStop()
        discoverJob?.cancel()
        stopServer()
    }

    override fun onDestroy() {
        client?.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Theme change callbacks are only registered while the activity is resumed.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    // region Discovery

    internal fun discover() {
        // A call while a scan is active is ignored, so refresh taps during a scan do nothing.
        if (discoverJob?.isActive == true) return
        discoverProgress.visibility = View.VISIBLE
        refreshButton.visibility = View.GONE
        // "Searching" is shown only when there are no earlier peers; otherwise the old list stays
        // visible until the result arrives.
        if (peers.isEmpty()) deviceEmpty.setText(R.string.iperf_searching)
        discoverJob = lifecycleScope.launch {
            // Runs in lifecycleScope, so cancelling discoverJob in onStop also cancels this scan.
            // Only the discovery call runs on the IO dispatcher; everything after withContext runs
            // back on the main thread.
            val result = withContext(Dispatchers.IO) { runCatching { discovery.discover() } }
            discoverProgress.visibility = View.GONE
            refreshButton.visibility = View.VISIBLE
            // A discovery that threw leaves an empty list.
            peers = result.getOrDefault(emptyList())
            // The list is rebuilt from scratch on every result, so a refresh never appends
            // duplicate rows.
            deviceContainer.removeAllViews()
            if (peers.isEmpty()) {
                deviceEmpty.visibility = View.VISIBLE
                // An error thrown by discovery replaces the generic empty message.
                deviceEmpty.text = result.exceptionOrNull()?.message ?: getString(R.string.iperf_device_empty)
                return@launch
            }
            deviceEmpty.visibility = View.GONE
            peers.forEachIndexed { index, p ->
                val row = layoutInflater.inflate(R.layout.item_iperf_device, deviceContainer, false)
                row.findViewById<TextView>(R.id.iperf_device_title).text = p.displayName
                // Known platforms get a fixed name; otherwise fall back to the device type.
                val deviceType =
                    when (p.platform.lowercase(Locale.ROOT)) {
                        "android" -> if (p.deviceType == "tablet") "Android Tablet" else "Android"
                        "ios" -> if (p.deviceType == "tablet") "iPadOS" else "iOS"
                        "linux" -> "Linux"
                        "macos" -> "macOS"
                        "windows" -> "Windows"
                        else ->
                            when (p.deviceType) {
                                "desktop" -> getString(R.string.lan_backup_device_desktop)
                                "phone" -> getString(R.string.lan_backup_device_phone)
                                "tablet" -> getString(R.string.lan_backup_device_tablet)
                                else -> getString(R.string.lan_backup_device_unknown)
                            }
                    }
                row.findViewById<TextView>(R.id.iperf_device_subtitle).text =
                    "$deviceType · ${formatHostPort(p.port, p.address)}"
                row.findViewById<TextView>(R.id.iperf_device_badge).text =
                    if (p.busy) getString(R.string.iperf_device_busy) else ""
                // Device type is checked before platform, so a peer with platform "android" and
                // device type "desktop" gets the desktop icon.
                val icon =
                    when {
                        p.deviceType == "phone" || p.deviceType == "tablet" -> R.drawable.ic_lan_phone
                        p.deviceType == "desktop" -> R.drawable.ic_lan_desktop
                        p.platform == "android" || p.platform == "ios" -> R.drawable.ic_lan_phone
                        else -> R.drawable.ic_lan_desktop
                    }
                row.findViewById<ImageView>(R.id.iperf_device_icon).setImageResource(icon)
                // Tapping a row takes that peer as the target and starts a test.
                row.findViewById<View>(R.id.iperf_device_row).setOnClickListener(SharedClickListener(this@IperfActivity, 0, p))
                deviceContainer.addView(row)
                // Dividers go between rows, never after the last one.
                if (index < peers.lastIndex) {
                    deviceContainer.addView(View(this@IperfActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                            // 1 px high, with 48 scaled units of inset on each side.
                            val margin = (48 * resources.displayMetrics.scaledDensity).toInt()
                            marginStart = margin
                            marginEnd = margin
                        }
                        setBackgroundColor(resolveThemedColor(R.attr.dividerColor))
                    })
                }
            }
        }
    }

    internal fun chooseTarget() {
        // Ignored while a test runs.
        if (client != null) return
        // One item per peer, followed by a trailing manual-entry item.
        val items = peers.map { DiodosListPickerDialog.Item(12, it.displayName, "${it.address}:${it.port}", false) } +
            DiodosListPickerDialog.Item(14, getString(R.string.iperf_picker_manual), null, false)
        // An index past the last peer opens manual entry.
        UpToDateDialog(this, getString(R.string.iperf_choose_target), items, IperfParamPickHandler(this, 2)).show()
    }

    // endregion

    // region Target entry

    internal fun enterManualTarget(connectAfter: Boolean) {
        // Blocked while a test runs.
        if (client != null) return
        // The default port 5201 prefills the bare host; any other port prefills host:port with
        // IPv6 bracketed, so fe80::1 on 5202 becomes "[fe80::1]:5202".
        val showing = target?.let { if (it.port == 5201) it.host else formatHostPort(it.port, it.host) } ?: ""
        LanBackupDialogStyler.show(
            this,
            getString(R.string.iperf_manual_target),
            getString(R.string.iperf_manual_message),
            getString(R.string.iperf_manual_hint),
            showing,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            getString(R.string.confirm),
            getString(R.string.cancel),
        ) { input ->
            // Stored through formatHostPort so IPv6 hosts survive the round trip through
            // parseTarget. Input that fails to parse changes nothing and shows a toast.
            SharedFlagCallback(this, connectAfter, 0).invoke(input)
        }
    }

    fun parseTarget(raw: String): Target? {
        val text = raw.trim().removePrefix("iperf3://").trimEnd('/')
        // Whitespace anywhere in the text rejects it.
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        val host: String
        val port: Int
        // "[::1]:5202" gives host ::1 and port 5202, "[::1]" gives 5201, and "[]" is rejected
        // because close is 1.
        if (text.startsWith("[")) {
            val close = text.indexOf(']')
            if (close <= 1) return null
            // Any tail that is not empty or ":digits", such as "x1", fails toIntOrNull and rejects
            // the input.
            val tail = text.substring(close + 1)
            host = text.substring(1, close)
            port = if (tail.isEmpty()) 5201 else tail.removePrefix(":").toIntOrNull() ?: return null
        } else if (text.count { it == ':' } == 1) {
            host = text.substringBefore(':')
            port = text.substringAfter(':').toIntOrNull() ?: return null
        } else {
            // Zero or several colons mean the whole text is the host, so a bare "fe80::1" gets
            // port 5201.
            host = text
            port = 5201
        }
        // ":5202" gives an empty host and is rejected, as are ports 0 or 70000.
        if (host.isEmpty() || port !in 1..65535) return null
        // Prefers the display name of a discovered peer with the same address and port.
        val label = peers.firstOrNull { it.address == host && it.port == port }?.displayName
            ?: formatHostPort(port, host)
        return Target(host, port, label)
    }

    // endregion

    // region Test

    internal fun startTest() {
        // A local copy gives the worker lambdas a stable non-null target even if the field changes
        // later.
        val target = target
        // Without a target, a toast is shown and the picker opens instead.
        if (target == null) {
            Toast.makeText(this, R.string.iperf_select_target_first, Toast.LENGTH_SHORT).show()
            chooseTarget()
            return
        }
        if (client != null) return
        // bindSocket is handed to the client as its socket callback.
        val instance = IperfClient(target.host, target.port,
            IperfOptions(reverse, duration, parallel, 131072, 0),
            ::bindSocket)
        // Set before the thread starts, so every UI guard sees the test as running immediately.
        client = instance
        chart.points.clear()
        chart.invalidate()
        summary.visibility = View.GONE
        showSpeed(0.0)
        statusText.text = getString(R.string.iperf_status_connecting, target.label)
        actionButton.setText(R.string.iperf_stop)

        // Computed now, so a direction toggle during the test does not change the finished
        // message.
        val direction = getString(if (reverse) R.string.iperf_download else R.string.iperf_upload)
        // The worker blocks in run on its own thread; interval samples and the outcome are posted
        // back to the UI thread.
        val thread = Thread(IperfTestRunnable(this, instance, target, direction), "iperf-client")
        // Daemon, so it does not hold up JVM exit.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Bind an iPerf3 socket to a non-VPN network when the destination is a private, link-local or
     * IPv6 unique-local LAN address. Does nothing below API 23 or when binding fails.
     */
    private fun bindSocket(socket: Socket, address: InetSocketAddress) {
        // Network.bindSocket needs API 23, so older devices keep the socket's default routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val addr = address.address
            val lan =
                    addr != null &&
                            (addr.isSiteLocalAddress ||
                                    addr.isLinkLocalAddress ||
                                    (addr is Inet6Address && (addr.address[0].toInt() and 0xfe) == 0xfc))
            if (lan) {
                // If the connectivity service is unavailable, the socket stays unbound.
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
                @Suppress("TooGenericExceptionCaught")
                try {
                    @Suppress("DEPRECATION")
                    val net =
                            cm.allNetworks
                                    .mapNotNull { n -> cm.getNetworkCapabilities(n)?.let { caps -> n to caps } }
                                    .filterNot { (_, caps) -> caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                                    .sortedBy { (_, caps) ->
                                        // Prefer WiFi, then wired, then other.
                                        when {
                                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> 2
                                            else -> 3
                                        }
                                    }
                                    .firstOrNull()
                                    ?.first
                    // A failed bind is ignored, and the socket then uses the system's default route.
                    net?.let { n -> runCatching { n.bindSocket(socket) } }
                } catch (_: Throwable) {
                    // Binding is best-effort; keep the Iperf probe alive if it fails.
                }
            }
        }
    }

    internal fun showResult(result: IperfResult) {
        // The chart is replaced with the final per-interval rates.
        chart.setPoints(result.intervals.map { it.bitsPerSecond })
        val secs = result.receivedSeconds
        // The headline uses the receiver side: 125,000,000 bytes over 10 s is 100,000,000 bps,
        // shown as "100 Mbps".
        showSpeed(if (secs > 0) result.receivedBytes * 8.0 / secs else 0.0)
        // Zero seconds gives 0.0, which shows as "0 Kbps".
        val sent = splitRate(if (result.sentSeconds > 0) result.sentBytes * 8.0 / result.sentSeconds else 0.0)
        senderValue.text = "${sent.first} ${sent.second}"
        val received = splitRate(if (secs > 0) result.receivedBytes * 8.0 / secs else 0.0)
        receiverValue.text = "${received.first} ${received.second}"
        // Transfer uses 1024-based units while rates are decimal, so 1,610,612,736 bytes shows
        // "1.50 GB" and 5,242,880 bytes shows "5.0 MB".
        transferValue.text = when {
            result.receivedBytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.2f GB", result.receivedBytes / (1024.0 * 1024 * 1024))
            result.receivedBytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1f MB", result.receivedBytes / (1024.0 * 1024))
            else -> String.format(Locale.ROOT, "%.0f KB", result.receivedBytes / 1024.0)
        }
        summary.visibility = View.VISIBLE
    }

    internal fun showSpeed(bitsPerSecond: Double) {
        val (number, unit) = splitRate(bitsPerSecond)
        speedValue.text = number
        speedUnit.text = unit
    }

    /**
     * The only place the parameter labels are written; it is called after every parameter change.
     */
    internal fun renderParams() {
        targetValue.text = target?.label ?: getString(R.string.iperf_target_none)
        directionValue.text = getString(if (reverse) R.string.iperf_download else R.string.iperf_upload)
        durationValue.text = getString(R.string.iperf_seconds, duration)
        parallelValue.text = getString(R.string.iperf_streams, parallel)
    }

    // endregion

    // region Server mode

    internal fun startServer() {
        // start returns the listening port. On failure the subtitle shows the error and no
        // responder is created.
        val port = runCatching { server.start() }.getOrNull() ?: run {
            serverSubtitle.setText(R.string.iperf_server_failed)
            return
        }
        // The lock on discovery keeps start and stop from racing over responder.
        synchronized(discovery) {
            // Only one responder exists; a later start while it is set reuses it.
            if (discovery.responder == null) {
                runCatching {
                    // Created unbound so reuseAddress and broadcast are set before binding the
                    // wildcard address on port 38458. A bind failure leaves responder null while
                    // the server still runs.
                    DatagramSocket(null).apply {
                        try {
                            reuseAddress = true
                            broadcast = true
                            bind(InetSocketAddress(38458))
                        } catch (e: Throwable) {
                            close()
                            throw e
                        }
                    }
                }.getOrNull()?.let { socket ->
                    discovery.responder = socket
                    // The responder loop gets its own daemon thread; stopServer closes this
                    // socket.
                    val thread = Thread(SharedThreeValueRunnable(socket, discovery, server, 8), "iperf-discovery")
                    thread.isDaemon = true
                    thread.start()
                }
            }
        }
        val addresses = localAddresses().ifEmpty { listOf("0.0.0.0") }
        serverSubtitle.text = getString(R.string.iperf_server_on, addresses.take(2).joinToString(", ") { "$it:$port" })
    }

    internal fun stopServer() {
        // Closed and cleared under the lock so the next startServer creates a fresh responder;
        // close errors are ignored.
        synchronized(discovery) {
            runCatching { discovery.responder?.close() }
            discovery.responder = null
        }
        server.stop()
        serverSubtitle.setText(R.string.iperf_server_off)
    }

    // endregion

    companion object {
        /**
         * These lists are both the picker contents and the validation sets for stored preferences.
         */
        @JvmField
        val DURATIONS = listOf(5, 10, 20, 30, 60)
        @JvmField
        val PARALLELS = listOf(1, 2, 4, 8, 16)

        /**
         * IPv6 hosts contain ':' and get brackets, so ("::1", 5201) becomes "[::1]:5201".
         */
        @JvmStatic
        fun formatHostPort(port: Int, host: String): String = if (":" in host) "[$host]:$port" else "$host:$port"

        /** Bits/sec split into a short number + unit. */
        @JvmStatic
        fun splitRate(bitsPerSecond: Double): Pair<String, String> {
            // Decimal steps. Locale.ROOT keeps '.' as the separator whatever the app language.
            val giga = 1e9
            val mega = 1e6
            val kilo = 1e3
            return when {
                bitsPerSecond >= giga -> String.format(Locale.ROOT, "%.2f", bitsPerSecond / giga) to "Gbps"
                // 250e6 gives "250" Mbps, 12.34e6 gives "12.3" Mbps, 1.5e9 gives "1.50" Gbps, and
                // 800 bps rounds to "1" Kbps.
                bitsPerSecond >= mega -> String.format(Locale.ROOT, if (bitsPerSecond >= 100 * mega) "%.0f" else "%.1f", bitsPerSecond / mega) to "Mbps"
                else -> String.format(Locale.ROOT, "%.0f", bitsPerSecond / kilo) to "Kbps"
            }
        }
    }
}
