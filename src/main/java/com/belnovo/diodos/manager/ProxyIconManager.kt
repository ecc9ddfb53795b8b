/*
 * Resolves a drawable icon for a proxy group name from two sources: an icon file already
 * downloaded for a config URL, or user rules whose regex is matched against the name. The rules
 * are stored as JSON in filesDir, read once at construction and replaced by saveConfig, which also
 * clears both LRU caches. downloadIcon writes files into the icon cache directory, and loadUrlIcon
 * only reads what it wrote, never the network, so a download must finish before a URL icon can
 * appear. Decoded drawables and compiled patterns are kept in 50-entry LRU caches keyed by strings
 * built from rule ids, names and hashes.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import android.util.LruCache
import com.caverock.androidsvg.SVG
import com.belnovo.diodos.model.ProxyIconRule.IconType
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Single shared instance per process, reached only through getInstance.
 */
class ProxyIconManager private constructor(private val context: Context) {

    companion object {
        /**
         * Used only when reuseFreshFile is true: a file whose age falls in [0, TTL) is kept, so a
         * lastModified in the future gives a negative age and forces a new download.
         */
        private const val ICON_CACHE_TTL_MS = 86_400_000L
        /**
         * Checked while streaming, so an oversized download is aborted instead of being read in
         * full.
         */
        private const val MAX_ICON_BYTES = 2_097_152

        @Volatile
        private var INSTANCE: ProxyIconManager? = null
        /**
         * Double-checked locking on the volatile field; only the application context is retained,
         * so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): ProxyIconManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProxyIconManager(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * 从字节数组加载SVG并转成PictureDrawable
         */
        fun loadSvgFromBytes(bytes: ByteArray): PictureDrawable? {
            return try {
                // Any read, parse or render failure is logged and turned into null rather than
                // thrown.
                val svgString = bytes.toString(Charsets.UTF_8)
                val svg = SVG.getFromString(svgString)
                // 强制设置合理的尺寸，避免0尺寸问题
                if (svg.documentWidth <= 0 || svg.documentHeight <= 0) {
                    svg.documentWidth = 48f
                    svg.documentHeight = 48f
                }
                // The picture is recorded at the document size, so the 48 fallback becomes the
                // drawable's intrinsic size.
                val picture = svg.renderToPicture()
                PictureDrawable(picture)
            } catch (e: Exception) {
                Log.e("ProxyIconManager", "SVG字节数组加载失败: ${e.message}")
                null
            }
        }

        /**
         * 从本地SVG文件加载并转成PictureDrawable
         */
        fun loadSvgFromFile(file: File): PictureDrawable? {
            return try {
                // The parse reads straight from the file stream; a missing or malformed file ends
                // in the catch and returns null.
                val inputStream = file.inputStream()
                val svg = SVG.getFromInputStream(inputStream)
                // 强制设置合理的尺寸，避免0尺寸问题
                if (svg.documentWidth <= 0 || svg.documentHeight <= 0) {
                    svg.documentWidth = 48f
                    svg.documentHeight = 48f
                }
                val picture = svg.renderToPicture()
                PictureDrawable(picture)
            } catch (e: Exception) {
                Log.e("ProxyIconManager", "SVG文件加载失败: ${e.message}")
                null
            }
        }
    }


    /**
     * Replaced wholesale by saveConfig and read on every getProxyGroupIcon call.
     */
    internal var config: ProxyIconConfig = ProxyIconConfig()
    /**
     * Unknown keys are ignored, so JSON with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * LruCache counts entries here, not bytes, so at most 50 drawables are held whatever their
     * size.
     */
    private val iconCache = LruCache<String, Drawable>(50)
    /**
     * Compiled patterns keyed by the regex text, so each rule is compiled once until eviction or
     * saveConfig.
     */
    private val regexCache = LruCache<String, Pattern>(50)
    /**
     * Lock striping: the same cache key always maps to the same mutex, so two downloads of one
     * file run one after another, while different keys may share a lock.
     */
    private val downloadLocks = Array(4) { Mutex() }

    /**
     * A missing, unreadable or malformed file leaves the default config.
     */
    init {
        try {
            val file = File(context.filesDir, "proxy_icon_config.json")
            if (file.exists()) {
                val jsonStr = file.readText()
                config = json.decodeFromString(ProxyIconConfig.serializer(), jsonStr)
            }
        } catch (e: Exception) {
            config = ProxyIconConfig()
        }
    }

