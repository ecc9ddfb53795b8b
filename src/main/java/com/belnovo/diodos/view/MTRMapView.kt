/*
 * Draws a route of MTRHop entries on an HTML map page that is read from a raw resource and loaded
 * into this WebView. The init block configures the WebView and starts loading the page. Until
 * onPageFinished sets isMapReady, updateRoute only queues its input, and the newest queued list is
 * replayed once the page is ready. After that, hops pass through hopToMap, are serialized with
 * Gson and are handed to the page's updateMTRRoute function. Detaching the view destroys it, so an
 * instance cannot be shown again afterwards.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.data.MTRHop
import com.belnovo.diodos.meta.R
import com.google.gson.Gson

class MTRMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : WebView(context, attrs, 0) {

    /**
     * Set once by onPageFinished and never cleared, this flag gates both updateRoute and
     * setDarkMode.
     */
    private var isMapReady = false
    /**
     * Holds route lists that arrive before the page has loaded. Only the newest one is ever drawn;
     * older entries are discarded.
     */
    private val pendingUpdates = mutableListOf<List<MTRHop>>()

    init {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            setGeolocationEnabled(false)
        }

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The flag must be true before updateRoute runs below, otherwise the replayed list
                // would simply be queued again.
                isMapReady = true
                if (pendingUpdates.isNotEmpty()) {
                    // For example, if three updates arrived during loading, only the third is
                    // drawn.
                    val hops = pendingUpdates.last()
                    pendingUpdates.clear()
                    updateRoute(hops)
                }
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    it.message()
                    it.lineNumber()
                    it.sourceId()
                }
                return true
            }
        }

        addJavascriptInterface(MapInterface(), "AndroidInterface")
        loadMapHtml()
    }

    class MapInterface {
        @JavascriptInterface
        fun log(message: String) {
        }
    }

    private fun loadMapHtml() {
        try {
            val html = context.resources.openRawResource(R.raw.mtr_globe).bufferedReader().use { it.readText() }
            loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "utf-8", null)
        } catch (e: Exception) {
            Log.e("MTRMapView", "Failed to load map HTML from raw resource", e)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeJavascriptInterface("AndroidInterface")
        // A destroyed WebView cannot be reused, so this view is not meant to be reattached.
        destroy()
    }

    fun setDarkMode(isDark: Boolean) {
        // The call is not queued, so a dark-mode change made before the page loads is lost unless
        // the caller repeats it.
        if (!isMapReady) return

        // The typeof guard keeps the script from throwing if the page defines no setDarkMode.
        val js = """
            if (typeof setDarkMode === 'function') {
                setDarkMode($isDark);
            }
        """.trimIndent()
        evaluateJavascript(js, null)
    }

    private fun isPrivateIp(ip: String?): Boolean {
        if (ip == null) return false
        return try {
            val parts = ip.split(".")
            if (parts.size != 4) return false
            val a = parts[0].toIntOrNull() ?: return false
            val b = parts[1].toIntOrNull() ?: return false
            when {
                a == 10 -> true
                a == 172 && b in 16..31 -> true
                a == 192 && b == 168 -> true
                a == 127 -> true
                a == 169 && b == 254 -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun hopToMap(hop: MTRHop): Map<String, Any?>? {
        // Hops with private, loopback or link-local addresses are left off the map even when they
        // carry geo info.
        if (!hop.ipAddress.isNullOrEmpty() && isPrivateIp(hop.ipAddress)) {
            return null
        }
        val geoInfo = hop.geoInfo ?: return null
        val lng = geoInfo.longitude
        val lat = geoInfo.latitude

        // The exact point (0,0) counts as a missing location.
        if (lat == 0.0 && lng == 0.0) return null

        // Gson serializes this map as-is, so the keys become the JSON property names passed to
        // updateMTRRoute.
        return mapOf(
            "hopNumber" to hop.hopNumber,
            "lat" to lat,
            "lng" to lng,
            "ip" to (hop.ipAddress ?: "Unknown"),
            "hostname" to (hop.hostname ?: hop.ipAddress ?: "Unknown"),
            "isp" to (hop.ispInfo ?: "Unknown"),
            "location" to geoInfo.getLocationText(),
            "rtt" to hop.rttAvg,
            "loss" to hop.packetLoss,
            "status" to when (hop.status) {
                HopStatus.PENDING -> "detecting"
                HopStatus.ACTIVE -> "success"
                HopStatus.TIMEOUT -> "timeout"
                HopStatus.ERROR -> "unreachable"
            }
        )
    }

    fun updateRoute(hops: List<MTRHop>) {
        if (!isMapReady) {
            pendingUpdates.add(hops)
            return
        }

        // mapNotNull drops the hops that hopToMap rejects and keeps the rest in their original
        // order.
        val hopsJson = hops.mapNotNull { hopToMap(it) }

        // When every hop is filtered out, the page is not touched, so any route drawn earlier
        // stays visible.
        if (hopsJson.isEmpty()) {
            Log.w("MTRMapView", "No hops with geo info, cannot draw route")
            return
        }

        val json = Gson().toJson(hopsJson)
        // The JSON array is embedded directly as the literal argument of the script call.
        val js = "updateMTRRoute($json)"

        evaluateJavascript(js, null)
    }
}
