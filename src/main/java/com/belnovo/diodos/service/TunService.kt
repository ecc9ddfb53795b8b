/*
 * Runs the core behind a VPN (service mode 1). The interface takes 172.19.0.1/30 with the core's
 * DNS at 172.19.0.2 (and an IPv6 pair when allowed), routes everything, or everything but private
 * ranges when bypassPrivateNetwork is on, and applies the per-app access control. The descriptor
 * goes to the core with the TUN stack and DNS hijacking settings; the core's own sockets are
 * protected through markSocket and connection owners are looked up through TunModule. With
 * systemProxy on, the core's HTTP listener is also offered to apps as the system proxy.
 */
package com.belnovo.diodos.service

import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.util.Log
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.bridge.TunInterface
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.clash.module.QueryConnectionOwnerReference
import com.belnovo.diodos.service.clash.module.TunModule
import com.belnovo.diodos.service.clash.module.closeTun
import com.belnovo.diodos.service.model.AccessControlMode
import com.belnovo.diodos.service.store.ServiceStore
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TunService : VpnService(), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    private var reason: String? = null
    private var tun: TunModule? = null

    override fun onCreate() {
        super.onCreate()
        ClashRuntime.startForeground(this)
        // The foreground call comes before the slot check, so even an instance that is refused and
        // stops at once has entered the foreground.
        if (!ServiceController.onServiceCreated(ClashServiceMode.Tun)) {
            stopSelf()
            return
        }
        ServiceController.setServiceRunning(true)
        val module = TunModule(this)
        tun = module
        // The VPN is set up and the core run off the main thread. When runModules returns, its
        // result becomes the stop reason.
        launch {
            reason = try {
                attach(module)
                ClashRuntime.runModules(this@TunService, listOf(module))
            } catch (e: Exception) {
                // Cancelled because the service is being destroyed: a stop, not a failure.
                ensureActive()
                Log.e("Diodos", "Start VPN: $e", e)
                e.message ?: e.toString()
            }
            stopSelf()
        }
    }

    /** Establishes the VPN interface and hands it to the core. */
    private fun attach(module: TunModule) {
        val store = ServiceStore(this)
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(TUN_MTU)
            .setBlocking(false)
            .addAddress(TUN_GATEWAY, 30)
            .addDnsServer(TUN_DNS)
        if (store.bypassPrivateNetwork) {
            // With bypassPrivateNetwork on, only the public blocks from publicRoutes are routed,
            // so private and multicast traffic stays off the VPN.
            for ((address, prefix) in publicRoutes()) builder.addRoute(address, prefix)
        } else {
            builder.addRoute("0.0.0.0", 0)
        }
        if (store.allowIpv6) {
            builder.addAddress(TUN_GATEWAY6, 126)
            builder.addRoute("::", 0)
        }
        when (store.accessControlMode) {
            // The app's own package is always kept off the VPN: disallowed under AllowAll and
            // DenySelected, and dropped from the allowed list under AllowSelected. runCatching
            // skips packages the platform rejects, such as ones no longer installed.
            AccessControlMode.AllowAll -> builder.addDisallowedApplication(packageName)
            AccessControlMode.AllowSelected -> (store.accessControlPackages - packageName).forEach {
                runCatching { builder.addAllowedApplication(it) }
            }
            AccessControlMode.DenySelected -> (store.accessControlPackages + packageName).forEach {
                runCatching { builder.addDisallowedApplication(it) }
            }
        }
        if (store.allowBypass) {
            builder.allowBypass()
        }
        // setMetered and setHttpProxy exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
            if (store.systemProxy) {
                val listen = Bridge.nativeStartHttp("127.0.0.1:0")
                if (!listen.isNullOrBlank()) {
                    val port = listen.substringAfterLast(':').toInt()
                    builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", port))
                }
            }
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            builder.setConfigureIntent(PendingIntent.getActivity(this, R.id.nf_clash_status, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // establish returns null when the app is not prepared as the VPN, and that is turned into
        // a failure here.
        val fd = builder.establish() ?: throw IllegalStateException("VPN permission not granted")

        val owner = QueryConnectionOwnerReference(3, 0, TunModule::class.java, module, "queryConnectionOwner", "invoke(ILjava/net/InetSocketAddress;Ljava/net/InetSocketAddress;)I")
        Bridge.nativeStartTun(
            fd.detachFd(),
            store.tunStackMode,
            if (store.allowIpv6) "$TUN_GATEWAY/30,$TUN_GATEWAY6/126" else "$TUN_GATEWAY/30",
            TUN_DNS,
            if (store.dnsHijacking) "0.0.0.0:53" else "",
            object : TunInterface {
                override fun markSocket(fd: Int) {
                    // protect keeps the core's own sockets out of the VPN, so its outbound traffic
                    // is not routed back into the tunnel.
                    protect(fd)
                }

                override fun querySocketUid(protocol: Int, source: String, target: String): Int =
                    owner.invoke(protocol, socketAddress(source), socketAddress(target)) as Int
            },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    /** The user turned the VPN off in system settings. */
    override fun onRevoke() {
        reason = null
        stopSelf()
    }

    override fun onDestroy() {
        // The scope is cancelled first, so the start coroutine stops before teardown. The core is
        // torn down only while the slot still belongs to Tun mode.
        cancel()
        super.onDestroy()
        val owned = synchronized(ServiceController.lock) { ServiceController.current == ClashServiceMode.Tun }
        if (owned) {
            tun?.close?.trySend(Unit)
            ClashRuntime.stop(applicationContext, ClashServiceMode.Tun, reason) { closeTun() }
        }
    }

    companion object {
        private const val TUN_MTU = 9000
        private const val TUN_GATEWAY = "172.19.0.1"
        private const val TUN_DNS = "172.19.0.2"
        private const val TUN_GATEWAY6 = "fdfe:dcba:9876::1"

        /** Ranges kept off the VPN when bypassPrivateNetwork is on. */
        private val PRIVATE_RANGES = listOf(
            "0.0.0.0" to 8, "10.0.0.0" to 8, "100.64.0.0" to 10, "127.0.0.0" to 8,
            "169.254.0.0" to 16, "172.16.0.0" to 12, "192.168.0.0" to 16, "224.0.0.0" to 3,
        )

        /** "host:port" as the core reports a connection end. */
        private fun socketAddress(value: String): InetSocketAddress {
            // A bracketed IPv6 end such as "[::1]:53" gives host ::1 and port 53. A port that is
            // not a number becomes 0.
            val host = value.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val port = value.substringAfterLast(':').toIntOrNull() ?: 0
            return InetSocketAddress(InetAddress.getByName(host), port)
        }

        private fun ipv4(address: String): Long =
            address.split('.').fold(0L) { acc, part -> (acc shl 8) or part.toLong() }

        /** IPv4 space minus PRIVATE_RANGES, as the fewest CIDR blocks. */
        fun publicRoutes(): List<Pair<String, Int>> {
            val excluded = PRIVATE_RANGES.map { (address, prefix) -> ipv4(address) to prefix }
            val routes = mutableListOf<Pair<String, Int>>()
            fun split(start: Long, prefix: Int) {
                val end = start + (1L shl (32 - prefix)) - 1
                val overlapping = excluded.filter { (base, p) -> base <= end && base + (1L shl (32 - p)) - 1 >= start }
                when {
                    overlapping.isEmpty() -> routes += listOf(24, 16, 8, 0)
                        .joinToString(".") { ((start shr it) and 0xff).toString() } to prefix
                    overlapping.any { (base, p) -> p <= prefix && base <= start } -> Unit
                    else -> {
                        split(start, prefix + 1)
                        split(start + (1L shl (31 - prefix)), prefix + 1)
                    }
                }
            }
            split(0L, 0)
            return routes
        }
    }
}
