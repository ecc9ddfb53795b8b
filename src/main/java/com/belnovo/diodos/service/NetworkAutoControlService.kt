/*
 * Watches the device's non-VPN internet networks through ConnectivityManager, keeps a map of each
 * network's type and validation state, and picks one best network type from that map. When the
 * chosen type changes, it starts the proxy service on mobile data or stops it on a WiFi network
 * that matches a user-defined exclusion list, depending on the auto-control switches in
 * ServiceStore. Callback events go to onNetworkStateChanged and onNetworkLost, which update
 * activeNetworks and call reevaluateBestNetwork either at once or after a delay on the main-looper
 * handler. WiFi matching builds a NetworkInfo (IP, gateway, subnet, DNS) from link properties,
 * IPv4 first, and tests it against semicolon-separated rules.
 */
package com.belnovo.diodos.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.belnovo.diodos.common.log.Log
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore

/**
 * Long-running foreground service whose state lives only in memory (activeNetworks,
 * currentNetworkType, the pending runnable) and is rebuilt from the system each time onCreate
 * runs.
 */
class NetworkAutoControlService : Service() {

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var serviceStore: ServiceStore
    /**
     * Best network type from the last reevaluateBestNetwork call; it starts at NONE, so the first
     * evaluation that finds any network counts as a change and triggers an action.
     */
    private var currentNetworkType: NetworkType = NetworkType.NONE

    override fun onCreate() {
        super.onCreate()

        // Initialize basic components
        serviceStore = ServiceStore(this)
        // The non-null assertion makes onCreate throw if the system returns no
        // ConnectivityManager, since every later step depends on it.
        connectivityManager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)!!
        ContextCompat.getSystemService(this, WifiManager::class.java) // Initialize but unused for now

