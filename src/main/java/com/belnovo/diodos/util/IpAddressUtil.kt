package com.belnovo.diodos.util

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds only immutable vals, so its members can be called from any coroutine. The one shared
 * resource is the client's connection pool, which resetIpClientConnections clears.
 */
object IpAddressUtil {
    
    /**
     * Common result for every lookup path. Only ip is required. The parsers fill the other fields
     * from whatever keys their service sends, and optString turns a missing key into an empty
     * string rather than null, so an empty field usually means the service left it out. isLocal is
     * true only for the fallback record that getCurrentIpInfo builds from the interface address.
     */
    data class IpInfo(
        val ip: String,
        val countryCode: String? = null,
        val country: String? = null,
        val region: String? = null,
        val city: String? = null,
        val isp: String? = null,
        val org: String? = null,
        val asn: String? = null,
        val timezone: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val isLocal: Boolean = false
    )
    
    /**
     * Shared by every request in this object. Connecting and each read are limited to 10 seconds,
     * which bounds how long one unresponsive service holds up the fallback loops.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    /**
     * Ordered fallback table: earlier entries are tried first by both getPublicIpInfo and
     * fetchIpInfoFromServices. getPublicIpInfo fetches each URL as written, which reports on the
     * caller's own address. fetchIpInfoFromServices only matches the URL by substring to build a
     * per-IP URL, so a new entry needs a matching branch there or it is skipped for per-IP
     * lookups. Each parser must return null on an unusable body so the loop continues.
     */
    private val ipServices = listOf(
        "http://ip-api.com/json/" to ::parseIpApi,
        "https://get.geojs.io/v1/ip/geo/" to ::parseGeoJs,
        "https://api.ip.sb/geoip/" to ::parseIpSb,
        "https://ipwho.is/" to ::parseIpwhoIs,
        "https://ipapi.co/json/" to ::parseIpApiCo,
        "https://ipinfo.io/json/" to ::parseIpInfoIo
    )
    