    /**
     * The in-memory config changes even if the write fails; the caches are cleared in either case
     * and a failed write is logged.
     */
    fun saveConfig(config: ProxyIconConfig) {
        this.config = config
        try {
            val file = File(context.filesDir, "proxy_icon_config.json")
            file.writeText(json.encodeToString(ProxyIconConfig.serializer(), config))
            iconCache.evictAll()
            regexCache.evictAll()
        } catch (e: Exception) {
            iconCache.evictAll()
            regexCache.evictAll()
            Log.e("ProxyIconManager", "Failed to save icon config: ${e.message}", e)
        }
    }

    /**
     * getProxyGroupIcon builds the same "config_<name>_<url hash>" key, so it finds this file only
     * when configId equals the proxy group name it is later asked about.
     */
    suspend fun downloadConfigIcon(url: String, configId: String): Boolean =
        downloadIcon(url, "config_${configId}_${url.hashCode()}", reuseFreshFile = true)

    suspend fun downloadIcon(url: String, cacheKey: String, reuseFreshFile: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Masking clears the sign bit so the index is never negative: a hash of -7 becomes
            // 2147483641, and 2147483641 % 4 = 1.
            val lock = downloadLocks[cacheKey.hashCode().and(Int.MAX_VALUE) % downloadLocks.size]
            lock.withLock {
                // Must match the identical test in loadUrlIcon, or the reader would look for the
                // other file extension.
                val isSvg = url.lowercase().endsWith(".svg") || url.contains("svg")
                val file = File(getIconCacheDir(), "$cacheKey.${if (isSvg) "svg" else "png"}")
                // A missing file has lastModified 0 and length 0, so it is never treated as fresh.
                val age = System.currentTimeMillis() - file.lastModified()
                // Returning false here means false covers both "still fresh" and "failed".
                if (reuseFreshFile && file.length() > 0 && age in 0 until ICON_CACHE_TTL_MS) {
                    return@withContext false
                }
                // Stops before opening a connection if the coroutine was cancelled while waiting
                // for the lock.
                currentCoroutineContext().ensureActive()
                val atomicFile = AtomicFile(file)
                var output: FileOutputStream? = null
                var connection: URLConnection? = null
                try {
                    connection = URL(url).openConnection().apply {
                        connectTimeout = 5_000
                        readTimeout = 5_000
                    }
                    val stream = connection.getInputStream()
                    stream.use { source ->
                        val out = atomicFile.startWrite()
                        // Kept outside the lambda so the catch blocks can call failWrite on a
                        // write already started.
                        output = out
                        var total = 0
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = source.read(buffer)
                            if (read < 0) break
                            total += read
                            // The check runs before writing the chunk, so no more than
                            // MAX_ICON_BYTES ever reaches the file.
                            if (total > MAX_ICON_BYTES) throw IOException("Icon exceeds 2 MiB")
                            out.write(buffer, 0, read)
                        }
                        // An empty response is rejected so it never replaces an existing icon.
                        if (total == 0) throw IOException("Empty icon")
                        currentCoroutineContext().ensureActive()
                        atomicFile.finishWrite(out)
                    }
                    // Drops the stale decoded drawable so the next lookup decodes the new file.
                    iconCache.remove(cacheKey)
                    true
                } catch (e: CancellationException) {
                    output?.let(atomicFile::failWrite)
                    throw e
                } catch (e: Exception) {
                    output?.let(atomicFile::failWrite)
                    Log.w("ProxyIconManager", "Icon download failed: ${e.message}")
                    false
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
            }
        }