        // Create foreground notification to keep service alive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are required from Android O onward; low importance and
            // disabled badge, lights, vibration and sound keep the ongoing notification quiet.
            NotificationChannel(CHANNEL, "网络自动控制", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(this)
            }
        }

        val notification = NotificationCompat.Builder(this, CHANNEL).apply {
            setContentTitle("网络自动控制")
            setContentText("正在监听网络变化")
            setSmallIcon(R.drawable.ic_logo_service)
            setOngoing(true)
            setSilent(true)
            setShowWhen(false)
        }
        // This must follow channel creation because the builder refers to CHANNEL; 1002 is the
        // notification id this service posts under.
        startForeground(1002, notification.build())

        // Register network callback for global network changes via Android's ConnectivityManager
        // This monitors all non-VPN network interface changes at the OS level (cellular, WiFi)
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        // onAvailable reports a network as a non-validation event and onCapabilitiesChanged as a
        // validation event; onNetworkStateChanged re-evaluates a known network only for the
        // latter.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                mainHandler.post { onNetworkStateChanged(network, false) }
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                mainHandler.post { onNetworkStateChanged(network, true) }
            }

            override fun onLost(network: Network) {
                mainHandler.post { onNetworkLost(network) }
            }
        }
        try {
            // Registration and the initial scan share one try block, so a failed registration also
            // skips seeding activeNetworks, and the service stays in the foreground with an empty
            // map and currentNetworkType NONE.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
            initializeNetworkState()
        } catch (e: Exception) {
            Log.w("Failed to register network callback: $e", e)
        }
    }

    /**
     * Kind of network used for auto control decisions
     */
    enum class NetworkType {
        /**
         * NONE means no usable WiFi or cellular network; getNetworkType also returns it for other
         * transports, which keeps those networks out of activeNetworks.
         */
        NONE,
        WIFI,
        MOBILE
    }

    // Network state tracking for better change detection
    data class NetworkState(
        val type: NetworkType,
        var isValidated: Boolean
    )

    /**
     * Initializes the current network state for comparison
     */
    private fun initializeNetworkState() {
        try {
            // Seeds activeNetworks with the networks already up, skipping VPN transports to match
            // the NOT_VPN request, so the first evaluation sees the same set the callback tracks;
            // networks of type NONE are left out.
            connectivityManager.allNetworks.forEach { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    val type = getNetworkType(network)
                    if (type != NetworkType.NONE) {
                        activeNetworks[network] = NetworkState(
                            type = type,
                            isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        )
                    }
                }
            }

            // One evaluation after seeding sets currentNetworkType from the networks present at
            // start and may start or stop the service right away.
            reevaluateBestNetwork()
        } catch (e: Exception) {
            Log.w("Failed to initialize network state: $e", e)
        }
    }

    /**
     * Determines the network type from its transports, WiFi taking precedence over mobile data
     */
    private fun getNetworkType(network: Network): NetworkType {
        // WiFi is checked before cellular, so a network reporting both transports is WIFI; a null
        // capabilities result gives NONE.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return when {
            capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            else -> NetworkType.NONE
        }
    }

    // Timer-related fields for delayed checks
    private var pendingCheckRunnable: Runnable? = null
    /**
     * Main-looper handler that runs the network callback events and the delayed re-evaluation
     * runnable, so activeNetworks and currentNetworkType are only touched on the main thread.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // Track all active networks and their validation state
    private val activeNetworks = mutableMapOf<Network, NetworkState>()

    /**
     * Network monitoring callback for GLOBAL network interface changes
     *
     * This callback monitors network interface events at the ANDROID OS level,
     * NOT at the Clash core level. It detects:
     * - WiFi connection/disconnection
     * - Mobile data connection/disconnection
     * - Network validation status changes
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Monitors network interface changes and triggers appropriate actions
     *
     * This is called when Android detects network interface changes at the OS level.
     * It does NOT monitor Clash core network state changes.
     */
    fun onNetworkStateChanged(network: Network, isValidationEvent: Boolean) {
        // Only networks already in activeNetworks take the update path; unknown ones are added
        // only if their type is WIFI or MOBILE.
        val currentState = activeNetworks[network]

        if (currentState != null) {
            // Known network - check for state changes
            val networkType = getNetworkType(network)
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            val isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false

            // A change of type or validation is always stored, but re-evaluation runs only when a
            // capabilities event turns an unvalidated network validated; losing validation or
            // changing type is stored without re-evaluation until a later event triggers one.
            if (currentState.type != networkType || currentState.isValidated != isValidated) {
                activeNetworks[network] = NetworkState(networkType, isValidated)
                if (isValidationEvent && !currentState.isValidated && isValidated) {
                    reevaluateBestNetwork()
                }
            }
        } else {
            // New network - check if it's worth to add
            val networkType = getNetworkType(network)
            // A new WIFI or MOBILE network is stored whatever its validation state and triggers an
            // immediate re-evaluation, which may pick it as best.
            if (networkType != NetworkType.NONE) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                val isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false

                // Add to active networks
                activeNetworks[network] = NetworkState(networkType, isValidated)
                reevaluateBestNetwork()
            }
        }
    }

    /**
     * Handles network losses and finds better networks to replace them
     */
    fun onNetworkLost(network: Network) {
        // remove returns null for networks that were never tracked (VPN or other types), so their
        // loss schedules nothing.
        val lostState = activeNetworks.remove(network)

        // Re-evaluation waits 1.5 s so that networks dropping together are handled in one pass;
        // another loss within that time cancels and restarts the wait.
        if (lostState != null) {
            // Delay re-evaluation to give the system time to stabilize after disconnection
            scheduleNetworkReevaluation(1500)
        }
    }

    /**
     * Re-evaluates all active networks and selects the best one
     */
    private fun reevaluateBestNetwork() {
        val previousNetworkType = currentNetworkType
        // Kept separately because the NONE branch below needs to know whether any mobile network
        // exists even when none was chosen.
        val anyMobileNetwork = activeNetworks.values.find {
            it.type == NetworkType.MOBILE
        }
        // Priority order is validated WiFi, validated mobile, any WiFi, any mobile. For example,
        // an unvalidated WiFi plus a validated mobile network gives MOBILE; once the WiFi
        // validates it becomes WIFI. Within one tier the first match in map iteration order wins,
        // which has no effect since only the type is used.
        val newBestNetwork = activeNetworks.values.find {
            it.type == NetworkType.WIFI && it.isValidated
        } ?: activeNetworks.values.find {
            it.type == NetworkType.MOBILE && it.isValidated
        } ?: activeNetworks.values.find {
            it.type == NetworkType.WIFI
        } ?: anyMobileNetwork

        // With an empty map every find returns null and the type becomes NONE; entries of type
        // NONE are never stored, so the type check only guards that case.
        currentNetworkType = if (newBestNetwork != null && newBestNetwork.type != NetworkType.NONE) {
            newBestNetwork.type
        } else {
            NetworkType.NONE
        }

        // Trigger service actions based on best network changes
        if (previousNetworkType != currentNetworkType) {
            when (currentNetworkType) {
                NetworkType.MOBILE -> {
                    val isRunning = isServiceRunning()
                    handleMobileConnection(previousNetworkType, isRunning)
                }
                NetworkType.NONE -> {
                    isServiceRunning()
                    handleNetworkDisconnection(previousNetworkType)
                }
                NetworkType.WIFI -> {
                    val isRunning = isServiceRunning()
                    handleWifiConnection(isRunning)
                }
            }
        } else if (currentNetworkType == NetworkType.NONE && previousNetworkType == NetworkType.NONE && anyMobileNetwork != null) {
            // No network selected yet although a mobile network is present
            if (serviceStore.autoControlOnMobile) {
                // Checks again after one second while mobile auto control is on, so a later
                // evaluation can act once a mobile network is selected.
                scheduleNetworkReevaluation(1000)
            }
        }
    }

    /**
     * Schedules a delayed network re-evaluation to handle stability issues
     */
    private fun scheduleNetworkReevaluation(delayMillis: Long) {
        // Cancels any earlier pending check so at most one delayed re-evaluation is queued and the
        // last caller's delay wins. Example: a loss schedules 1500 ms, then a NONE result 1000 ms
        // later reschedules with 1000 ms, so evaluation runs 1000 ms after the second call.
        pendingCheckRunnable?.let { mainHandler.removeCallbacks(it) }

        pendingCheckRunnable = Runnable {
            reevaluateBestNetwork()
        }

        // The runnable runs on the main looper; onDestroy removes it, so a pending check does not
        // run after destruction.
        mainHandler.postDelayed(pendingCheckRunnable!!, delayMillis)
    }

    /**
     * Handles mobile data connection events
     */
    private fun handleMobileConnection(previousNetworkType: NetworkType, isServiceRunning: Boolean) {
        // Does nothing unless mobile auto control is on, no validated WiFi is tracked and the
        // service is not already running; it only ever starts the service, never stops it.
        if (!serviceStore.autoControlOnMobile) return
        val wifiNetwork = activeNetworks.values.find { it.type == NetworkType.WIFI && it.isValidated }
        if (wifiNetwork != null) return
        
        // Before starting, a connected WiFi that matches the exclusion list blocks the start, so
        // the service is not brought up while an excluded WiFi is present.
        if (!isServiceRunning) {
            // Check if WiFi blacklist is active - if so, don't start VPN on mobile data
            if (isWifiConnectedAndBlacklisted()) {
                return
            }
            
            startServiceWithPermissionCheck()
        }
    }

    /**
     * Handles network disconnection events
     */
    private fun handleNetworkDisconnection(previousNetworkType: NetworkType) {
        // Called when the best type becomes NONE; it never stops the service and only schedules a
        // re-check while a mobile network is still tracked and mobile auto control is on.
        val hasMobileNetwork = activeNetworks.values.any { it.type == NetworkType.MOBILE }
        if (serviceStore.autoControlOnMobile && hasMobileNetwork) {
            scheduleNetworkReevaluation(1500)
        }
    }

    /**
     * Starts the service if the VPN permission is not needed or already granted
     */
    private fun startServiceWithPermissionCheck() {
        // VPN permission is only needed when VPN mode is enabled
        val uiStore = UiStore(this)
        // When VPN mode is on, VpnService.prepare returns a non-null Intent if the user has not
        // yet granted consent; the service cannot show that prompt here, so it only logs and gives
        // up.
        val needsVpnPermission = uiStore.enableVpn && VpnService.prepare(this) != null

        if (needsVpnPermission) {
            Log.w("VPN permission not granted, cannot auto-start VPN service")
            Log.w("User needs to manually start the service or check VPN always-on settings")
            return
        }

        // A non-null result from startClashService is treated as a permission request that cannot
        // be handled here, so it is only logged.
        val permissionNeeded = startClashService()
        if (permissionNeeded != null) {
            Log.w("VPN permission required for auto start, cannot start automatically")
            Log.w("Please manually start the service or ensure VPN always-on is properly configured")
        }
    }

    /**
     * Checks whether the service currently has a profile loaded
     */
    private fun isServiceRunning(): Boolean {
        return try {
            // Running means StatusClient reports a current profile; any exception counts as not
            // running.
            StatusClient(this).currentProfile() != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Handles WiFi connection events
     */
    private fun handleWifiConnection(isServiceRunning: Boolean) {
        // Only stops the service on an excluded WiFi; joining any other WiFi leaves the service as
        // it is, and nothing happens when WiFi auto control is off.
        if (!serviceStore.autoControlOnWifi) return

        val currentNetwork = getCurrentWifiNetworkInfo()
        val isBlacklisted = isNetworkInBlacklist(currentNetwork)
        // Check if current WiFi network is in exclusion list
        if (isBlacklisted) {
            // Current WiFi is blacklisted - close VPN if it's running
            if (isServiceRunning) {
                stopClashService()
            }
        }
    }

    /**
     * Snapshot of one WiFi link's address data that is compared against exclusion rules; subnet is
     * the coarse string built by calculateIPv4Subnet or calculateIPv6Subnet, and dns holds only
     * servers of the same address family as ipAddress.
     */
    data class NetworkInfo(
        val ipAddress: String?,
        val gateway: String?,
        val subnet: String?,
        val dns: List<String>
    ) {
        override fun toString(): String {
            return "IP: $ipAddress, Gateway: $gateway, Subnet: $subnet, DNS: ${dns.joinToString(",")}"
        }
    }
    
    /**
     * Get current WiFi network information including gateway, IP, and DNS
     * Prioritizes IPv4 network info over IPv6
     */
    @Suppress("DEPRECATION")
    private fun getCurrentWifiNetworkInfo(): NetworkInfo? {
        return try {
            // Returns data for the first WiFi-transport network whose link yields addresses;
            // networks without capabilities or link properties are skipped.
            val allNetworks = connectivityManager.allNetworks
            
            for (network in allNetworks) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                val linkProperties = connectivityManager.getLinkProperties(network)
                
                if (networkCapabilities != null && linkProperties != null) {
                    // Check if this is a WiFi network
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // Skip if this is a TUN interface
                        if (linkProperties.interfaceName?.startsWith("tun") == true) {
                            continue
                        }
                        
                        // Also check for TUN IP address range
                        val hasVpnAddress = linkProperties.linkAddresses.any { linkAddr ->
                            linkAddr.address.hostAddress?.startsWith("172.19.0") == true
                        }
                        // A WiFi network carrying an address that starts with this prefix is
                        // skipped in the same way as a tun-named interface.
                        if (hasVpnAddress) {
                            continue
                        }
                        
                        // Found actual WiFi network, extract info with IPv4 priority
                        val networkInfo = getNetworkInfoWithIPv4Priority(linkProperties)
                        // A WiFi link with no IPv4 or IPv6 address gives null, and the loop moves
                        // on to the next network.
                        if (networkInfo != null) {
                            return networkInfo
                        }
                    }
                }
            }
            
            // If we reach here, no actual WiFi network was found
            Log.w("No current WiFi network found")
            // Null means no suitable WiFi, and every caller treats that as not excluded.
            null
        } catch (e: Exception) {
            Log.w("Failed to get current WiFi network info: $e", e)
            null
        }
    }
    
    companion object {
        /**
         * Id of the notification channel created in onCreate and used by the foreground
         * notification.
         */
        private const val CHANNEL = "network_auto_control"

        /**
         * Calculate IPv4 subnet from IP address and prefix length
         */
        private fun calculateIPv4Subnet(prefixLength: Int, ipAddress: String?): String? {
            if (ipAddress == null) return null
            
            return try {
                val parts = ipAddress.split(".")
                if (parts.size != 4) return null
                
                when {
                    prefixLength >= 24 -> "${parts[0]}.${parts[1]}.${parts[2]}.0/24"
                    prefixLength >= 16 -> "${parts[0]}.${parts[1]}.0.0/16"
                    prefixLength >= 8 -> "${parts[0]}.0.0.0/8"
                    else -> "0.0.0.0/0"
                }
            } catch (e: Exception) {
                Log.w("Failed to calculate IPv4 subnet: $e", e)
                null
            }
        }
        
        /**
         * Calculate IPv6 subnet from IP address and prefix length
         */
        private fun calculateIPv6Subnet(prefixLength: Int, ipAddress: String?): String? {
            if (ipAddress == null) return null
            
            return try {
                // Appends the prefix length to the address
                when {
                    // The result is the full address with its prefix length, e.g. fe80::1 with 64
                    // gives fe80::1/64, so an exclusion subnet item must match that text exactly.
                    prefixLength >= 64 -> "$ipAddress/$prefixLength"
                    else -> "$ipAddress/$prefixLength"
                }
            } catch (e: Exception) {
                Log.w("Failed to calculate IPv6 subnet: $e", e)
                null
            }
        }

        private fun isIPv4(address: String): Boolean {
            return address.contains(".") && !address.contains(":")
        }

        /**
         * Extract network information with IPv4 priority over IPv6
         */
        private fun getNetworkInfoWithIPv4Priority(linkProperties: LinkProperties): NetworkInfo? {
        // Two independent passes, IPv4 first, returning as soon as an IPv4 address is found; an
        // exception in the first pass is logged and the IPv6 pass still runs.
        try {
            // First try to find IPv4 address
            val ipv4Network = linkProperties.linkAddresses.find { linkAddress ->
                val address = linkAddress.address.hostAddress
                address != null && isIPv4(address)
            }
            
            if (ipv4Network != null) {
                // The gateway is taken from the first default route whose gateway is IPv4 and
                // stays null if there is none; the subnet uses this address's own prefix length.
                val ipAddress = ipv4Network.address.hostAddress
                // Find IPv4 gateway
                val gateway = linkProperties.routes
                    .find { route ->
                        route.isDefaultRoute && route.gateway?.hostAddress?.let { gw -> isIPv4(gw) } == true
                    }?.gateway?.hostAddress
                
                val subnet = calculateIPv4Subnet(ipv4Network.prefixLength, ipAddress)
                // Get IPv4 DNS servers
                val dnsServers = linkProperties.dnsServers
                    .mapNotNull { it.hostAddress }
                    .filter { dns -> isIPv4(dns) }
                
                
                val result = NetworkInfo(
                    ipAddress = ipAddress,
                    gateway = gateway,
                    subnet = subnet,
                    dns = dnsServers
                )
                
                return result
            }
        } catch (e: Exception) {
            Log.w("Failed to extract IPv4 network info: $e", e)
        }
        
        // If no IPv4 available, try IPv6 as fallback
        try {
            val ipv6Network = linkProperties.linkAddresses.find { linkAddress ->
                val address = linkAddress.address.hostAddress
                // Any address containing a colon counts as IPv6, link-local ones included, and the
                // first in linkAddresses order is used.
                address != null && address.contains(":") // IPv6 detection
            }
            
            if (ipv6Network != null) {
                val ipAddress = ipv6Network.address.hostAddress
                // Find IPv6 gateway
                val gateway = linkProperties.routes
                    .find { route ->
                        route.isDefaultRoute && route.gateway?.hostAddress?.let { gw -> gw.contains(":") } == true
                    }?.gateway?.hostAddress
                
                val subnet = calculateIPv6Subnet(ipv6Network.prefixLength, ipAddress)
                // Get IPv6 DNS servers
                val dnsServers = linkProperties.dnsServers
                    .mapNotNull { it.hostAddress }
                    .filter { dns -> dns.contains(":") }
                
                
                val result = NetworkInfo(
                    ipAddress = ipAddress,
                    gateway = gateway,
                    subnet = subnet,
                    dns = dnsServers
                )
                
                return result
            }
        } catch (e: Exception) {
            Log.w("Failed to extract IPv6 network info: $e", e)
        }
        
        // Null only when the link has neither kind of address or both passes failed.
        return null
    }
    }
    
    /**
     * Checks whether the current WiFi network is in the blacklist
     */
    private fun isWifiConnectedAndBlacklisted(): Boolean {
        // Returns false when WiFi auto control is off, when no suitable WiFi is found or when the
        // check throws, so only a confirmed match blocks the mobile start.
        return try {
            // 只有当黑名单控制开关开启时才检测
            if (!serviceStore.autoControlOnWifi) {
                return false
            }
            
            val currentNetwork = getCurrentWifiNetworkInfo()
            if (currentNetwork == null) {
                return false
            }
            
            val isBlacklisted = isNetworkInBlacklist(currentNetwork)
            isBlacklisted
        } catch (e: Exception) {
            Log.w("Failed to check WiFi blacklist status: $e", e)
            false
        }
    }
    
    /**
     * Check if current WiFi network exists in exclusion list
     * Format: ip:10.54.71,dns:223.5.5.5
     *         subnet:10.54.71.0/24,gateway:10.54.71.1;ip:192.168.1,dns:8.8.8.8
     * Rules: Separated by ';', key:value items separated by ',', a rule matches when all its items match
     */
    private fun isNetworkInBlacklist(wifiNetworkInfo: NetworkInfo?): Boolean {
        if (wifiNetworkInfo == null) {
            return false
        }
        
        // Rules come from ServiceStore as one string; a blank string turns exclusion off.
        val excludeList = serviceStore.networkBlacklist
        if (excludeList.isBlank()) {
            return false
        }
        
        // Empty segments from stray or trailing semicolons are dropped.
        val networkRules = excludeList.split(";").mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }
        
        for (networkRule in networkRules) {
            // Items are split only at the first colon, so values containing colons stay whole, and
            // keys are trimmed and lowercased. Items with no colon map to an empty key and are
            // discarded; a key repeated within one rule keeps its last value.
            val networkItems = networkRule.split(",").associate { item ->
                val (key, value) = item.split(":", limit = 2).let {
                    if (it.size == 2) it[0].trim().lowercase() to it[1].trim() else "" to ""
                }
                key to value
            }.filterKeys { it.isNotEmpty() }
            
            if (networkItems.isEmpty()) continue
            
            val ruleMatches = networkItems.all { (key, value) ->
                when (key) {
                    "subnet" -> wifiNetworkInfo.subnet == value
                    "gateway" -> wifiNetworkInfo.gateway == value
                    "ip" -> wifiNetworkInfo.ipAddress?.let { ip ->
                        ip.startsWith(value) && (value.isEmpty() || value.last() in ".:" ||
                            ip.getOrNull(value.length)?.let { c -> c == '.' || c == ':' } ?: true)
                    } == true
                    "dns" -> wifiNetworkInfo.dns.contains(value)
                    else -> {
                        Log.w("Unknown network pattern key: $key")
                        false
                    }
                }
            }
            
            if (ruleMatches) {
                return true
            }
        }
        
        return false
    }

    override fun onDestroy() {
        // Unregisters the callback and cancels any posted event or pending re-evaluation so that
        // no events or delayed runs reach the service afterwards; unregister errors, such as when
        // registration failed in onCreate, are only logged.
        super.onDestroy()

        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w("Failed to unregister network callback: $e", e)
            }
        }
        networkCallback = null

        mainHandler.removeCallbacksAndMessages(null)
        pendingCheckRunnable = null

        activeNetworks.clear()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored because all setup happens in onCreate.
        return START_STICKY
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
