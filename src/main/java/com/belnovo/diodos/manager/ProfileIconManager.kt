/*
 * Fetches small profile icons from a URL and returns them as Drawables, backed by a file cache
 * under the app cache directory. getProfileIcon is the single entry point. It checks the cache
 * file named after the URL's hash, and otherwise routes through downloadIcon to either a direct
 * image download or a favicon probe of the URL's host. Any bitmap result is then written back to
 * the cache as PNG. Bitmap decoding downsamples through sampleSizeFor toward a density-scaled
 * target, while SVGs are rendered to a fixed 128 by 128 bitmap, and every step reports failure as
 * null.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Construct through getInstance so the instance holds the application context rather than an
 * Activity's.
 */
class ProfileIconManager(private val context: Context) {
    
    companion object {
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees a fully published instance.
         */
        @Volatile
        internal var INSTANCE: ProfileIconManager? = null
        
        @JvmStatic
        fun getInstance(context: Context): ProfileIconManager {
            // A non-null INSTANCE is returned without locking; otherwise a new manager is created
            // under the companion's lock.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProfileIconManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * One client is shared by every download so connections can be reused; a stalled host costs at
     * most a 10 s connect plus a 15 s read per request.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    
    private val iconCacheDir: File
    
    /**
     * Runs once per instance so the directory exists before any cache read or write; a later write
     * failure is caught in saveToCache.
     */
    init {
        iconCacheDir = File(context.cacheDir, "profile_icons")
        if (!iconCacheDir.exists()) {
            iconCacheDir.mkdirs()
        }
    }
    
    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread; it returns null
     * rather than throwing on any failure.
     */
    suspend fun getProfileIcon(iconUrl: String): Drawable? = withContext(Dispatchers.IO) {
        try {
            // Generate cache key from URL
            val cacheKey = iconUrl.hashCode().toString()
            // The key is String.hashCode of the full URL, so the same URL always maps to the same
            // file, and a negative hash simply gives a name starting with a minus sign.
            val cacheFile = File(iconCacheDir, "$cacheKey.cache")
            
            // Try to load from cache first
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // A present but undecodable cache file falls through to a fresh download, which
                // then overwrites it.
                val cachedIcon = loadFromCache(cacheFile)
                if (cachedIcon != null) {
                    return@withContext cachedIcon
                }
            }
            
            // Download the icon
            val icon = downloadIcon(iconUrl)
            
            // Save to cache if successful
            if (icon != null) {
                // Only BitmapDrawable results are written, and every download path here produces
                // one, so both downloaded and SVG-rendered icons get cached.
                saveToCache(icon, cacheFile)
            }
            
            icon
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to get profile icon for: $iconUrl", e)
            null
        }
    }
    
    /**
     * The choice rests on the URL text alone, so a page URL containing "icon" or "image" is
     * fetched as an image rather than probed for a favicon.
     */
    private suspend fun downloadIcon(profileUrl: String): Drawable? {
        return try {
            // Check if the URL is a direct image URL
            if (isDirectImageUrl(profileUrl)) {
                downloadDirectImage(profileUrl)
            } else {
                // For non-direct URLs, try to get the site's favicon
                downloadFavicon(profileUrl)
            }
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to download icon: $profileUrl", e)
            null
        }
    }
    
    private suspend fun downloadDirectImage(imageUrl: String): Drawable? = withContext(Dispatchers.IO) {
        try {
            // Download directly from the URL
            val request = Request.Builder()
                .url(imageUrl)
                .addHeader("User-Agent", "ClashMetaForAndroid/2.0")
                .build()
            
            // execute blocks the calling thread, which is why this runs inside
            // withContext(Dispatchers.IO).
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w("ProfileIconManager", "Failed to download image: ${response.code}")
                response.close()
                return@withContext null
            }
            
            // A missing body yields null; an empty body reaches the decoder, which then returns a
            // null bitmap.
            val imageBytes = response.body?.bytes() ?: return@withContext null
            
            // Check if it's an SVG
            if (imageUrl.lowercase().endsWith(".svg") || 
                String(imageBytes).contains("<svg", ignoreCase = false)) {
                // SVG is detected by extension or by a case-sensitive "<svg" in the bytes read
                // with the platform charset, since BitmapFactory cannot decode SVG.
                return@withContext loadSvgFromBytes(imageBytes)
            }
            
            // Handle regular bitmap images with downsampling
            val targetSizePx = (96 * context.resources.displayMetrics.density)
                .toInt()
                .coerceIn(64, 384)
            // The first pass fills only outWidth and outHeight without allocating pixels; on
            // undecodable bytes they stay -1 and sampleSizeFor returns 1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, bounds)
            val options = BitmapFactory.Options().apply {
                // The target is 96 dp in pixels clamped to 64..384; at density 2.625 that is 252
                // px, at density 0.5 it is raised to 64.
                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, targetSizePx)
            }
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            
            if (bitmap != null) {
                BitmapDrawable(context.resources, bitmap)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to download direct image: $imageUrl", e)
            null
        }
    }
    
    /**
     * Probes four well-known icon paths on the input's scheme and host in order and keeps the
     * first that decodes; any port, path or query in the input is not used.
     */
    private suspend fun downloadFavicon(websiteUrl: String): Drawable? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = URL(websiteUrl)
            val baseHost = "${baseUrl.protocol}://${baseUrl.host}"
            