    /**
     * Returns the first parsed result in table order. A service is skipped on any exception
     * (timeout, DNS failure), a non-2xx status, a null body or a parser returning null, and null
     * comes back only after every entry has failed. Runs on Dispatchers.IO because execute()
     * blocks the thread.
     */
    suspend fun getPublicIpInfo(): IpInfo? = withContext(Dispatchers.IO) {
        
        // Try each service until one succeeds
        for ((url, parser) in ipServices) {
            try {
                
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Diodos/1.0")
                    .build()
                
                // use closes the response on every exit, including the early return of a parsed
                // result. The body is read into a string once, before the status check, so it can
                // either be parsed or be logged as the error body.
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    
                    if (response.isSuccessful && body != null) {
                        
                        // parser is the function reference paired with this URL, so each body
                        // reaches the parser that knows that service's field names.
                        val ipInfo = parser(body)
                        if (ipInfo != null) {
                            // Non-local return out of the whole withContext block, which ends the
                            // loop at the first success.
                            return@withContext ipInfo
                        } else {
                            Log.w("IpAddressUtil", "Failed to parse response from $url")
                        }
                    } else {
                        Log.w("IpAddressUtil", "HTTP error from $url: ${response.code} - ${response.message}")
                        if (body != null) {
                            Log.w("IpAddressUtil", "Error response body: $body")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("IpAddressUtil", "Failed to get IP from $url", e)
            }
        }
        
        Log.w("IpAddressUtil", "All IP services failed")
        /**
         * Reached only when no service produced a result.
         */
        null
    }
    
    /**
     * Resolve a hostname to an IPv4 address via DNS-over-HTTPS (Cloudflare, then Google)
     */
    private fun resolveHostWithExternalDns(hostname: String): String? {
        // 1. Try Cloudflare DNS
        try {
            // The hostname is placed into the query string as given. Because the resolver is
            // addressed by IP, this request needs no DNS lookup of its own.
            val url = "https://1.1.1.1/dns-query?name=$hostname&type=A"
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/dns-json")
                .addHeader("User-Agent", "Diodos/1.0")
                .build()
            // Google is consulted only when this request throws, returns a non-2xx status or has
            // no body. Any body from a successful response returns from the function below,
            // whether or not it holds an A record.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        try {
                            val json = org.json.JSONObject(body)
                            // Answer is absent when the name has no records. optJSONArray then
                            // gives null and the loop is skipped.
                            val answers = json.optJSONArray("Answer")
                            if (answers != null && answers.length() > 0) {
                                // Iterate to find A record (type 1)
                                for (i in 0 until answers.length()) {
                                    val answer = answers.getJSONObject(i)
                                    if (answer.optInt("type") == 1) { // Type A
                                        return answer.optString("data")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("IpAddressUtil", "Failed to parse Cloudflare DNS response", e)
                        }
                        // A Cloudflare response body ends the lookup, even without an A record
                        return null
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("IpAddressUtil", "Failed to resolve with Cloudflare DNS: $hostname", e)
        }
        
        // 2. Try Google DNS
        try {
            // The response has the same JSON shape as Cloudflare's, so parsing mirrors the block
            // above. Any failure here leaves null as the final result.
            val url = "https://8.8.8.8/resolve?name=$hostname&type=A"
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Diodos/1.0")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        try {
                            val json = org.json.JSONObject(body)
                            val answers = json.optJSONArray("Answer")
                            if (answers != null && answers.length() > 0) {
                                // Iterate to find A record (type 1)
                                for (i in 0 until answers.length()) {
                                    val answer = answers.getJSONObject(i)
                                    if (answer.optInt("type") == 1) { // Type A
                                        return answer.optString("data")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("IpAddressUtil", "Failed to parse Google DNS response", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("IpAddressUtil", "Failed to resolve with Google DNS: $hostname", e)
        }
        
        // Both resolvers failed, or Google returned no A record.
        return null
    }
    

    
    /**
     * Get the first site-local IPv4 address of an active, non-loopback interface
     */
    fun getLocalIpAddress(): String? {
        // Returns the first match in the order the platform enumerates interfaces and addresses.
        // With several qualifying interfaces up, that order decides which address wins.
        try {
            // Simply iterate network interfaces
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                
                // Down interfaces and loopback interfaces are skipped whole.
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    
                    // isSiteLocalAddress limits IPv4 results to the private ranges 10/8, 172.16/12
                    // and 192.168/16. An interface that holds only a public or carrier-grade
                    // address therefore yields nothing.
                    if (!address.isLoopbackAddress && address.isSiteLocalAddress) {
                        // hostAddress is the textual form. IPv6 text uses colons, so the dot test
                        // below screens it out, and the 127. prefix is refused as well.
                        val ip = address.hostAddress
                        // Only IPv4 addresses are accepted
                        if (ip != null && ip.contains(".") && !ip.startsWith("127.")) {
                            return ip
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Enumeration can throw SocketException. It is logged and null is returned, the same
            // result as finding no match.
            Log.e("IpAddressUtil", "Failed to get local IP", e)
        }
        return null
    }

    /**
     * Get current network IP info
     * 1. Get local IP
     * 2. Query public IP info
     */
    suspend fun getCurrentIpInfo(): IpInfo? = withContext(Dispatchers.IO) {
        // The local address is read first but used only when the public lookup fails. A successful
        // public result is returned without it, so isLocal stays false in that case.
        val localIp = getLocalIpAddress()
        
        // Get public info from IP services
        val publicInfo = getPublicIpInfo()
        
        // If public lookup failed but we have local IP, return local info
        if (publicInfo == null && localIp != null) {
             return@withContext IpInfo(
                 ip = localIp,
                 isLocal = true
             )
        }
        
        // If public lookup succeeded, return it
        publicInfo
    }
    
    /**
     * Resolve a server address and get IP info for it
     */
    suspend fun getServerIpInfo(
        serverAddress: String,
    ): IpInfo? = withContext(Dispatchers.IO) {
        
        // Steps run in order: resolve the address, where an IPv4 literal passes through unchanged,
        // then look up that IP through the per-IP service table. Null at either step ends the call
        // with null. The catch turns any other exception into null.
        try {
            
            // Resolve hostname to IP if needed
            val resolvedIp = resolveHostToIp(serverAddress)
            
            if (resolvedIp == null) {
                Log.w("IpAddressUtil", "Failed to resolve host: $serverAddress")
                return@withContext null
            }
            
            // Uses the resolved address rather than serverAddress, because the per-IP URLs embed
            // an address.
            val ipInfo = fetchIpInfoFromServices(resolvedIp)
            
            if (ipInfo == null) {
                Log.w("IpAddressUtil", "All IP services failed for $serverAddress")
                null
            } else {
                ipInfo
            }
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to get server IP info for $serverAddress", e)
            null
        }
    }
    
    /**
     * Get current IP info from the Cloudflare trace endpoint
     */
    suspend fun getDirectIpInfo(): IpInfo? = withContext(Dispatchers.IO) {
        // Single request with no fallback. A non-2xx status, a missing body or an IOException such
        // as a timeout gives null.
        try {
            val request = Request.Builder()
                .url("https://www.cloudflare.com/cdn-cgi/trace")
                .addHeader("User-Agent", "Diodos/1.0")
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The body is plain text rather than JSON, so it goes to parseCloudflareTrace
                    // instead of the service parsers.
                    response.body?.string()?.let { parseCloudflareTrace(it) }
                } else {
                    null
                }
            }
        } catch (e: IOException) {
            Log.w("IpAddressUtil", "Cloudflare trace failed", e)
            null
        }
    }
    
    internal fun parseCloudflareTrace(responseText: String): IpInfo? {
        val data = responseText.lineSequence()
            .map { it.trim() }
            .filter { it.contains('=') }
            .associate { 
                val key = it.substringBefore('=')
                // The default argument applies only when there is no '=', which the filter above
                // already rules out.
                val value = it.substringAfter('=', it)
                key to value
            }

        val ip = data["ip"]?.takeIf { it.isNotBlank() && (it.contains('.') || it.contains(':')) }
        if (ip != null) {
            return IpInfo(
                ip = ip,
                countryCode = data["loc"]?.takeIf { it.isNotBlank() }
            )
        }
        return null
    }
    
    /**
     * Get IP info for a specific IP address
     */
    suspend fun getIpInfo(ipAddress: String): IpInfo? = withContext(Dispatchers.IO) {
        // Validate IP address
        if (!isValidIpAddress(ipAddress)) {
            // Anything other than four dotted decimal parts in 0..255 is rejected before any
            // request, including IPv6 literals and hostnames. getServerIpInfo is the entry point
            // that accepts names.
            Log.w("IpAddressUtil", "Invalid IP address: $ipAddress")
            return@withContext null
        }
        
        // Only the per-IP table is used; getPublicIpInfo is never consulted.
        fetchIpInfoFromServices(ipAddress)
    }
    
    /**
     * evictAll closes the idle connections held in the shared client's pool, so later requests
     * from any method here open fresh sockets. Calls already in flight keep their connections.
     */
    fun resetIpClientConnections() {
        try {
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.w("IpAddressUtil", "Failed to reset IP client connections", e)
        }
    }
    
    /**
     * Fetch IP info from services with fallback support
     */
    private fun fetchIpInfoFromServices(
        ipAddress: String,
    ): IpInfo? {
        
        // Try each service until one succeeds
        for ((serviceUrl, parser) in ipServices) {
            // Build URL to query specific IP
            val requestUrl = when {
                // Each branch rebuilds the URL for the given address in that service's own path
                // layout. The ip-api.com field list covers every key parseIpApi reads, including
                // status and message. A table entry with no matching branch reaches continue and
                // is skipped.
                serviceUrl.contains("ip-api.com") -> "http://ip-api.com/json/$ipAddress?fields=status,message,country,countryCode,region,regionName,city,lat,lon,timezone,isp,org,as,query"
                serviceUrl.contains("get.geojs.io") -> "https://get.geojs.io/v1/ip/geo/$ipAddress.json"
                serviceUrl.contains("ipwho.is") -> "https://ipwho.is/$ipAddress"
                serviceUrl.contains("api.ip.sb") -> "https://api.ip.sb/geoip/$ipAddress"
                serviceUrl.contains("ipapi.co") -> "https://ipapi.co/$ipAddress/json/"
                serviceUrl.contains("ipinfo.io") -> "https://ipinfo.io/$ipAddress/json/"
                else -> continue
            }
            
            try {
                
                val request = Request.Builder()
                    .url(requestUrl)
                    .addHeader("User-Agent", "Diodos/1.0")
                    .build()
                
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    
                    if (response.isSuccessful && body != null) {
                        
                        // Unlike getPublicIpInfo, a parser returning null is not logged here; the
                        // loop simply moves on to the next service.
                        val ipInfo = parser(body)
                        if (ipInfo != null) {
                            return ipInfo
                        }
                    } else {
                        Log.w("IpAddressUtil", "HTTP error from $requestUrl: ${response.code} - ${response.message}")
                        if (body != null) {
                            Log.w("IpAddressUtil", "Error response body: $body")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("IpAddressUtil", "Failed to get IP info from $requestUrl", e)
            }
        }
        
        return null
    }
    
    /**
     * Parse ip-api.com response format
     */
    private fun parseIpApi(json: String): IpInfo? {
        // ip-api.com can report failure inside a 200 body with status fail. The callers' HTTP
        // check does not see this, so this check turns it into null and the next service is tried.
        return try {
            val jsonObj = JSONObject(json)
            
            // Check if API call was successful
            if (jsonObj.optString("status") == "fail") {
                val errorMessage = jsonObj.optString("message", "Unknown error")
                Log.w("IpAddressUtil", "ip-api.com API failed: $errorMessage")
                return null
            }
            
            // query carries the looked-up address. getString throws if it is missing, which sends
            // control to the catch below and yields null.
            val ip = jsonObj.getString("query")
            val countryCode = jsonObj.optString("countryCode")
            val country = jsonObj.optString("country")
            val region = jsonObj.optString("regionName")
            val city = jsonObj.optString("city")
            val isp = jsonObj.optString("isp")
            val org = jsonObj.optString("org")
            val asn = jsonObj.optString("as")
            val timezone = jsonObj.optString("timezone")
            // optDouble gives NaN when the key is absent or not numeric. takeIf maps that NaN to
            // null, so a missing coordinate is stored as null rather than NaN.
            val lat = jsonObj.optDouble("lat").takeIf { !it.isNaN() }
            val lon = jsonObj.optDouble("lon").takeIf { !it.isNaN() }
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = lat,
                longitude = lon
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse ip-api.com response", e)
            null
        }
    }
    
    /**
     * Parse get.geojs.io response format
     */
    private fun parseGeoJs(json: String): IpInfo? {
        return try {
            val jsonObj = JSONObject(json)
            
            
            val ip = jsonObj.getString("ip")
            val countryCode = jsonObj.optString("country_code")
            val country = jsonObj.optString("country")
            val region = jsonObj.optString("region")
            val city = jsonObj.optString("city")
            val isp = jsonObj.optString("organization_name")
            val org = jsonObj.optString("organization")
            // optInt yields 0 when asn is missing or unparsable, so asn is stored as the string
            // "0" in that case rather than null.
            val asn = jsonObj.optInt("asn").toString()
            val timezone = jsonObj.optString("timezone")
            // Coordinates are read as text and then converted, so both quoted and bare numbers
            // parse. Text that is not a number gives null.
            val latitude = jsonObj.optString("latitude").toDoubleOrNull()
            val longitude = jsonObj.optString("longitude").toDoubleOrNull()
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = latitude,
                longitude = longitude
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse GeoJS response", e)
            null
        }
    }
    
    /**
     * Parse ip.sb response format
     */
    private fun parseIpSb(json: String): IpInfo? {
        return try {
            val jsonObj = JSONObject(json)
            
            
            val ip = jsonObj.getString("ip")
            val countryCode = jsonObj.optString("country_code")
            val country = jsonObj.optString("country")
            val region = jsonObj.optString("region")
            val city = jsonObj.optString("city")
            val isp = jsonObj.optString("isp")
            // organization is preferred. When that key is absent, optString returns the fallback,
            // which is the org value, or an empty string if org is missing too.
            val org = jsonObj.optString("organization", jsonObj.optString("org"))
            val asn = jsonObj.optString("asn")
            val timezone = jsonObj.optString("timezone")
            val latitude = jsonObj.optDouble("latitude").takeIf { !it.isNaN() }
            val longitude = jsonObj.optDouble("longitude").takeIf { !it.isNaN() }
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = latitude,
                longitude = longitude
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse ip.sb response", e)
            null
        }
    }
    
    /**
     * Parse ipwho.is response format
     */
    private fun parseIpwhoIs(json: String): IpInfo? {
        return try {
            val jsonObj = JSONObject(json)
            
            // Check if API call was successful
            val success = jsonObj.optBoolean("success", true)
            if (!success) {
                val message = jsonObj.optString("message", "")
                Log.w("IpAddressUtil", "ipwho.is API failed: $message")
                
                // Log when the monthly limit is reached; the next service is tried afterwards
                if (message.contains("monthly limit", ignoreCase = true) ||
                    message.contains("quota", ignoreCase = true) ||
                    message.contains("limit", ignoreCase = true)) {
                    Log.w("IpAddressUtil", "ipwho.is monthly limit reached, will try next service")
                }
                // Null is returned whatever the message says, which moves the caller to the next
                // service; the check above only adds a log line. Because it also matches the bare
                // word limit, any message that mentions limit is logged as the monthly limit.
                return null
            }
            
            val ip = jsonObj.getString("ip")
            val countryCode = jsonObj.optString("country_code")
            val country = jsonObj.optString("country")
            val region = jsonObj.optString("region")
            val city = jsonObj.optString("city")
            
            // Network and timezone details sit in nested objects. If connection or timezone is
            // absent, their fields become null instead of empty strings.
            val connection = jsonObj.optJSONObject("connection")
            val isp = connection?.optString("isp")
            val org = connection?.optString("org")
            val asn = connection?.optString("asn")
            
            val timezoneObj = jsonObj.optJSONObject("timezone")
            val timezone = timezoneObj?.optString("id")
            
            val lat = jsonObj.optDouble("latitude").takeIf { !it.isNaN() }
            val lon = jsonObj.optDouble("longitude").takeIf { !it.isNaN() }
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = lat,
                longitude = lon
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse ipwho.is response", e)
            null
        }
    }
    
    /**
     * Parse ipapi.co response format
     */
    private fun parseIpApiCo(json: String): IpInfo? {
        return try {
            val jsonObj = JSONObject(json)
            
            
            val ip = jsonObj.getString("ip")
            val countryCode = jsonObj.optString("country_code")
            val country = jsonObj.optString("country_name")
            val region = jsonObj.optString("region")
            val city = jsonObj.optString("city")
            // isp and org both take the org value, and country comes from country_name while
            // countryCode takes country_code.
            val isp = jsonObj.optString("org")
            val org = jsonObj.optString("org")
            val asn = jsonObj.optString("asn")
            val timezone = jsonObj.optString("timezone")
            val lat = jsonObj.optDouble("latitude").takeIf { !it.isNaN() }
            val lon = jsonObj.optDouble("longitude").takeIf { !it.isNaN() }
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = lat,
                longitude = lon
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse ipapi.co response", e)
            null
        }
    }
    
    /**
     * Parse ipinfo.io response format
     */
    private fun parseIpInfoIo(json: String): IpInfo? {
        return try {
            val jsonObj = JSONObject(json)
            
            
            // Parse location (format: "lat,lon")
            var lat: Double? = null
            var lon: Double? = null
            // loc holds "lat,lon", so "52.52,13.40" gives 52.52 and 13.40. A value without exactly
            // one comma leaves both coordinates null, and a part that is not a number leaves only
            // that coordinate null.
            val loc = jsonObj.optString("loc")
            if (loc.isNotEmpty() && loc.contains(",")) {
                val parts = loc.split(",")
                if (parts.size == 2) {
                    lat = parts[0].toDoubleOrNull()
                    lon = parts[1].toDoubleOrNull()
                }
            }
            
            val ip = jsonObj.getString("ip")
            // Here country is read as the code. country_name, when present, supplies the display
            // name; without it, country repeats the code. isp, org and asn all come from the
            // single org value.
            val countryCode = jsonObj.optString("country")
            val country = jsonObj.optString("country_name", jsonObj.optString("country"))
            val region = jsonObj.optString("region")
            val city = jsonObj.optString("city")
            val isp = jsonObj.optString("org")
            val org = jsonObj.optString("org")
            val asn = jsonObj.optString("org")
            val timezone = jsonObj.optString("timezone")
            
            
            IpInfo(
                ip = ip,
                countryCode = countryCode,
                country = country,
                region = region,
                city = city,
                isp = isp,
                org = org,
                asn = asn,
                timezone = timezone,
                latitude = lat,
                longitude = lon
            )
        } catch (e: Exception) {
            Log.e("IpAddressUtil", "Failed to parse ipinfo.io response", e)
            null
        }
    }
    
    /**
     * Validate IP address format
     */
    private fun isValidIpAddress(ip: String): Boolean {
        return try {
            // Try to parse as IP address
            InetAddress.getByName(ip)
            
            // Only dotted IPv4 addresses are accepted
            val parts = ip.split(".")
            if (parts.size == 4) {
                // IPv4 validation
                parts.all { 
                    val num = it.toIntOrNull() ?: return false
                    num in 0..255
                }
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Resolve hostname to IP address
     */
    suspend fun resolveHostToIp(hostname: String): String? = withContext(Dispatchers.IO) {
        try {
            // If already an IP address, return as is
            if (isValidIpAddress(hostname)) {
                return@withContext hostname
            }

            // Try external DNS first
            val externalResolved = resolveHostWithExternalDns(hostname)
            if (externalResolved != null) {
                // Skip the result if it is a Fake IP
                if (!isFakeIp(externalResolved)) {
                    return@withContext externalResolved
                }
            }

            // Fallback to system resolution
            val addresses = InetAddress.getAllByName(hostname)
            if (addresses.isNotEmpty()) {
                val ip = addresses[0].hostAddress
                // A Fake IP from system resolution counts as a failure
                if (isFakeIp(ip)) {
                    Log.w("IpAddressUtil", "Got Fake IP $ip for $hostname, resolution failed")
                    return@withContext null
                }
                ip
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w("IpAddressUtil", "Failed to resolve hostname: $hostname", e)
            null
        }
    }

    /**
     * Check if IP is likely a Fake IP (198.18.x.x)
     */
    internal fun isFakeIp(ip: String?): Boolean {
        if (ip.isNullOrEmpty()) return false
        try {
             val parts = ip.split(".")
             if (parts.size == 4) {
                 val firstOctet = parts[0].toIntOrNull() ?: return false
                 val secondOctet = parts[1].toIntOrNull() ?: return false
                 // 198.18.0.0/16 range
                 return firstOctet == 198 && secondOctet == 18
             }
        } catch (_: Exception) {}
        return false
    }
}
