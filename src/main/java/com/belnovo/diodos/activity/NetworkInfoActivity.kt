/*
 * Shows live Wi-Fi and cellular details in two panels, each with a summary header and a list of
 * label/value rows. While the screen is resumed, a timer calls refresh every two seconds. Each
 * refresh checks permissions, reads both snapshots off the main thread, then builds row lists that
 * renderRows lays into the wifi_rows and cell_rows containers. Rows that carry an action become
 * tappable. Every other row can be long-pressed to copy its label and value.
 */
package com.belnovo.diodos.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.network.WifiChannels
import com.belnovo.diodos.view.SignalBarsView
import io.github.rosemoe.sora.lang.styling.SpanMerged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkInfoActivity : NetworkToolActivity() {

    /**
     * A row with a non-null action is drawn with a chevron and responds to taps. A row without one
     * is not clickable and copies its text on long-press instead.
     */
    data class Row(val label: String, val value: String, val action: (() -> Unit)? = null)

    /**
     * These containers are set in onCreate before any refresh can run. In refresh they are
     * shadowed by local lists of the same name, which is why the renderRows calls qualify them
     * with this@NetworkInfoActivity.
     */
    private lateinit var wifiRows: LinearLayout
    private lateinit var cellRows: LinearLayout

    override fun getLayoutRes() = R.layout.activity_network_info

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        wifiRows = findViewById(R.id.wifi_rows)
        cellRows = findViewById(R.id.cell_rows)
        // These two rows are fixed in the layout, not built by renderRows, so their click handlers
        // are attached once here.
        findViewById<View>(R.id.wifi_channel_scan_row).setOnClickListener {
            startActivity(android.content.Intent(this, WifiChannelScanActivity::class.java))
        }
        findViewById<View>(R.id.wifi_roaming_row).setOnClickListener {
            startActivity(android.content.Intent(this, WifiRoamingTestActivity::class.java))
        }
    }

    // Live refresh while on screen so RSSI / data state stay current.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The ticker reschedules itself after each refresh, giving one refresh roughly every 2,000 ms
     * on the main thread until the callback is removed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 2_000)
        }
    }

    /**
     * Posting on resume gives an immediate refresh. Removing the callback on pause stops the loop,
     * so nothing polls while the screen is hidden.
     */
    override fun onResume() { super.onResume(); handler.post(ticker) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(ticker) }

    /**
     * A permission change triggers a refresh right away instead of waiting up to two seconds for
     * the next tick.
     */
    override fun onPermissionsChanged() = refresh()

    private fun refresh() {
        lifecycleScope.launch {
            val act = this@NetworkInfoActivity
            // Fine location counts as held in three cases: below API M, when fine location is
            // granted, or when coarse location is granted below API Q. From Q onward, coarse alone
            // is not enough.
            val fineLoc = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(
                    act,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        act,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED)
            val phoneGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(
                    act,
                    Manifest.permission.READ_PHONE_STATE,
                ) == PackageManager.PERMISSION_GRANTED
            // Both reads run on the IO dispatcher. The first returns the Wi-Fi snapshot and the
            // second returns the cellular snapshot, and they are unpacked as a pair.
            val (wifi, cell) = withContext(Dispatchers.IO) {
                WifiChannels.read(act) to WifiChannels.read(act, phoneGranted, fineLoc)
            }
            // The activity may have finished while the reads were running. Returning here avoids
            // touching views of a dead activity.
            if (isFinishing || isDestroyed) return@launch

            // --- Wi-Fi hero ---
            val locknown = locationReady()
            // The checks are ordered. For example, if Wi-Fi is connected with a null SSID and
            // location is not ready, the title is the plain "connected" string. With location
            // ready, the same null SSID is reported as hidden.
            val wifiTitle = when {
                !wifi.enabled -> getString(R.string.network_info_wifi_off)
                !wifi.connected -> getString(R.string.network_info_not_connected)
                wifi.ssid != null -> wifi.ssid
                !locknown -> getString(R.string.network_info_connected)
                else -> getString(R.string.network_info_hidden_ssid)
            }
            // A band of 0 is left out, and the standard is cut before " (", so "Wi-Fi 6
            // (802.11ax)" becomes "Wi-Fi 6". If nothing remains, the subtitle is "Wi-Fi" when
            // connected or "--" otherwise.
            val wifiSub = listOfNotNull(
                wifi.band.takeIf { it != 0 }?.let { SpanMerged.getLabel(it) },
                wifi.channel?.let { getString(R.string.network_info_channel_short, it) },
                wifi.standard?.substringBefore(" ("),
            ).joinToString(" · ").ifEmpty { if (wifi.connected) "Wi-Fi" else "--" }
            val wifiLevel = wifi.signalLevel
            renderHero(
                wifi = true,
                title = wifiTitle,
                subtitle = wifiSub,
                value = wifi.rssi,
                level = wifiLevel,
            )

            val wifiRows = buildList {
                add(Row(
                    getString(R.string.network_info_status),
                    when {
                        !wifi.enabled -> getString(R.string.network_info_wifi_off)
                        wifi.connected -> getString(R.string.network_info_connected)
                        else -> getString(R.string.network_info_not_connected)
                    },
                ))
                // Apart from the status row, every Wi-Fi row appears only while connected.
                if (wifi.connected) {
                    // A missing SSID or BSSID is shown as unavailable when location is ready.
                    // Otherwise it points to the missing location access.
                    add(Row(
                        getString(R.string.network_info_ssid),
                        wifi.ssid ?: getString(
                            if (locknown) R.string.network_info_unavailable
                            else R.string.network_info_needs_location,
                        ),
                    ))
                    add(Row(
                        "BSSID",
                        wifi.bssid ?: getString(
                            if (locknown) R.string.network_info_unavailable
                            else R.string.network_info_needs_location,
                        ),
                    ))
                    wifi.rssi?.let {
                        // A null level is treated as 0. Any value outside 1 to 4 falls through to
                        // the "bad" label.
                        val qualityRes = when (wifi.signalLevel ?: 0) {
                            1 -> R.string.network_info_quality_poor
                            2 -> R.string.network_info_quality_fair
                            3 -> R.string.network_info_quality_good
                            4 -> R.string.network_info_quality_excellent
                            else -> R.string.network_info_quality_bad
                        }
                        add(Row(
                            getString(R.string.network_info_signal),
                            "$it dBm · ${getString(qualityRes)}",
                        ))
                    }
                    if (wifi.band != 0) add(Row(getString(R.string.network_info_band), SpanMerged.getLabel(wifi.band)))
                    wifi.channel?.let {
                        add(Row(
                            getString(R.string.network_info_channel),
                            "$it  (${wifi.frequency} MHz)",
                        ))
                    }
                    wifi.standard?.let {
                        add(Row(getString(R.string.network_info_standard), it))
                    }
                    wifi.security?.let {
                        add(Row(getString(R.string.network_info_security), it))
                    }
                    // Per-direction speeds when known, else the single link speed.
                    val tx = wifi.txSpeed
                    val rx = wifi.rxSpeed
                    // If only one direction is known, the other shows "--", for example "tx 433 /
                    // rx --" depending on the format string. The single link speed is used only
                    // when both directions are null.
                    if (tx != null || rx != null) {
                        add(Row(
                            getString(R.string.network_info_link_speed),
                            getString(
                                R.string.network_info_tx_rx,
                                tx?.toString() ?: "--",
                                rx?.toString() ?: "--",
                            ),
                        ))
                    } else {
                        wifi.linkSpeed?.let {
                            add(Row(getString(R.string.network_info_link_speed), "$it Mbps"))
                        }
                    }
                    wifi.maxTxSpeed?.let {
                        add(Row(getString(R.string.network_info_max_speed), "$it Mbps"))
                    }
                    wifi.ipv4?.let {
                        val cidr = wifi.prefixLength?.let { p -> "$it/$p" } ?: it
                        add(Row("IPv4", cidr))
                    }
                    wifi.gateway?.let { add(Row(getString(R.string.network_info_gateway), it)) }
                    // Multiple DNS servers or IPv6 addresses are joined with newlines, so each
                    // sits on its own line inside one row.
                    if (wifi.dns.isNotEmpty()) {
                        add(Row("DNS", wifi.dns.joinToString("\n")))
                    }
                    if (wifi.ipv6.isNotEmpty()) {
                        add(Row("IPv6", wifi.ipv6.joinToString("\n")))
                    }
                    wifi.interfaceName?.let {
                        add(Row(getString(R.string.network_info_interface), it))
                    }
                    wifi.mac?.let { add(Row("MAC", it)) }
                }
            }
            renderRows(this@NetworkInfoActivity.wifiRows, wifiRows)

            // --- Cellular hero ---
            val cellTitle = when {
                // The title falls back in order: the registered network name, then the carrier
                // name, then a generic "cellular" string.
                !cell.hasTelephony -> getString(R.string.network_info_no_telephony)
                !cell.simReady -> getString(R.string.network_info_no_sim)
                else -> cell.networkOperatorName
                    ?: cell.operatorName
                    ?: getString(R.string.network_info_cellular)
            }
            // The network type is dropped when it equals the generation. For example, "4G" with
            // "LTE" gives "4G · LTE", but "4G" with "4G" gives just "4G".
            val cellSub = listOfNotNull(
                cell.generation,
                cell.networkType.takeIf { it != cell.generation },
            ).joinToString(" · ").ifEmpty {
                if (cell.simReady) getString(R.string.network_info_cellular) else "--"
            }
            renderHero(
                wifi = false,
                title = cellTitle,
                subtitle = cellSub,
                value = cell.dbm,
                level = cell.signalLevel,
            )

            val cellRows = buildList {
                // Without telephony the panel shows a single status row and stops there.
                if (!cell.hasTelephony) {
                    add(Row(
                        getString(R.string.network_info_status),
                        getString(R.string.network_info_no_telephony),
                    ))
                    return@buildList
                }
                add(Row(
                    getString(R.string.network_info_sim),
                    when {
                        !cell.simReady -> getString(R.string.network_info_no_sim)
                        cell.simCount > 1 -> getString(R.string.network_info_sim_count, cell.simCount)
                        else -> getString(R.string.network_info_sim_ready)
                    },
                ))
                // Without a ready SIM, only the SIM row is shown.
                if (!cell.simReady) return@buildList
                cell.operatorName?.let {
                    add(Row(getString(R.string.network_info_carrier), it))
                }
                // The registered network appears only when it differs from the carrier name, so
                // the same name is not shown twice.
                cell.networkOperatorName
                    ?.takeIf { it != cell.operatorName }
                    ?.let {
                        add(Row(getString(R.string.network_info_registered_network), it))
                    }
                when {
                    // When phone permission is missing, the network type row becomes a tap target
                    // that asks for it. This is the only row in either panel that carries an
                    // action.
                    cell.needsPhonePermission -> add(Row(
                        getString(R.string.network_info_network_type),
                        getString(R.string.network_info_tap_to_grant),
                        action = { phoneRequest.launch(Manifest.permission.READ_PHONE_STATE) },
                    ))
                    cell.generation != null || cell.networkType != null -> add(Row(
                        getString(R.string.network_info_network_type),
                        cellSub,
                    ))
                }
                cell.dbm?.let {
                    add(Row(getString(R.string.network_info_signal), "$it dBm"))
                }
                cell.rsrp?.let { add(Row("RSRP", "$it dBm")) }
                cell.rsrq?.let { add(Row("RSRQ", "$it dB")) }
                cell.sinr?.let { add(Row("SINR", "$it dB")) }
                add(Row(
                    getString(R.string.network_info_mobile_data),
                    when {
                        cell.dataActive == true -> getString(R.string.network_info_data_active)
                        cell.dataEnabled == true -> getString(R.string.network_info_data_standby)
                        cell.dataEnabled == false -> getString(R.string.network_info_off)
                        else -> getString(R.string.network_info_unavailable)
                    },
                ))
                cell.roaming?.let {
                    add(Row(
                        getString(R.string.network_info_roaming),
                        getString(if (it) R.string.network_info_yes else R.string.network_info_no),
                    ))
                }
                cell.mccMnc?.let { add(Row("MCC / MNC", it)) }
                cell.countryIso?.let { add(Row(getString(R.string.network_info_country), it)) }
                cell.bands?.let { add(Row(getString(R.string.network_info_band), it)) }
                cell.arfcn?.let { add(Row("ARFCN", it.toString())) }
                cell.pci?.let { add(Row("PCI", it.toString())) }
                cell.tac?.let { add(Row("TAC / LAC", it.toString())) }
                cell.cellId?.let {
                    add(Row(getString(R.string.network_info_cell_id), it))
                }
                cell.ipv4?.let { add(Row("IPv4", it)) }
                cell.ipv6?.let { add(Row("IPv6", it)) }
            }
            renderRows(this@NetworkInfoActivity.cellRows, cellRows)
        }
    }

    private fun renderHero(
        wifi: Boolean,
        title: String?,
        subtitle: String?,
        value: Int?,
        level: Int?,
    ) {
        // The flag picks between the Wi-Fi and the cellular set of header views, so one method
        // serves both panels.
        findViewById<TextView>(if (wifi) R.id.wifi_hero_title else R.id.cell_hero_title).text = title
        findViewById<TextView>(if (wifi) R.id.wifi_hero_subtitle else R.id.cell_hero_subtitle).text = subtitle
        // A null reading is shown as "--". The level is passed to SignalBarsView unchanged,
        // including null.
        findViewById<TextView>(if (wifi) R.id.wifi_hero_value else R.id.cell_hero_value).text =value?.toString() ?: "--"
        findViewById<SignalBarsView>(if (wifi) R.id.wifi_hero_bars else R.id.cell_hero_bars).level = level
    }

    /**
     * Child views are reused across refreshes. Extra views are removed from the end and missing
     * ones are inflated, so the child count matches the row count before binding by index.
     */
    private fun renderRows(container: LinearLayout, rows: List<Row>) {
        val inflater = LayoutInflater.from(this)
        while (container.childCount > rows.size) {
            container.removeViewAt(container.childCount - 1)
        }
        while (container.childCount < rows.size) {
            container.addView(
                inflater.inflate(R.layout.item_network_info_row, container, false)
            )
        }
        rows.forEachIndexed { index, row ->
            val view = container.getChildAt(index)
            view.findViewById<TextView>(R.id.network_row_label).text = row.label
            view.findViewById<TextView>(R.id.network_row_value).text = row.value
            view.findViewById<View>(R.id.network_row_chevron)
                .isGone = row.action == null
            // The divider is hidden on the last row, so none appears below the list.
            view.findViewById<View>(R.id.network_row_divider)
                .isGone = index == rows.lastIndex
            val root = view.findViewById<View>(R.id.network_row)
            // A reused view may still hold listeners from the row it showed before, so each branch
            // clears the listener it does not use.
            if (row.action != null) {
                root.setOnClickListener { row.action.invoke() }
                root.setOnLongClickListener(null)
            } else {
                root.setOnClickListener(null)
                root.isClickable = false
                root.setOnLongClickListener {
                    copyToClipboard(row.label, row.value)
                    true
                }
            }
        }
    }

    /** Long-pressing a row copies its value, labelled with the row's label. */
    private fun copyToClipboard(label: String, value: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, "已复制：$value", Toast.LENGTH_SHORT).show()
    }
}