    fun getIconCacheDir(): File {
        val dir = File(context.cacheDir, "proxy_icons")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * A config URL icon takes precedence and is tried even when the rules are disabled.
     */
    fun getProxyGroupIcon(proxyGroupName: String, configUrl: String? = null): Drawable? {
        if (!configUrl.isNullOrBlank()) {
            val configCacheKey = "config_${proxyGroupName}_${configUrl.hashCode()}"
            val cached = iconCache[configCacheKey]
                ?: loadUrlIcon(configUrl, configCacheKey)?.also { iconCache.put(configCacheKey, it) }
            // A miss, such as a file not yet downloaded, is not cached, so every call checks the
            // disk again and then falls back to the rules.
            if (cached != null) return cached
        }
        if (!config.enabled) return null
        // Higher priority first; the sort is stable, so rules with equal priority keep their list
        // order.
        val enabledRules = config.rules.filter { it.enabled }.sortedByDescending { it.priority }
        for (rule in enabledRules) {
            // An invalid regex counts as no match instead of breaking the lookup.
            val isMatch = try {
                val pattern = regexCache[rule.regex]
                    ?: Pattern.compile(rule.regex, Pattern.CASE_INSENSITIVE).also { regexCache.put(rule.regex, it) }
                pattern.matcher(proxyGroupName).find()
            } catch (e: Exception) {
                false
            }

            // The first matching rule wins even if its icon fails to load; later rules are not
            // tried and null is returned.
            if (isMatch) {
                // Including the iconData hash means editing a rule's icon produces a new key
                // instead of reusing the old drawable.
                val cacheKey = "${rule.id}_${rule.iconData.hashCode()}"
                val cachedIcon = iconCache[cacheKey]
                if (cachedIcon != null) return cachedIcon
                
                val icon = getRuleIcon(rule, cacheKey)
                if (icon != null) {
                    iconCache.put(cacheKey, icon)
                }
                return icon
            }
        }
        return null
    }

    private fun getRuleIcon(rule: ProxyIconRule, cacheKey: String): Drawable? {
        return when (rule.iconType) {
            IconType.URL -> loadUrlIcon(rule.iconData, cacheKey)
            IconType.BASE64 -> {
                try {
                    var base64Data = rule.iconData
                    // Decides between the SVG and bitmap decoders by substring tests and fixed
                    // Base64 prefixes.
                    val mime = base64Data.contains("data:image/svg+xml")
                        || base64Data.substringBefore(",", "").contains("svg")
                        || base64Data.startsWith("PHN2Zy")
                        || base64Data.startsWith("PD94bW")

                    // Strips the listed data-URI prefixes and whitespace so only the payload is
                    // decoded; any other prefix remains, and if it makes decoding fail the result
                    // is null.
                    base64Data = base64Data
                        .replace("data:image/png;base64,", "")
                        .replace("data:image/jpeg;base64,", "")
                        .replace("data:image/jpg;base64,", "")
                        .replace("data:image/gif;base64,", "")
                        .replace("data:image/webp;base64,", "")
                        .replace("data:image/svg+xml;base64,", "")
                        .replace("\n", "").replace("\r", "").replace(" ", "")
                        .trim()

                    // Malformed Base64 throws here and is caught below, giving null.
                    val bytes = Base64.decode(base64Data, Base64.DEFAULT)

                    if (mime) {
                        loadSvgFromBytes(bytes)
                    } else {
                        // Target is 64 dp in pixels, clamped to 64..384: density 3.0 gives 192.
                        val targetBitmapSize = (64 * context.resources.displayMetrics.density).toInt()
                            .coerceIn(64, 384)
                        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // This pass only fills outWidth and outHeight, without allocating pixels.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
                        val options = BitmapFactory.Options()
                        // 取缩小后仍不小于目标尺寸的最大2的幂采样率
                        val maxSide = maxOf(boundsOptions.outWidth, boundsOptions.outHeight)
                        var sampleSize = 1
                        if (maxSide > 0 && targetBitmapSize > 0) {
                            // With maxSide 1000 and target 192: 500 ≥ 192 gives 2, 250 ≥ 192 gives
                            // 4, 125 < 192 stops, so the image decodes at about 250 px; if the
                            // bounds pass failed, maxSide is not positive and the sample size
                            // stays 1.
                            while (maxSide / (sampleSize * 2) >= targetBitmapSize) {
                                sampleSize *= 2
                            }
                        }
                        options.inSampleSize = sampleSize
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                        bmp?.let { BitmapDrawable(context.resources, it) }
                    }
                } catch (e: Exception) {
                    Log.e("ProxyIconManager", "Base64图标加载失败: ${e.message}")
                    null
                }
            }
        }
    }

    /**
     * Reads only the local cache file and returns null when it is absent; nothing is downloaded
     * here.
     */
    fun loadUrlIcon(url: String, cacheKey: String): Drawable? {
        val isSvg = url.lowercase().endsWith(".svg") || url.contains("svg")
        val cacheFile = File(getIconCacheDir(), "$cacheKey.${if (isSvg) "svg" else "png"}")
        if (cacheFile.exists()) {
            return try {
                if (isSvg) {
                    loadSvgFromFile(cacheFile)
                } else {
                    val bmp = decodeSampledBitmap(cacheFile.absolutePath)
                    bmp?.let { BitmapDrawable(context.resources, it) }
                }
            } catch (e: Exception) {
                Log.e("ProxyIconManager", "加载缓存图标失败: ${e.message}")
                null
            }
        }
        return null
    }

    private fun decodeSampledBitmap(path: String): Bitmap? {
        // Uses the same 64..384 pixel target as the Base64 path.
        val target = (64 * context.resources.displayMetrics.density).toInt().coerceIn(64, 384)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The second decode uses a sample size derived from the bounds pass, so large files are
        // not decoded at full size.
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, target)
        })
    }
}
