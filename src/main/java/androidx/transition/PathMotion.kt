/*
 * Holds an abstract base type with overridable view, layout and font hooks, plus a companion of
 * static helpers that share a few cached reflection handles. The instance methods reach private
 * View members through reflection looked up once per process, and they create Typefaces by copying
 * font data into temporary files. The companion turns proxy models into option maps with
 * kebab-case keys and sanitizes proxies by trimming names and turning blank fields into null. It
 * also merges subscription sources through parse, dedup, operator-chain and rename steps, and
 * reads routing specs from JSON or shared preferences. Other helpers choose platform calls by API
 * level, locate profile directories, read emoji metadata from a mapped font buffer and convert
 * maps and lists to org.json values.
 */
package androidx.transition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.app.LibraryInternals
import androidx.core.app.NavUtilsMerged
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.emoji2.text.flatbuffer.MetadataList
import com.charleskorn.kaml.IncorrectTypeException
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.converter.CustomRoutingSpec
import com.belnovo.diodos.converter.CustomRule
import com.belnovo.diodos.converter.EchOpts
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.ProxyParsers
import com.belnovo.diodos.converter.SourceDns
import com.belnovo.diodos.converter.SubscriptionMerger
import com.belnovo.diodos.converter.URIProducer
import com.belnovo.diodos.design.model.LogFile
import com.belnovo.diodos.design.preference.EditableTextPreference
import com.belnovo.diodos.design.preference.PreferenceScreen
import com.belnovo.diodos.design.preference.TextAdapter
import com.belnovo.diodos.meta.R
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Future
import kotlin.reflect.KMutableProperty0
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses implement the abstract members below, while each open member has a default that can
 * be overridden on its own; classId is read only by toString.
 */
abstract class PathMotionMerged(private val classId: Int) {
    /**
     * The no-argument constructor fixes classId at 6, so instances built this way never take the
     * "Alignment:" branch of toString.
     */
    constructor() : this(6) { val concurrentMap = java.util.concurrent.ConcurrentHashMap<Any, Any>() }

    open fun reverse() {}
    open fun canReverse(): Boolean = false
    /**
     * Returns a fresh GridLayout.Bounds on every call, so callers never share one instance through
     * this default. Bounds is package-private in gridlayout, hence the reflective constructor.
     */
    open fun getBounds(): Any = LibraryInternals.create("androidx.gridlayout.widget.GridLayout\$Bounds", arrayOf())
    /**
     * The default ignores spec and returns cellSize unchanged, e.g. getSizeInCell(48, 3) is 48.
     */
    open fun getSizeInCell(cellSize: Int, spec: Int): Int = cellSize
    /**
     * Writes visibility straight into View's private mViewFlags field. The field lookup runs once
     * per process, guarded by sViewFlagsFieldFetched, which is set even when the lookup fails, so
     * a missing field is not searched for again and later calls do nothing.
     */
    open fun setTransitionVisibility(view: View, visibility: Int) {
        if (!sViewFlagsFieldFetched) {
            try { sViewFlagsField = View::class.java.getDeclaredField("mViewFlags"); sViewFlagsField!!.isAccessible = true } catch (_: NoSuchFieldException) { Log.i("ViewUtilsBase", "fetchViewFlagsField: ") }
            sViewFlagsFieldFetched = true
        }
        // Clears the bits in 0xC and ORs in visibility, keeping every other flag bit: flags 0x1C
        // with visibility 0x4 become 0x14. An IllegalAccessException is ignored and leaves the
        // view unchanged.
        sViewFlagsField?.let { try { it.setInt(view, visibility or (it.getInt(view) and 0xC.inv())) } catch (_: IllegalAccessException) {} }
    }
    /**
     * Sets the frame through View's non-public setFrame(int, int, int, int), found reflectively
     * once and cached in sSetFrameMethod; after a failed lookup the call does nothing.
     */
    open fun setLeftTopRightBottom(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (!sSetFrameFetched) {
            try { sSetFrameMethod = View::class.java.getDeclaredMethod("setFrame", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType); sSetFrameMethod!!.isAccessible = true } catch (e: NoSuchMethodException) { Log.i("ViewUtilsBase", "Failed to retrieve setFrame method", e) }
            sSetFrameFetched = true
        }
        // IllegalAccessException is ignored, but an exception thrown inside setFrame itself is
        // rethrown as a RuntimeException wrapping its cause, so errors from the layout code still
        // reach the caller.
        sSetFrameMethod?.let { try { it.invoke(view, left, top, right, bottom) } catch (_: IllegalAccessException) {} catch (e: java.lang.reflect.InvocationTargetException) { throw RuntimeException(e.cause) } }
    }
    /**
     * Both drag-range defaults return 0 for any child, and onViewCaptured does nothing.
     */
    open fun getViewHorizontalDragRange(child: View): Int = 0
    open fun getViewVerticalDragRange(): Int = 0
    open fun onViewCaptured(capturedChild: View, activePointerId: Int) {}

    /**
     * Only classId 14 uses the custom form: a getDebugString() of "x" gives "Alignment:x". For any
     * other id getDebugString is never called.
     */
    override fun toString(): String = when (classId) {
        14 -> "Alignment:" + getDebugString()
        else -> super.toString()
    }

    // The future, listener and waiter are AbstractResolvableFuture and its package-private Listener
    // and Waiter, which no class outside androidx.concurrent.futures can name.
    abstract fun casListeners(future: Future<*>, listener: Any?): Boolean

    abstract fun casValue(future: Future<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(
        future: Future<*>,
        expect: Any?,
        update: Any?,
    ): Boolean

    abstract fun clampViewPositionHorizontal(child: View, left: Int): Int

    abstract fun clampViewPositionVertical(child: View, top: Int): Int

    abstract fun createFromFontFamilyFilesResourceEntry(
        context: Context,
        entry: FontResourcesParserCompat.FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int,
    ): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    abstract fun getAlignmentValue(view: View, viewSize: Int, mode: Int): Int

    abstract fun getDebugString(): String

    abstract fun getGravityOffset(view: View, cellDelta: Int): Int

    abstract fun getPath(startX: Float, startY: Float, endX: Float, endY: Float): Path

    abstract fun onViewDragStateChanged(state: Int)

    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)