            // Common favicon/icon paths to try
            val iconPaths = listOf(
                "$baseHost/favicon.ico",
                "$baseHost/favicon.png",
                "$baseHost/apple-touch-icon.png",
                "$baseHost/android-chrome-192x192.png"
            )
            
            // Non-success statuses, empty bodies and bytes the decoder rejects move on to the next
            // path, and per-path exceptions are swallowed so one failure does not end the probe.
            var downloadedBitmap: Bitmap? = null
            for (iconUrl in iconPaths) {
                try {
                    val request = Request.Builder()
                        .url(iconUrl)
                        .addHeader("User-Agent", "ClashMetaForAndroid/2.0")
                        .build()
                    
                    val response = okHttpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        val bytes = response.body?.bytes()
                        if (bytes != null && bytes.isNotEmpty()) {
                            val targetSizePx = (96 * context.resources.displayMetrics.density)
                                .toInt()
                                .coerceIn(64, 384)
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            val options = BitmapFactory.Options().apply {
                                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, targetSizePx)
                            }
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                            if (bitmap != null) {
                                downloadedBitmap = bitmap
                                break
                            }
                        }
                    } else {
                        response.close()
                    }
                } catch (e: Exception) {
                    // Try next icon path
                }
            }
            
            // Null when all four paths failed; nothing is cached then, so the next call probes
            // again.
            if (downloadedBitmap != null) {
                BitmapDrawable(context.resources, downloadedBitmap)
            } else {
                Log.w("ProfileIconManager", "No favicon found for: $websiteUrl")
                null
            }
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to download favicon for: $websiteUrl", e)
            null
        }
    }
    
    /**
     * Cached files are bitmaps already downsampled to under twice the target, so with unchanged
     * density the sample size comes out 1, except a 128 px SVG render at a 64 px target, which is
     * halved to 64 px.
     */
    private fun loadFromCache(cacheFile: File): BitmapDrawable? {
        return try {
            val path = cacheFile.absolutePath
            val targetSizePx = (96 * context.resources.displayMetrics.density)
                .toInt()
                .coerceIn(64, 384)
            // First decode bounds only to compute sample size
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, targetSizePx)
            }
            val bitmap = BitmapFactory.decodeFile(path, options)
            if (bitmap != null) BitmapDrawable(context.resources, bitmap) else null
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to load from cache", e)
            null
        }
    }

    /**
     * Doubles the sample size while halving still leaves the larger side at or above the target.
     * Example: 1024 px with target 252 gives 512 (size 2), then 256 (size 4). Halving again would
     * give 128, which is below 252, so 4 is returned and the decode is 256 px.
     */
    private fun sampleSizeFor(width: Int, height: Int, targetMaxDimensionPx: Int): Int {
        var inSampleSize = 1
        val maxDim = maxOf(width, height)
        // Non-positive dimensions come from a failed bounds decode and mean no downsampling.
        if (maxDim <= 0 || targetMaxDimensionPx <= 0) return 1
        var dimension = maxDim
        while (dimension / 2 >= targetMaxDimensionPx) {
            inSampleSize *= 2
            dimension /= 2
        }
        return inSampleSize
    }
    
    /**
     * Renders at a fixed 128 by 128 regardless of density or the SVG's own aspect ratio; a parse
     * failure throws and is reported as null.
     */
    private fun loadSvgFromBytes(svgBytes: ByteArray): BitmapDrawable? {
        return try {
            val inputStream = ByteArrayInputStream(svgBytes)
            val svg = SVG.getFromInputStream(inputStream)
            
            // Create a bitmap to render the SVG
            val width = 128
            val height = 128
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // Set the SVG to scale to the bitmap size
            svg.setDocumentWidth(width.toFloat())
            // Overrides the root width and height so the drawing is sized to the bitmap rather
            // than to the SVG's declared size.
            svg.setDocumentHeight(height.toFloat())
            
            // Render SVG to bitmap
            val renderOptions = RenderOptions()
                .viewPort(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
            svg.renderToCanvas(canvas, renderOptions)
            
            BitmapDrawable(context.resources, bitmap)
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to load SVG from bytes", e)
            null
        }
    }
    
    /**
     * Non-bitmap drawables are skipped silently, and write failures are only logged, so the caller
     * still gets its icon.
     */
    private fun saveToCache(drawable: Drawable, cacheFile: File) {
        try {
            if (drawable !is BitmapDrawable) return
            
            val bitmap = drawable.bitmap
            // use closes the stream even if compress throws; PNG is lossless, so the quality
            // argument does not change the output.
            FileOutputStream(cacheFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
        } catch (e: Exception) {
            Log.e("ProfileIconManager", "Failed to save to cache", e)
        }
    }
    
    // Helper function to determine if a URL is likely a direct image URL
    private fun isDirectImageUrl(url: String): Boolean {
        // Lower-casing makes the checks case-insensitive; a query string after the extension
        // defeats the endsWith checks, leaving only the substring tests.
        val lowerUrl = url.lowercase()
        return lowerUrl.endsWith(".png") || 
               lowerUrl.endsWith(".jpg") || 
               lowerUrl.endsWith(".jpeg") || 
               lowerUrl.endsWith(".gif") || 
               lowerUrl.endsWith(".webp") ||
               lowerUrl.endsWith(".svg") ||
               lowerUrl.contains("image") ||
               lowerUrl.contains("icon")
    }
}
