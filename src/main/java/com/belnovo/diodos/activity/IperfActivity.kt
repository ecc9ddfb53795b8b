/*
 * Finds iPerf3 peers on a background thread and rebuilds a list of tappable device rows on the
 * main thread, each showing a platform label, host and port, and a busy badge. Tapping a row
 * passes that peer to chooseDeviceRunMode. The shared peers list is replaced wholesale on each
 * discovery, and the progress indicator is hidden only once the rows are built. bindSocket pins a
 * socket to a non-VPN network when its destination is a LAN address, so the traffic stays on the
 * local link.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.iperf.IperfDiscovery
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IperfActivity : AppCompatActivity() {

  /**
   * Must be assigned before discover runs, because discover calls it without a check.
   */
  private lateinit var discovery: IperfDiscovery

  /** A resolved iPerf3 server target. */
  private data class Target(val host: String, val port: Int, val label: String)

  /**
   * Empty until the first discovery completes, and also after a discovery that threw.
   */
  internal var peers: List<IperfDiscovery.Peer> = emptyList()

  private lateinit var deviceContainer: ViewGroup
  private lateinit var deviceEmpty: TextView
  private lateinit var discoverProgress: View
  private lateinit var refreshButton: View

  /**
   * Work launched in lifecycleScope is cancelled when the activity is destroyed; only the
   * discovery call runs on the IO dispatcher, and everything after withContext runs back on the
   * main thread.
   */
  internal fun discover() {
    lifecycleScope.launch {
      // Any exception from discovery becomes an empty list, so a failure shows the no-devices
      // message instead of an error.
      peers =
          withContext(Dispatchers.IO) { runCatching { discovery.discover() }.getOrDefault(emptyList()) }
      // Clearing first stops a refresh from appending duplicate rows.
      deviceContainer.removeAllViews()
      deviceEmpty.visibility = if (peers.isEmpty()) View.VISIBLE else View.GONE
      deviceEmpty.setText(R.string.iperf_no_devices)
      val inflater = LayoutInflater.from(this@IperfActivity)
      for (p in peers) {
        val row = inflater.inflate(R.layout.item_iperf_device, deviceContainer, false)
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
            "$deviceType · ${formatHostPort(p.address, p.port)}"
        row.findViewById<TextView>(R.id.iperf_device_badge).text =
            if (p.busy) getString(R.string.iperf_device_busy) else ""
        // Device type is checked before platform, so a peer with platform "android" and device
        // type "desktop" gets the desktop icon.
        val icon =
            when {
              p.deviceType == "phone" || p.deviceType == "tablet" -> R.drawable.ic_lan_phone
              p.deviceType == "desktop" -> R.drawable.ic_lan_desktop
              p.platform == "android" || p.platform == "ios" -> R.drawable.ic_lan_phone
              else -> R.drawable.ic_lan_desktop
            }
        row.findViewById<ImageView>(R.id.iperf_device_icon).setImageResource(icon)
        row.findViewById<View>(R.id.iperf_device_row).setOnClickListener {
          chooseDeviceRunMode(p)
        }
        deviceContainer.addView(row)
      }
      discoverProgress.visibility = View.GONE
      refreshButton.visibility = View.VISIBLE
    }
  }

  private fun formatHostPort(host: String, port: Int): String =
      if (host.contains(':')) "[$host]:$port" else "$host:$port"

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
}