    abstract fun onViewReleased(releasedChild: View, xVelocity: Float, yVelocity: Float)

    abstract fun putNext(waiter: Any, next: Any?)

    abstract fun putThread(waiter: Any, thread: Thread?)

    abstract fun start()

    abstract fun stop()

    abstract fun tryCaptureView(child: View, pointerId: Int): Boolean

    /**
     * Static helpers shared by all subclasses. Each cached reflective handle is paired with a flag
     * recording that its lookup was tried, so each lookup runs at most once per process even when
     * it fails, and a null handle then means the related write is skipped.
     */
    companion object {
        @JvmField var sOverlapAnchorField: java.lang.reflect.Field? = null
        @JvmField var sOverlapAnchorFieldAttempted: Boolean = false
        @JvmField var sSetFrameFetched: Boolean = false
        @JvmField var sSetFrameMethod: java.lang.reflect.Method? = null
        @JvmField var sSetWindowLayoutTypeMethod: java.lang.reflect.Method? = null
        @JvmField var sSetWindowLayoutTypeMethodAttempted: Boolean = false
        @JvmField var sViewFlagsField: java.lang.reflect.Field? = null
        @JvmField var sViewFlagsFieldFetched: Boolean = false

        /**
         * Copies only the non-null fields under kebab-case keys in a fixed order. It returns null
         * both for null input and when every field is null, so callers can leave the key out
         * entirely instead of writing an empty object.
         */
        @JvmStatic
        fun buildEchOpts(opts: EchOpts?): LinkedHashMap<String, Any>? {
            if (opts == null) return null
            val map = LinkedHashMap<String, Any>()
            opts.enable?.let { map["enable"] = it }
            opts.config?.let { map["config"] = it }
            opts.configList?.let { map["config-list"] = it }
            opts.dynamicRecordSizingDisabled?.let { map["dynamic-record-sizing-disabled"] = it }
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * Emits only grpc-service-name; a GrpcOpts whose serviceName is null yields null rather
         * than an empty map.
         */
        @JvmStatic
        fun buildGrpcOpts(opts: Proxy.VMess.GrpcOpts?): LinkedHashMap<String, Any>? {
            if (opts == null) return null
            val map = LinkedHashMap<String, Any>()
            opts.serviceName?.let { map["grpc-service-name"] = it }
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * An empty host list is left out: H2Opts with host [] and no path returns null, while a
         * path alone gives a map with just "path".
         */
        @JvmStatic
        fun buildH2Opts(opts: Proxy.VMess.H2Opts?): LinkedHashMap<String, Any>? {
            if (opts == null) return null
            val map = LinkedHashMap<String, Any>()
            opts.path?.let { map["path"] = it }
            opts.host?.takeIf { it.isNotEmpty() }?.let { map["host"] = it }
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * Blank header values are removed first, then headers left with no values: {"Host": ["",
         * "a.b"], "X": [" "]} becomes {"Host": ["a.b"]}. If nothing is left the headers key is
         * omitted. An empty path list is omitted as well.
         */
        @JvmStatic
        fun buildHttpOpts(opts: Proxy.VMess.HttpOpts?): LinkedHashMap<String, Any>? {
            if (opts == null) return null
            val map = LinkedHashMap<String, Any>()
            opts.method?.let { map["method"] = it }
            opts.path?.takeIf { it.isNotEmpty() }?.let { map["path"] = it }
            opts.headers?.let { headers ->
                val cleaned = headers
                    .mapValues { (_, values) -> values.filter { !it.isBlank() } }
                    .filterValues { it.isNotEmpty() }
                if (cleaned.isNotEmpty()) map["headers"] = cleaned
            }
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * Unlike the other builders, this one never returns null for null input: with no options
         * the absent path defaults to "/" and the result is {"path": "/"}.
         */
        @JvmStatic
        fun buildWsOpts(opts: Proxy.VMess.WsOpts?): LinkedHashMap<String, Any>? {
            val map = LinkedHashMap<String, Any>()
            var path = opts?.path?.takeIf { it.isNotEmpty() } ?: "/"
            // A trailing "?ed=N" in the path carries the early-data size
            val match = Regex("^(.*?)(?:\\?ed=(\\d+))?$").find(path)
            if (match != null) {
                val base = match.groupValues.getOrNull(1)
                // A path made only of the suffix, such as "?ed=10", leaves an empty base, which
                // becomes "/".
                if (base != null) path = base.ifEmpty { "/" }
            }
            // An unmatched group 2 is the empty string, so toIntOrNull gives null and no
            // early-data keys are added.
            val earlyData = match?.groupValues?.getOrNull(2)?.toIntOrNull()
            map["path"] = path
            opts?.headers?.let { map["headers"] = it }
            opts?.maxEarlyData?.let { map["max-early-data"] = it }
            opts?.earlyDataHeaderName?.let { map["early-data-header-name"] = it }
            opts?.v2rayHttpUpgrade?.let { map["v2ray-http-upgrade"] = it }
            // Values already set in opts win, and the suffix only fills in missing ones. With
            // "/ws?ed=2048" and no explicit settings, max-early-data becomes 2048 and
            // early-data-header-name becomes "Sec-WebSocket-Protocol".
            if (earlyData != null) {
                map["early-data-header-name"] = map["early-data-header-name"] ?: "Sec-WebSocket-Protocol"
                map["max-early-data"] = map["max-early-data"] ?: earlyData
            }
            // Drops empty string values, such as an explicitly empty earlyDataHeaderName. Values
            // that are not strings, such as the headers map, are always kept.
            val result = map.filterTo(LinkedHashMap()) { (_, value) -> if (value is String) value.isNotEmpty() else true }
            return result.takeIf { it.isNotEmpty() }
        }

        /**
         * Uses the same copy-only-non-null pattern for every XHTTP field. Only headers, and in the
         * download settings alpn, are also dropped when empty. Nested reuse settings go through
         * buildXHttpReuseSettings, so an all-null one is omitted.
         */
        @JvmStatic
        fun buildXHttpOpts(opts: Proxy.VLESS.XHttpOpts?): LinkedHashMap<String, Any>? {
            if (opts == null) return null
            val map = LinkedHashMap<String, Any>()
            opts.path?.let { map["path"] = it }
            opts.host?.let { map["host"] = it }
            opts.mode?.let { map["mode"] = it }
            opts.headers?.takeIf { it.isNotEmpty() }?.let { map["headers"] = it }
            opts.noGrpcHeader?.let { map["no-grpc-header"] = it }
            opts.xPaddingBytes?.let { map["x-padding-bytes"] = it }
            opts.xPaddingObfsMode?.let { map["x-padding-obfs-mode"] = it }
            opts.xPaddingKey?.let { map["x-padding-key"] = it }
            opts.xPaddingHeader?.let { map["x-padding-header"] = it }
            opts.xPaddingPlacement?.let { map["x-padding-placement"] = it }
            opts.xPaddingMethod?.let { map["x-padding-method"] = it }
            opts.uplinkHttpMethod?.let { map["uplink-http-method"] = it }
            opts.sessionPlacement?.let { map["session-placement"] = it }
            opts.sessionKey?.let { map["session-key"] = it }
            opts.seqPlacement?.let { map["seq-placement"] = it }
            opts.seqKey?.let { map["seq-key"] = it }
            opts.uplinkDataPlacement?.let { map["uplink-data-placement"] = it }
            opts.uplinkDataKey?.let { map["uplink-data-key"] = it }
            opts.uplinkChunkSize?.let { map["uplink-chunk-size"] = it }
            opts.scMaxEachPostBytes?.let { map["sc-max-each-post-bytes"] = it }
            opts.scMinPostsIntervalMs?.let { map["sc-min-posts-interval-ms"] = it }
            buildXHttpReuseSettings(opts.reuseSettings)?.let { map["reuse-settings"] = it }
            // download-settings is built as its own map under the same rules and is omitted when
            // none of its fields is set.
            val download = opts.downloadSettings?.let { settings ->
                val downloadMap = LinkedHashMap<String, Any>()
                settings.path?.let { downloadMap["path"] = it }
                settings.host?.let { downloadMap["host"] = it }
                settings.headers?.takeIf { it.isNotEmpty() }?.let { downloadMap["headers"] = it }
                settings.noGrpcHeader?.let { downloadMap["no-grpc-header"] = it }
                settings.xPaddingBytes?.let { downloadMap["x-padding-bytes"] = it }
                settings.scMaxEachPostBytes?.let { downloadMap["sc-max-each-post-bytes"] = it }
                buildXHttpReuseSettings(settings.reuseSettings)?.let { downloadMap["reuse-settings"] = it }
                settings.server?.let { downloadMap["server"] = it }
                settings.port?.let { downloadMap["port"] = it }
                settings.tls?.let { downloadMap["tls"] = it }
                settings.alpn?.takeIf { it.isNotEmpty() }?.let { downloadMap["alpn"] = it }
                // Reality options always produce a map here, because buildRealityOpts never
                // returns null.
                settings.reality?.let { downloadMap["reality-opts"] = buildRealityOpts(it) }
                settings.skipCertVerify?.let { downloadMap["skip-cert-verify"] = it }
                settings.servername?.let { downloadMap["servername"] = it }
                settings.clientFingerprint?.let { downloadMap["client-fingerprint"] = it }
                downloadMap.takeIf { it.isNotEmpty() }
            }
            if (download != null) map["download-settings"] = download
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * Returns a copy with the name trimmed and optional strings passed through normalize, so
         * blank values become null. alpn lists drop blank entries and collapse to null when
         * nothing is left. Proxy types not listed throw StartupException.
         */
        @JvmStatic
        fun sanitizeForOutput(proxy: Proxy): Proxy = when (proxy) {
            is Proxy.Shadowsocks -> proxy.copy(
                name = proxy.name.trim(),
                plugin = normalize(proxy.plugin),
            )
            is Proxy.VMess -> {
                // Rebuilds HttpOpts with the same header cleaning as buildHttpOpts, removing blank
                // values and then empty entries. The path keeps only its non-blank entries, or
                // becomes null when none remain.
                val httpOpts = proxy.httpOpts?.let { httpOpts ->
                    val headers = httpOpts.headers
                        ?.mapValues { (_, values) -> values.filter { !it.isBlank() } }
                        ?.filterValues { it.isNotEmpty() }
                    val path = httpOpts.path?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() }
                    Proxy.VMess.HttpOpts(httpOpts.method, headers, path)
                }
                // wsOpts go through normalizeWsOpts, which turns an empty path into "/" and drops
                // blank header values; grpcOpts pass through unchanged here and for VLESS and
                // Trojan.
                val wsOpts = proxy.wsOpts?.let { normalizeWsOpts(it) }
                // An H2Opts is always rebuilt when present, even when both host and path end up
                // null.
                val h2Opts = proxy.h2Opts?.let { h2Opts ->
                    val host = h2Opts.host?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() }
                    Proxy.VMess.H2Opts(host, h2Opts.path?.takeIf { it.isNotEmpty() })
                }
                proxy.copy(
                    name = proxy.name.trim(),
                    sni = normalize(proxy.sni),
                    wsOpts = wsOpts,
                    h2Opts = h2Opts,
                    grpcOpts = proxy.grpcOpts,
                    httpOpts = httpOpts,
                    alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
                )
            }
            is Proxy.VLESS -> {
                val wsOpts = proxy.wsOpts?.let { normalizeWsOpts(it) }
                // An empty path becomes "/" while a null path stays null. A blank host, mode or
                // xPaddingBytes becomes null, and headers lose blank values and become null when
                // nothing is left.
                val xhttpOpts = proxy.xhttpOpts?.let { xhttp ->
                    val path = xhttp.path?.ifEmpty { "/" }
                    val host = xhttp.host?.takeIf { !it.isBlank() }
                    val mode = xhttp.mode?.takeIf { !it.isBlank() }
                    val headers = xhttp.headers?.filterValues { !it.isBlank() }?.takeIf { it.isNotEmpty() }
                    val xPaddingBytes = xhttp.xPaddingBytes?.takeIf { !it.isBlank() }
                    // Reuse settings in which no limit is non-blank are dropped; see hasContent.
                    val reuseSettings = xhttp.reuseSettings?.takeIf { hasContent(it) }
                    // Download settings get the same cleaning as the outer options, extended to
                    // server, alpn, servername and clientFingerprint.
                    val downloadSettings = xhttp.downloadSettings?.let { download ->
                        val downloadPath = download.path?.ifEmpty { "/" }
                        val downloadHost = download.host?.takeIf { !it.isBlank() }
                        val downloadHeaders = download.headers?.filterValues { !it.isBlank() }?.takeIf { it.isNotEmpty() }
                        val downloadPadding = download.xPaddingBytes?.takeIf { !it.isBlank() }
                        val downloadReuse = download.reuseSettings?.takeIf { hasContent(it) }
                        val server = download.server?.takeIf { !it.isBlank() }
                        val alpn = download.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() }
                        val servername = download.servername?.takeIf { !it.isBlank() }
                        val clientFingerprint = download.clientFingerprint?.takeIf { !it.isBlank() }
                        val settings = Proxy.VLESS.XHttpDownloadSettings(
                            downloadPath, downloadHost, downloadHeaders, download.noGrpcHeader, downloadPadding,
                            download.scMaxEachPostBytes, downloadReuse, server, download.port, download.tls, alpn,
                            download.reality, download.skipCertVerify, servername, clientFingerprint,
                        )
                        // True only when every cleaned field is absent; the download settings are
                        // then dropped rather than kept as an empty object. An empty path has
                        // already become "/" by this point, so any path that is not whitespace
                        // keeps the settings.
                        val isEmpty = downloadPath.isNullOrBlank() && downloadHost.isNullOrBlank() &&
                            downloadHeaders.isNullOrEmpty() && download.noGrpcHeader == null &&
                            downloadPadding.isNullOrBlank() && download.scMaxEachPostBytes == null &&
                            (downloadReuse == null || !hasContent(downloadReuse)) && server.isNullOrBlank() &&
                            download.port == null && download.tls == null && alpn.isNullOrEmpty() &&
                            download.reality == null && download.skipCertVerify == null &&
                            servername.isNullOrBlank() && clientFingerprint.isNullOrBlank()
                        if (isEmpty) null else settings
                    }
                    // Fields not cleaned above, such as the padding, session, sequence and uplink
                    // settings and extra, are copied unchanged in constructor order.
                    Proxy.VLESS.XHttpOpts(
                        path, host, mode, headers, xhttp.noGrpcHeader, xPaddingBytes, xhttp.xPaddingObfsMode,
                        xhttp.xPaddingKey, xhttp.xPaddingHeader, xhttp.xPaddingPlacement, xhttp.xPaddingMethod,
                        xhttp.uplinkHttpMethod, xhttp.sessionPlacement, xhttp.sessionKey, xhttp.seqPlacement,
                        xhttp.seqKey, xhttp.uplinkDataPlacement, xhttp.uplinkDataKey, xhttp.uplinkChunkSize,
                        xhttp.scMaxEachPostBytes, xhttp.scMinPostsIntervalMs, reuseSettings, downloadSettings,
                        xhttp.extra,
                    )
                }
                proxy.copy(
                    name = proxy.name.trim(),
                    sni = normalize(proxy.sni),
                    wsOpts = wsOpts,
                    grpcOpts = proxy.grpcOpts,
                    xhttpOpts = xhttpOpts,
                    alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
                )
            }
            is Proxy.Trojan -> proxy.copy(
                name = proxy.name.trim(),
                sni = normalize(proxy.sni),
                wsOpts = proxy.wsOpts?.let { normalizeWsOpts(it) },
                grpcOpts = proxy.grpcOpts,
                alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
            )
            is Proxy.Hysteria -> proxy.copy(
                name = proxy.name.trim(),
                sni = normalize(proxy.sni),
                alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
            )
            is Proxy.Hysteria2 -> proxy.copy(
                name = proxy.name.trim(),
                sni = normalize(proxy.sni),
                alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
            )
            is Proxy.AnyTLS -> proxy.copy(
                name = proxy.name.trim(),
                sni = normalize(proxy.sni),
                fingerprint = normalize(proxy.fingerprint),
            )
            is Proxy.Socks5 -> proxy.copy(
                name = proxy.name.trim(),
                username = normalize(proxy.username),
                password = normalize(proxy.password),
                sni = normalize(proxy.sni),
            )
            is Proxy.Http -> proxy.copy(
                name = proxy.name.trim(),
                username = normalize(proxy.username),
                password = normalize(proxy.password),
                sni = normalize(proxy.sni),
            )
            is Proxy.TUIC -> proxy.copy(
                name = proxy.name.trim(),
                alpn = proxy.alpn?.filter { !it.isBlank() }?.takeIf { it.isNotEmpty() },
                sni = normalize(proxy.sni),
            )
            is Proxy.WireGuard -> proxy.copy(name = proxy.name.trim())
            else -> throw NoWhenBranchMatchedException()
        }

        /**
         * public-key is always written, even when it is null, which is why the value type is Any?;
         * the other keys appear only when set. The spider-x key begins with an underscore, which
         * cleanValue treats as a key to remove.
         */
        @JvmStatic
        fun buildRealityOpts(opts: Proxy.VLESS.RealityOpts): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            map["public-key"] = opts.publicKey
            opts.shortId?.let { map["short-id"] = it }
            opts.spiderX?.let { map["_spider-x"] = it }
            opts.serverName?.let { map["server-name"] = it }
            opts.supportX25519Mlkem768?.let { map["support-x25519mlkem768"] = it }
            return map
        }

        /**
         * Returns null for null input or when all five limits are null. Unlike hasContent, a blank
         * string still counts as set here.
         */
        @JvmStatic
        fun buildXHttpReuseSettings(settings: Proxy.VLESS.XHttpReuseSettings?): LinkedHashMap<String, Any>? {
            if (settings == null) return null
            val map = LinkedHashMap<String, Any>()
            settings.maxConnections?.let { map["max-connections"] = it }
            settings.maxConcurrency?.let { map["max-concurrency"] = it }
            settings.cMaxReuseTimes?.let { map["c-max-reuse-times"] = it }
            settings.hMaxRequestTimes?.let { map["h-max-request-times"] = it }
            settings.hMaxReusableSecs?.let { map["h-max-reusable-secs"] = it }
            return map.takeIf { it.isNotEmpty() }
        }

        /**
         * Recursively strips a value for output. Blank strings, non-string keys, keys starting
         * with "_" and keys in skippedKeys are removed, and maps or lists that end up empty become
         * null and so vanish from their parent. {"name": "a", "_x": 1, "id": "q", "opts": {"k": "
         * "}} becomes {"name": "a"}. Numbers, booleans and other values pass unchanged.
         */
        @JvmStatic
        fun cleanValue(value: Any?): Any? {
            // The skip list applies at every nesting level, not only to top-level keys.
            val skippedKeys = setOf(
                "id", "subName", "collectionName", "resolved", "no-resolve", "dialer-proxy", "underlying-proxy",
            )
            return when (value) {
                null -> null
                is String -> value.takeIf { !it.isBlank() }
                is Map<*, *> -> {
                    val pairs = value.mapNotNull { (k, v) ->
                        val key = k as? String
                        if (key != null && !key.startsWith("_") && key !in skippedKeys) {
                            cleanValue(v)?.let { key to it }
                        } else {
                            null
                        }
                    }
                    if (pairs.isNotEmpty()) pairs.toMap() else null
                }
                is List<*> -> {
                    val items = value.mapNotNull { cleanValue(it) }
                    // Null and blank items drop out, so ["", null] becomes null rather than an
                    // empty list.
                    items.ifEmpty { null }
                }
                else -> value
            }
        }

        /**
         * Adds a text preference bound to a String? property through adapter. The placeholder and
         * empty texts are set before configure runs, so configure can replace them.
         */
        @JvmStatic
        fun editableText(
            screen: PreferenceScreen,
            value: KMutableProperty0<String?>,
            adapter: TextAdapter<String>,
            title: Int,
            empty: Int?,
            configure: EditableTextPreference.() -> Unit = {},
        ) {
            val impl = EditableTextPreference(screen, title)
            val context = screen.context
            impl.placeholder = context.getText(R.string.dont_modify)
            if (empty != null) impl.empty = context.getText(empty)
            impl.configure()
            // The current value is loaded on the Main dispatcher in the screen's scope. The
            // listener is attached only after that first text is set, so the listener assigned
            // here does not see the initial load; every later change writes adapter.to(text) back
            // into the property.
            screen.launch(Dispatchers.Main) {
                impl.text = adapter.from(value.get())
                impl.textChanged = { value.set(adapter.to(it)) }
            }
        }

        /**
         * URLEncoder does form encoding, which writes spaces as "+" and a literal "+" as "%2B".
         * Replacing "+" afterwards therefore affects only spaces: "a b+c" becomes "a+b%2Bc" and
         * then "a%20b%2Bc".
         */
        @JvmStatic
        fun encodeUriComponent(s: String): String {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        }

        /**
         * Always throws; the Nothing return type lets getYamlMap and getYamlScalar call it after
         * ?:. The message names the expected type and the node's actual class, e.g. "Expected
         * element to be YamlMap but is YamlScalar", and the node's path is passed along for
         * location.
         */
        @JvmStatic
        fun error(node: YamlNode, expected: String): Nothing {
            throw IncorrectTypeException(
                "Expected element to be " + expected + " but is " + node::class.simpleName,
                node.path,
            )
        }

        /**
         * Every missing field falls back to CustomRoutingSpec.DEFAULT, so a partial or empty
         * object still yields a full spec. exits maps each key to a non-blank string; blank or
         * missing values are skipped.
         */
        @JvmStatic
        fun fromJson(obj: JSONObject): CustomRoutingSpec {
            val exits: Map<String, String> = obj.optJSONObject("exits")?.let { exitsObject ->
                exitsObject.keys().asSequence()
                    .mapNotNull { key -> exitsObject.optString(key).takeIf { !it.isBlank() }?.let { key to it } }
                    .toMap()
            } ?: emptyMap()
            val regionIds = CustomRoutingCatalog.regions.map { it.id }
            // A present services array, even an empty one, replaces the default. It keeps array
            // order, and the LinkedHashSet removes duplicates.
            val services = optStringList(obj, "services")?.toCollection(LinkedHashSet())
                ?: CustomRoutingSpec.DEFAULT.services
            val selectedRegions = optStringList(obj, "regions")
            // Regions follow the catalog order, not the stored order, and unknown ids are
            // discarded: with catalog ids [a, b, c] and stored [c, x, a] the result is [a, c]. An
            // empty stored array gives no regions rather than the default.
            val regions = if (selectedRegions != null) {
                regionIds.filter { selectedRegions.contains(it) }
            } else {
                CustomRoutingSpec.DEFAULT.regions
            }
            val defaults = CustomRoutingSpec.DEFAULT
            val regionAutoTest = obj.optBoolean("regionAutoTest", defaults.regionAutoTest)
            val autoSelect = obj.optBoolean("autoSelect", defaults.autoSelect)
            val fallback = obj.optBoolean("fallback", defaults.fallback)
            val loadBalance = obj.optBoolean("loadBalance", defaults.loadBalance)
            val lowRate = obj.optBoolean("lowRate", defaults.lowRate)
            val otherRegion = obj.optBoolean("otherRegion", defaults.otherRegion)
            val hideInfoNodes = obj.optBoolean("hideInfoNodes", defaults.hideInfoNodes)
            val blockQuic = obj.optBoolean("blockQuic", defaults.blockQuic)
            val chinaGroup = obj.optBoolean("chinaGroup", defaults.chinaGroup)
            val ipv6 = obj.optBoolean("ipv6", defaults.ipv6)
            // Entries that are not objects, or whose type or value is blank, are skipped; a blank
            // or missing exit becomes "proxy". A missing array gives an empty rule list.
            val customRules = obj.optJSONArray("customRules")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val type = item.optString("type")
                    val value = item.optString("value")
                    if (type.isBlank() || value.isBlank()) return@mapNotNull null
                    val exit = item.optString("exit").ifBlank { "proxy" }
                    CustomRule(type, value, exit)
                }
            } ?: emptyList()
            // Arguments are positional and most are Booleans, so their order must match the
            // CustomRoutingSpec constructor; swapping two of them would still compile.
            return CustomRoutingSpec(
                services, exits, regions, regionAutoTest, autoSelect, fallback, loadBalance, lowRate,
                otherRegion, hideInfoNodes, blockQuic, chinaGroup, ipv6, customRules,
            )
        }

