/*
 * Finds other devices on the local network over UDP. discover sends a JSON discover request on
 * port 38458 to the limited broadcast address and to each interface's broadcast address. It then
 * gathers matching offer replies into Peer records keyed by device id. offer builds the matching
 * reply JSON, carrying this instance's random deviceId and the Identity fields. Requests and
 * offers share magic, version and requestId, and the requestId ties each offer to one discover
 * call.
 */
package com.belnovo.diodos.util.iperf

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.localAddresses
import org.json.JSONObject

class IperfDiscovery(private val identity: Identity) {
    data class Identity(
        val deviceName: String,
        val hostName: String,
        val deviceType: String,
        val platform: String = "android",
    )

    data class Peer(
        val id: String,
        val name: String,
        /** Human device/hostname from the advertisement (e.g. "Pixel-7"). */
        val hostName: String?,
        val address: String,
        val port: Int,
        val deviceType: String,
        val platform: String,
        val busy: Boolean,
    ) {
        /**
         * Prefers a non-blank trimmed hostName, then name with the "Diodos · " prefix removed,
         * then the address; e.g. name "Diodos · Lab" with no hostName shows "Lab".
         */
        val displayName: String
            get() =
                hostName?.trim()?.takeIf { it.isNotEmpty() }
                    ?: name.removePrefix("Diodos · ").trim().ifBlank { address }
    }

    /**
     * Random per instance, so each new instance advertises a new id; discover drops replies
     * carrying its own id.
     */
    internal val deviceId = UUID.randomUUID().toString()

    @Volatile
    internal var responder: DatagramSocket? = null

    private fun broadcastAddresses(): Set<InetAddress> {
        val result = linkedSetOf(InetAddress.getByName("255.255.255.255"))
        try {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces give no useful broadcast target; IPv6 addresses
                // have a null broadcast and are skipped below.
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    interfaceAddress.broadcast?.let { result.add(it) }
                }
            }
        } catch (_: Throwable) {
        }
        return result
    }

    /** Broadcasts a discovery request twice and collects offers for half of
     * [timeoutMillis] after each round. */
    fun discover(timeoutMillis: Long = 1500L): List<Peer> {
        val myId = deviceId
        val requestId = UUID.randomUUID().toString()
        val peers = ConcurrentHashMap<String, Peer>()
        val localAddrs = localAddresses().toSet()

        // The unbound constructor lets reuseAddress be set before bind, and port 0 takes any free
        // local port.
        DatagramSocket(null).use { s ->
            s.reuseAddress = true
            s.broadcast = true
            s.bind(InetSocketAddress(0))
            // A receive timeout breaks the wait loop, so each round ends at the first 250 ms gap
            // without a packet. With the default 1500 ms, a round waits at most 750 ms, but often
            // less.
            s.soTimeout = 250
            val request =
                JSONObject()
                    .put("magic", "DIODOS_LAN_IPERF")
                    .put("version", 1)
                    .put("type", "discover")
                    .put("requestId", requestId)
                    .put("deviceId", myId)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            val destinations = broadcastAddresses()
            repeat(2) {
                for (destination in destinations) {
                    try {
                        s.send(DatagramPacket(request, request.size, destination, 38458))
                    } catch (_: Throwable) {
                    }
                }
                val waitUntil = System.currentTimeMillis() + timeoutMillis / 2
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < waitUntil) {
                    val p = DatagramPacket(buf, buf.size)
                    try {
                        s.receive(p)
                    } catch (_: SocketTimeoutException) {
                        break
                    } catch (_: Exception) {
                        break
                    }
                    try {
                        val o = JSONObject(String(p.data, p.offset, p.length, Charsets.UTF_8))
                        // Replies to other discover calls, other message types and other protocol
                        // versions are ignored.
                        if (o.optString("magic") != "DIODOS_LAN_IPERF" ||
                            o.optInt("version") != 1 ||
                            o.optString("type") != "offer" ||
                            o.optString("requestId") != requestId
                        ) {
                            continue
                        }
                        val port = o.optInt("port")
                        if (port !in 1..65535) continue
                        val host = p.address.hostAddress ?: continue
                        // Offers without a deviceId are keyed by host:port, so replies repeated
                        // across both rounds overwrite one entry instead of duplicating it.
                        val id = o.optString("deviceId").ifBlank { "$host:$port" }
                        if (id == myId) continue
                        // Never list ourselves (our own broadcast reflects back).
                        if (host in localAddrs && o.optString("deviceId").isBlank()) continue
                        val name = o.optString("deviceName").ifBlank { host }
                        peers[id] =
                            Peer(
                                id = id,
                                name = name,
                                hostName = o.optString("hostName").trim().ifBlank { null },
                                address = host,
                                port = port,
                                deviceType = o.optString("deviceType").ifBlank { "unknown" },
                                platform = o.optString("platform").ifBlank { "unknown" },
                                busy = o.optBoolean("busy"),
                            )
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // Free peers sort before busy ones because false orders before true, then alphabetically
        // by displayName, ignoring case.
        return peers.values.sortedWith(compareBy<Peer>({ it.busy }, { it.displayName.lowercase() }))
    }

    internal fun offer(requestId: String, port: Int, busy: Boolean): ByteArray =
        JSONObject()
            .put("magic", "DIODOS_LAN_IPERF")
            .put("version", 1)
            .put("type", "offer")
            .put("requestId", requestId)
            .put("deviceId", deviceId)
            .put("deviceName", identity.deviceName)
            .put("hostName", identity.hostName)
            .put("deviceType", identity.deviceType)
            .put("platform", "android")
            .put("port", port)
            .put("busy", busy)
            .toString()
            .toByteArray(Charsets.UTF_8)
}