        /**
         * Returns null only when the key is missing or does not hold an array. An array with only
         * blank items gives an empty list, which fromJson treats differently from null. Items that
         * are not strings are turned into their string form by optString.
         */
        @JvmStatic
        fun optStringList(obj: JSONObject, key: String): ArrayList<String>? {
            val array = obj.optJSONArray(key) ?: return null
            val list = ArrayList<String>()
            for (index in 0 until array.length()) {
                val item = array.optString(index).takeIf { !it.isBlank() }
                if (item != null) list.add(item)
            }
            return list
        }

        /**
         * On API 24 and above the full locale list is read from the configuration; older versions
         * wrap the single configuration.locale in a one-element list.
         */
        @JvmStatic
        fun getLocales(configuration: Configuration): LocaleListCompat {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 24) {
                return LocaleListCompat.wrap(configuration.locales)
            }
            val locales = arrayOf(configuration.locale)
            return LocaleListCompat.create(*locales)
        }

        /**
         * Casts the node to YamlMap, or throws through error naming the node's actual type;
         * getYamlScalar does the same for YamlScalar.
         */
        @JvmStatic
        fun getYamlMap(node: YamlNode): YamlMap {
            return node as? YamlMap ?: error(node, "YamlMap")
        }

        @JvmStatic
        fun getYamlScalar(node: YamlNode): YamlScalar {
            return node as? YamlScalar ?: error(node, "YamlScalar")
        }

        /**
         * True when at least one of the five reuse limits is non-blank. A settings object holding
         * only null or whitespace values counts as empty, and sanitizeForOutput drops it.
         */
        @JvmStatic
        fun hasContent(settings: Proxy.VLESS.XHttpReuseSettings): Boolean {
            return !settings.maxConnections.isNullOrBlank() ||
                !settings.maxConcurrency.isNullOrBlank() ||
                !settings.cMaxReuseTimes.isNullOrBlank() ||
                !settings.hMaxRequestTimes.isNullOrBlank() ||
                !settings.hMaxReusableSecs.isNullOrBlank()
        }

        /**
         * Requires every bit of source to be set in the event's source: an event source of 0x1002
         * matches 0x1002 and 0x2 but not 0x1003.
         */
        @JvmStatic
        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            return (event.source and source) == source
        }

        /**
         * A missing, blank or unparsable stored spec falls back to the default. fromJson also
         * fills each absent field from the default, so a stored spec may be partial.
         */
        @JvmStatic
        fun loadSpec(context: Context): CustomRoutingSpec {
            val prefs = context.getSharedPreferences("converter_settings", Context.MODE_PRIVATE)
            val stored = prefs.getString("custom_routing_spec", null)?.takeIf { !it.isBlank() }
            if (stored != null) {
                val spec = runCatching { fromJson(JSONObject(stored)) }.getOrNull()
                if (spec != null) return spec
            }
            return CustomRoutingSpec.DEFAULT
        }

        /**
         * Looks in effective first, then imported, then pending; a directory counts only when it
         * contains config.yaml. Returns null when none of them does.
         */
        @JvmStatic
        fun loadableProfileDir(context: Context, uuid: UUID): File? {
            val dir = context.filesDir.resolve("effective").resolve(uuid.toString())
            if (dir.resolve("config.yaml").exists()) return dir
            return rawProfileDir(context, uuid)
        }

        /**
         * Parses every source, optionally deduplicates, applies the operator chain, renames
         * duplicate names, and finally produces the URI output from the renamed list.
         */
        @JvmStatic
        fun mergeWithChain(
            sources: List<String>,
            chain: OperatorChain,
            mode: ProxyOperator.DedupOp.KeyMode?,
        ): SubscriptionMerger.MergeResult {
            val parsed = ArrayList<Proxy>()
            sources.forEachIndexed { index, source ->
                val number = index + 1
                // A source that fails to parse is logged with its 1-based position and skipped, so
                // one bad source does not stop the others.
                try {
                    parsed.addAll(ProxyParsers.parseLines(source))
                } catch (e: Exception) {
                    Log.e("SubscriptionMerger", "Failed to parse subscription source " + number + ": " + e.message, e)
                }
            }
            // When no source produced any proxy, the merge fails with IllegalArgumentException
            // instead of returning an empty result.
            if (parsed.isEmpty()) {
                throw IllegalArgumentException("\u672a\u80fd\u4ece\u8ba2\u9605\u6e90\u4e2d\u89e3\u6790\u51fa\u6709\u6548\u8282\u70b9")
            }
            val hasDedup = chain.operators.any { it is ProxyOperator.DedupOp }
            // The mode-based dedup runs only when the chain has no DedupOp of its own, so
            // deduplication is not done twice, and it runs before the chain's operators.
            val deduped = if (mode != null && !hasDedup) ProxyOperator.DedupOp(mode).apply(parsed) else parsed
            val processed = chain.apply(deduped)
            // Duplicate names get a "-N" suffix from the second occurrence on
            val nameCounts = HashMap<String, Int>()
            val renamed = ArrayList<Proxy>(processed.size)
            for (item in processed) {
                var proxy = item
                // Counts are kept per name in list order: names [A, A, B, A] become [A, A-2, B,
                // A-3], and the first occurrence keeps its name.
                val count = (nameCounts[proxy.name] ?: 0) + 1
                nameCounts[proxy.name] = count
                if (count != 1) {
                    proxy = proxy.withName(proxy.name + "-" + count)
                }
                renamed.add(proxy)
            }
            val uri = URIProducer(0).produce(renamed)
            // DNS extraction reads the raw sources; any exception there gives a null dns rather
            // than failing the merge.
            val dns: SourceDns? = runCatching { NavUtilsMerged.extractAll(sources) }.getOrNull()
            return SubscriptionMerger.MergeResult(uri, renamed, dns)
        }

        /**
         * An empty path becomes "/" while a null path stays null, and blank header values are
         * dropped; the early-data and upgrade settings are copied unchanged.
         */
        @JvmStatic
        fun normalizeWsOpts(opts: Proxy.VMess.WsOpts): Proxy.VMess.WsOpts {
            val path = opts.path?.ifEmpty { "/" }
            val headers = opts.headers?.filterValues { !it.isBlank() }
            return Proxy.VMess.WsOpts(
                path, headers, opts.maxEarlyData, opts.earlyDataHeaderName, opts.v2rayHttpUpgrade,
                opts.v2rayHttpUpgradeFastOpen, opts.v2rayHttpUpgradeEd,
            )
        }

        /**
         * Only names that fully match LogFile.REGEX_FILE are accepted, and the first group is read
         * as epoch milliseconds for the Date.
         */
        @JvmStatic
        fun parseFromFileName(fileName: String): LogFile? {
            val match = LogFile.REGEX_FILE.matchEntire(fileName) ?: return null
            return LogFile(fileName, Date(match.groupValues[1].toLong()))
        }

        @JvmStatic
        fun parseInetSocketAddress(address: String): InetSocketAddress {
            val url = URL("https://$address")
            return InetSocketAddress(InetAddress.getByName(url.host), url.port)
        }

        /**
         * Checks imported before pending; only a directory containing config.yaml counts.
         */
        @JvmStatic
        fun rawProfileDir(context: Context, uuid: UUID): File? {
            val imported = context.filesDir.resolve("imported").resolve(uuid.toString())
            if (imported.resolve("config.yaml").exists()) return imported
            val pending = context.filesDir.resolve("pending").resolve(uuid.toString())
            if (pending.resolve("config.yaml").exists()) return pending
            return null
        }

        /**
         * Works on a duplicate so the caller's buffer position and byte order stay unchanged. The
         * font header is read big-endian; any malformed layout ends in IOException.
         */
        @JvmStatic
        fun read(buffer: MappedByteBuffer): MetadataList {
            val bb = buffer.duplicate()
            bb.order(ByteOrder.BIG_ENDIAN)
            // Skips the 4-byte version, reads the table count as unsigned, rejects more than 100
            // tables, then skips the remaining 6 header bytes.
            bb.position(bb.position() + 4)
            val tableCount = bb.short.toInt() and 0xffff
            if (tableCount > 100) throw IOException("Cannot read metadata.")
            bb.position(bb.position() + 6)
            var metaOffset = -1L
            // Each table record is 16 bytes: the tag, a skipped 4-byte field, the unsigned offset,
            // and another skipped 4-byte field.
            for (index in 0 until tableCount) {
                val tag = bb.int
                bb.position(bb.position() + 4)
                val offset = bb.int.toLong() and 0xffffffffL
                bb.position(bb.position() + 4)
                // 'meta' table
                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
            }
            if (metaOffset != -1L) {
                // Moves to the start of the meta table, skips its first 12 header bytes and reads
                // the unsigned count of data maps.
                bb.position(bb.position() + (metaOffset - bb.position()).toInt())
                bb.position(bb.position() + 12)
                val count = bb.int.toLong() and 0xffffffffL
                var index = 0
                // Each 12-byte data map holds a tag, an offset relative to the meta table start,
                // and a length that is read and ignored.
                while (index < count) {
                    val tag = bb.int
                    val dataOffset = bb.int.toLong() and 0xffffffffL
                    bb.int
                    // 'Emji' or 'emji' data
                    if (1164798569 == tag || 1701669481 == tag) {
                        // The matched payload is a little-endian FlatBuffer. Its first int is the
                        // offset to the root table, so with 12 stored at position p the table
                        // starts at p + 12. The table's first int is a signed offset back to its
                        // vtable, whose first short is the vtable size.
                        bb.position((dataOffset + metaOffset).toInt())
                        val list = MetadataList()
                        bb.order(ByteOrder.LITTLE_ENDIAN)
                        val start = bb.position() + bb.getInt(bb.position())
                        // __assign sets the table position and its vtable start and size.
                        list.__assign(start, bb)
                        return list
                    }
                    index++
                }
            }
            // Reached when there is no meta table or when none of its data maps has a matching
            // tag.
            throw IOException("Cannot read metadata.")
        }

        /**
         * On API 33 and above the export flag is chosen from permission: with a permission the
         * receiver is registered exported, and without one it is registered not exported. Earlier
         * versions use the overload without flags. The null scheduler means callbacks arrive on
         * the main thread, and the returned Intent is any sticky broadcast matching the filter.
         */
        @JvmStatic
        @JvmOverloads
        fun registerReceiverCompat(
            context: Context,
            receiver: BroadcastReceiver,
            filter: IntentFilter,
            permission: String? = null,
        ): Intent? {
            return if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    receiver, filter, permission, null,
                    if (permission != null) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                context.registerReceiver(receiver, filter, permission, null)
            }
        }

        /**
         * Returns 1 when the advanced setting is off, and 3 when the effect is "liquid" on API 33
         * or above. Otherwise it returns 2 when cross-window blur is enabled on API 31 or above,
         * and 1 in every other case. Liquid on API 32 therefore falls through to the blur check,
         * and a missing effect preference counts as "gaussian".
         */
        @JvmStatic
        fun resolveMode(context: Context): Int {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("navigation_advanced_material", false)) return 1
            if (prefs.getString("navigation_material_effect", "gaussian") == "liquid" &&
                Build.VERSION.SDK_INT >= 33
            ) {
                return 3
            }
            var blurEnabled = false
            if (Build.VERSION.SDK_INT >= 31) {
                val manager = context.getSystemService(WindowManager::class.java)
                if (manager != null) blurEnabled = manager.isCrossWindowBlurEnabled
            }
            return if (blurEnabled) 2 else 1
        }

        /**
         * Turns null, empty and whitespace-only strings into null and returns any other string
         * unchanged and untrimmed, so " a " stays " a ".
         */
        @JvmStatic
        fun normalize(s: String?): String? {
            return if (s == null || s.isBlank()) null else s
        }

        /**
         * Has no effect below API 29.
         */
        @JvmStatic
        fun setAllowForceDarkCompat(window: Window) {
            if (Build.VERSION.SDK_INT >= 29) { window.decorView.isForceDarkAllowed = true }
        }

        /**
         * Below API 23 this writes PopupWindow's private mOverlapAnchor through a field found once
         * and cached. The attempted flag is set even when the lookup fails, so later calls skip
         * the write quietly. Lookup and access failures are logged, not thrown.
         */
        @JvmStatic
        fun setOverlapAnchor(popupWindow: PopupWindow, overlapAnchor: Boolean) {
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.overlapAnchor = overlapAnchor
            } else {
                if (!sOverlapAnchorFieldAttempted) {
                    try {
                        sOverlapAnchorField = PopupWindow::class.java.getDeclaredField("mOverlapAnchor")
                        sOverlapAnchorField!!.isAccessible = true
                    } catch (e: NoSuchFieldException) {
                        Log.i("PopupWindowCompatApi21", "Could not fetch mOverlapAnchor field from PopupWindow", e)
                    }
                    sOverlapAnchorFieldAttempted = true
                }
                sOverlapAnchorField?.let { try { it.setBoolean(popupWindow, overlapAnchor) } catch (e: IllegalAccessException) { Log.i("PopupWindowCompatApi21", "Could not set overlap anchor field in PopupWindow", e) } }
            }
        }

        /**
         * On API 30 and above content is laid out behind the system bars through
         * setDecorFitsSystemWindows(false). Older versions OR the layout flags into the existing
         * systemUiVisibility and keep its other flags. From API 28 content may also extend into
         * short-edge display cutouts.
         */
        @JvmStatic
        fun setSystemBarsTranslucentCompat(window: Window) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 30) {
                window.setDecorFitsSystemWindows(false)
            } else {
                // LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or 0x700
            }
            if (sdk >= 28) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        /**
         * Follows the same cached-reflection pattern as setOverlapAnchor on older versions, but
         * every lookup or invocation failure is ignored without logging.
         */
        @JvmStatic
        fun setWindowLayoutType(popupWindow: PopupWindow, layoutType: Int) {
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.windowLayoutType = layoutType
            } else {
                if (!sSetWindowLayoutTypeMethodAttempted) {
                    try {
                        sSetWindowLayoutTypeMethod = PopupWindow::class.java.getDeclaredMethod("setWindowLayoutType", Int::class.javaPrimitiveType)
                        sSetWindowLayoutTypeMethod!!.isAccessible = true
                    } catch (_: Exception) {}
                    sSetWindowLayoutTypeMethodAttempted = true
                }
                val method = sSetWindowLayoutTypeMethod
                method?.let { try { it.invoke(popupWindow, layoutType) } catch (_: Exception) {} }
            }
        }

        /**
         * Matching ignores case and uses only the part after the last '/', with one fixed vendor
         * prefix removed, so qualified and bare names are treated the same. The result is true for
         * names matching either version pattern or starting with either of the two fixed prefixes.
         * The first pattern needs a minor version from 6 to 9 right after major version 4; the
         * second accepts any name that begins with major version 5.
         */
        @JvmStatic
        fun supportsAdaptiveThinking(model: String): Boolean {
            val lower = model.lowercase(Locale.ROOT)
            val name = lower.substringAfterLast('/', lower).removePrefix("anthropic.")
            if (Regex("^claude-(opus|sonnet)-4-([6-9])").containsMatchIn(name) ||
                Regex("^claude-(opus|sonnet|haiku)-5").containsMatchIn(name)
            ) {
                return true
            }
            return name.startsWith("claude-fable") || name.startsWith("claude-mythos")
        }

        /**
         * Entries whose key is not a String are skipped without error, and values are converted
         * recursively by toJsonValue.
         */
        @JvmStatic
        fun toJsonObject(map: Map<*, *>): JSONObject {
            val obj = JSONObject()
            for ((key, value) in map) {
                if (key is String) {
                    obj.put(key, toJsonValue(value))
                }
            }
            return obj
        }

        /**
         * null becomes JSONObject.NULL, so its key stays in the output. Maps and lists recurse, so
         * listOf(1, null) becomes [1,null]. Any other object, arrays included, is written as its
         * toString().
         */
        @JvmStatic
        fun toJsonValue(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> toJsonObject(value)
            is List<*> -> {
                val array = JSONArray()
                for (item in value) {
                    array.put(toJsonValue(item))
                }
                array
            }
            is Number, is Boolean, is String -> value
            else -> value.toString()
        }

        /**
         * Brackets a host containing ':' so that a port can follow it in a URI: "::1" becomes
         * "[::1]", while "[::1]" and "a.b" are returned unchanged.
         */
        @JvmStatic
        fun uriHost(host: String): String {
            return if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        }
    }

    /**
     * Copies the font resource into a temp file and loads the Typeface from its path. It returns
     * null when no temp file is available, when the copy fails, or when a RuntimeException occurs.
     * The finally block deletes the temp file on every path, including after success.
     */
    open fun createFromResourcesFontFile(context: Context, resources: Resources, id: Int, filePath: String, style: Int): Typeface? {
        val cachedFile = NavUtilsMerged.getTempFile(context) ?: return null
        try {
            return if (NavUtilsMerged.copyToFile(cachedFile, resources, id)) Typeface.createFromFile(cachedFile.path) else null
        } catch (_: RuntimeException) {
            return null
        } finally {
            cachedFile.delete()
        }
    }

    /**
     * Uses the same temp-file approach as createFromResourcesFontFile, reading the bytes from
     * inputStream instead of a resource.
     */
    open fun createFromInputStream(context: Context, inputStream: InputStream): Typeface? {
        val tmpFile = NavUtilsMerged.getTempFile(context) ?: return null
        try {
            return if (NavUtilsMerged.copyToFile(tmpFile, inputStream)) Typeface.createFromFile(tmpFile.path) else null
        } catch (_: RuntimeException) {
            return null
        } finally {
            tmpFile.delete()
        }
    }

    /**
     * Bit 0 of weight selects bold (target 700, otherwise 400) and bit 1 selects italic. Each font
     * scores twice its weight distance plus 1 for an italic mismatch, and the lowest score wins,
     * with the earlier font kept on ties. For weight 3, a 400 italic font scores 600 and a 700
     * upright font scores 1, so the upright bold wins. An empty array returns null.
     */
    open fun findBestInfo(fonts: Array<FontInfo>, weight: Int): FontInfo? {
        val targetWeight = if ((weight and 1) == 0) 400 else 700
        val targetItalic = (weight and 2) != 0
        var best: FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            val italicPenalty = if (font.isItalic == targetItalic) 0 else 1
            val score = 2 * kotlin.math.abs(font.weight - targetWeight) + italicPenalty
            if (best == null || bestScore > score) { best = font; bestScore = score }
        }
        return best
    }
}
