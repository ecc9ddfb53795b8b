/*
 * Drives a poster-style dashboard: a user-chosen background image under a colour overlay, an
 * optional slogan, and a vertical stack of cards for traffic, active proxy, public IP and
 * subscription usage. bind() is the entry point. It recomputes theme colours, shows a cached
 * preview and then decodes the full image off the main thread, sizes the slogan, and rebuilds or
 * recolours the cards. It also starts the uptime ticker and the IP and subscription fetches. The
 * public update methods and the inner broadcast observer push live values into the cached card
 * views, so they only take effect after bind() has inflated the matching card. All view work runs
 * on the main thread, and background work is confined to Dispatchers.IO blocks inside a
 * main-dispatcher scope.
 */
package com.belnovo.diodos.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.edit
import androidx.core.graphics.ColorUtils
import androidx.core.view.updateLayoutParams

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.PosterPaletteUtil
import com.belnovo.diodos.util.ThemeManager

import java.io.File
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns every view under root. Its constructor registers a global-layout listener and a broadcast
 * observer immediately.
 */
class PosterDashboardController(val root: View) {

    companion object {
        /**
         * Canonical card order. Any of these keys missing from the saved order string are appended
         * in this sequence, so every known card always gets a slot.
         */
        val DEFAULT_ITEM_ORDER = listOf("traffic", "proxy", "ip", "subscription")
    }

    val context: Context = root.context
    val uiStore = UiStore(context)
    /**
     * Uses a plain Job rather than a SupervisorJob, so an uncaught exception in one launched
     * coroutine cancels the whole scope, the uptime ticker included.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Two stacked image views: the preview shows a small cached JPEG at once, and posterImage
     * fades the full-resolution decode in over it.
     */
    val posterPreviewImage: ImageView = root.findViewById(R.id.poster_preview_image)
    val posterImage: ImageView = root.findViewById(R.id.poster_image)
    private val posterOverlay: View = root.findViewById(R.id.poster_overlay)
    private val posterFill: View = root.findViewById(R.id.poster_fill)
    private val sloganView: TextView = root.findViewById(R.id.poster_slogan)
    private val itemsContainer: LinearLayout = root.findViewById(R.id.poster_items_container)
    private val topSpacer: View = root.findViewById(R.id.poster_top_spacer)

    /**
     * Mirrors the service state. When it is false, the uptime text is 00:00:00 whatever
     * serviceStartTime holds.
     */
    var isServiceRunning: Boolean = false
    var serviceStartTime: Long = 0L
    /**
     * Handles kept so that each restart cancels the previous run instead of stacking a second
     * coroutine.
     */
    var uptimeJob: Job? = null
    var ipFetchJob: Job? = null
    var subscriptionFetchJob: Job? = null

    /**
     * Incremented whenever a full-image load starts or the image is cleared. A finishing decode
     * compares its captured value and drops its result if anything changed. For example, load A
     * takes 1 and switching to B takes 2, so A's late bitmap is ignored.
     */
    var imageLoadGeneration = 0
    /**
     * URI whose full bitmap is on screen. Together with posterBitmap it lets bind() skip reloading
     * the same image.
     */
    var fullImageUri: String? = null
    /**
     * URI with a decode in flight, so repeated bind() calls during loading do not start a
     * duplicate decode.
     */
    var loadingImageUri: String? = null
    /**
     * URI the preview view was last prepared for. A different URI clears the full image and
     * reapplies colours.
     */
    private var previewImageUri: String? = null
    /**
     * Bitmaps currently shown, kept for status-bar brightness analysis and for bind()'s no-reload
     * check.
     */
    var posterBitmap: android.graphics.Bitmap? = null
    var previewBitmap: android.graphics.Bitmap? = null

    /**
     * Last IP and ISP received. They are reused when cards are rebuilt or bind() runs again, and
     * cleared when the service stops.
     */
    var lastIp: String = ""
    var lastIsp: String = ""
    /**
     * Whether the IP is shown or masked as five asterisks. It is persisted under ip_visible in
     * ip_card_prefs.
     */
    var ipVisible = true

    /**
     * Card views from the latest inflate. Each is null when its card is disabled or fell past the
     * item cap, and the update methods silently do nothing for a null card.
     */
    private var trafficItemView: View? = null
    private var proxyItemView: View? = null
    private var subscriptionItemView: View? = null
    private var ipItemView: View? = null
    /**
     * Last clamped percentage written by updateSubscription.
     */
    private var pendingSubscriptionProgress: Int = 0

    /**
     * Settings snapshot taken at the last inflate. All fields start null, so the first
     * bindDisplayItems always inflates, and any later difference forces a full rebuild.
     */
    private var lastShowTraffic: Boolean? = null
    private var lastShowProxy: Boolean? = null
    private var lastShowSubscription: Boolean? = null
    private var lastShowIp: Boolean? = null
    private var lastItemOrder: String? = null
    private var lastMaxDisplayItems: Int? = null
    /**
     * Holds at most one running height animator per card view. Entries are removed on end or
     * cancel, and all are cancelled when the cards are rebuilt.
     */
    val heightAnimators = LinkedHashMap<View, ValueAnimator>()
    
    /**
     * Card colours, recomputed by bind() from the dark-mode flag. Alpha values are on the 0–255
     * scale, so 204 is 80% opacity and 51 is 20%.
     */
    var isDark = false
    private var foregroundColor: Int = Color.WHITE
    private var secondaryColor: Int = ColorUtils.setAlphaComponent(Color.WHITE, 204)
    private var tertiaryColor: Int = ColorUtils.setAlphaComponent(Color.WHITE, 153)
    private var dividerColor: Int = ColorUtils.setAlphaComponent(Color.WHITE, 51)
    private var trackColor  : Int = ColorUtils.setAlphaComponent(Color.WHITE, 38)
    /**
     * Stores service_start_time so uptime keeps counting from the same start if the controller is
     * recreated.
     */
    val uptimePrefs = context.getSharedPreferences("uptime_prefs", Context.MODE_PRIVATE)
    /**
     * Reapplies the spacer height and item cap, and the image matrix of the preview and the full
     * poster, on every layout pass of root. Both return early while a view has no size.
     */
    val layoutListener = PosterLayoutListener(this)
    var broadcastObserver: com.belnovo.diodos.view.ServiceObserver? = null
    /** Resets the poster items on service status and profile changes, driven by broadcastObserver. */
    val statusObserver = ServiceObserver()

    init {
        // Registered before the first measure, so the spacer is sized as soon as root gets a
        // non-zero height.
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // The MATRIX scale type makes the view draw with imageMatrix, which applyPosterMatrix
        // computes. Other scale types ignore that matrix.
        posterImage.scaleType = ImageView.ScaleType.MATRIX
        posterImage.alpha = 0f // Start completely transparent
        posterPreviewImage.scaleType = ImageView.ScaleType.MATRIX
        val observer = com.belnovo.diodos.view.ServiceObserver(this)
        broadcastObserver = observer
        // A registration failure is swallowed. The dashboard then gets no live service-status
        // updates but still binds and displays normally.
        try {
            Remote.broadcasts.addObserver(observer)
        } catch (_: Exception) {
        }
    }

    /**
     * Falls back to the screen size for any dimension root has not been laid out with yet. It also
     * passes whether a slogan will be shown.
     */
    private fun resolveMaxDisplayItems(): Int {
        val metrics = context.resources.displayMetrics
        return SyntaxColors.computeMaxDisplayItemsForViewport(
            root.width.takeIf { it > 0 } ?: metrics.widthPixels,
            root.height.takeIf { it > 0 } ?: metrics.heightPixels,
            metrics.density,
            uiStore.posterThemeSlogan.isNotBlank(),
        )
    }

    /**
     * Can run repeatedly, since the observer calls it again on active-profile changes. Each step
     * either checks whether its state is already set or cancels the previous job before starting a
     * new one.
     */
    fun bind() {
        isDark = ThemeManager.getCurrentIsDarkMode(context)
        if (isDark) {
            foregroundColor = Color.WHITE
            secondaryColor = ColorUtils.setAlphaComponent(Color.WHITE, 204)
            tertiaryColor = ColorUtils.setAlphaComponent(Color.WHITE, 128)
            dividerColor = ColorUtils.setAlphaComponent(Color.WHITE, 38)
            trackColor = ColorUtils.setAlphaComponent(Color.WHITE, 38)
        } else {
            foregroundColor = Color.parseColor("#FF111111")
            secondaryColor = ColorUtils.setAlphaComponent(Color.BLACK, 204)
            tertiaryColor = ColorUtils.setAlphaComponent(Color.BLACK, 128)
            dividerColor = ColorUtils.setAlphaComponent(Color.BLACK, 26)
            trackColor = ColorUtils.setAlphaComponent(Color.BLACK, 26)
        }
        // Sizes the spacer now. If the cap changed since the last inflate, this also rebuilds the
        // cards, and bindDisplayItems below then finds nothing changed and only recolours them.
        applyResponsiveLayout()

        val imageUri = uiStore.posterThemeImageUri
        if (imageUri.isNotEmpty() && imageUri == fullImageUri && posterBitmap != null && posterImage.drawable != null) {
            // The current poster image is already shown.
        } else if (imageUri.isEmpty()) {
            // Bumping the generation makes any decode still in flight discard its result now that
            // the image has been removed.
            imageLoadGeneration++
            loadingImageUri = null
            fullImageUri = null
            previewImageUri = null
            posterBitmap = null
            previewBitmap = null
            applyFallbackColors()
        } else {
            // A new image was chosen. The old full image is hidden at once, and a cached preview
            // plus colours are shown until the new decode lands.
            if (previewImageUri != imageUri) {
                posterImage.animate().cancel()
                posterImage.setImageDrawable(null)
                posterImage.alpha = 0f
                posterBitmap = null
                fullImageUri = null
                // The cached palette is used only if it was extracted from this same URI. A stored
                // 0 means no colour, and a missing accent falls back to the theme colour.
                val cachedColors = UiStore(context)
                    .takeIf { it.posterThemePreviewSourceUri == imageUri }
                    ?.let { store -> store.posterThemeCachedThemeColor.takeIf { color -> color != 0 }?.let { themeColor ->
                        val accentColor = store.posterThemeCachedAccentColor.takeIf { color -> color != 0 } ?: themeColor
                        PosterPaletteUtil.PosterColors(themeColor, accentColor)
                    } }
                applyPosterColors(cachedColors ?: PosterPaletteUtil.PosterColors(
                    theme = Color.parseColor("#FF334566"),
                    accent = Color.parseColor("#FFFFFFFF"),
                ))

                // The preview file is used only when it belongs to this URI and is non-empty.
                // RGB_565 takes two bytes per pixel instead of ARGB_8888's four, and any decode
                // error leaves no preview.
                val previewBitmap = imageUri.takeIf { it.isNotEmpty() && UiStore(context).posterThemePreviewSourceUri == it }
                    ?.let { File(File(context.applicationContext.filesDir, "poster_theme"), "dashboard_preview.jpg") }
                    ?.takeIf { it.isFile && it.length() > 0 }
                    ?.let { file ->
                        try {
                            val options = BitmapFactory.Options().apply {
                                inPreferredConfig = Bitmap.Config.RGB_565
                            }
                            BitmapFactory.decodeFile(file.absolutePath, options)
                        } catch (_: Exception) {
                            null
                        }
                    }
                // Also assigned to the field, so later status-bar analysis and the fade target in
                // the decode callback can see it.
                this.previewBitmap = previewBitmap
                previewImageUri = imageUri
                posterPreviewImage.apply {
                    if (previewBitmap != null) {
                        setImageBitmap(previewBitmap)
                        visibility = View.VISIBLE
                        alpha = 1f
                        applyPosterMatrix(this, previewBitmap)
                        posterImage.post {
                            applyStatusBarAppearance(analyzeStatusBarBrightness(root.rootView, previewBitmap))
                        }
                    } else {
                        setImageDrawable(null)
                        visibility = View.VISIBLE
                        alpha = 1f
                        // With no preview, brightness 0 is below the 0.6 threshold, so the
                        // light-status-bar flag is cleared.
                        applyStatusBarAppearance(0f)
                    }
                }
            }
            // A decode starts only if none is already running for this URI. A URI that fails to
            // parse falls back to default colours.
            if (loadingImageUri != imageUri) {
                val uri = try { Uri.parse(imageUri) } catch (_: Exception) { null }
                if (uri != null) {
                    // Captures the new generation for the stale-result check once decoding ends.
                    val generation = ++imageLoadGeneration
                    loadingImageUri = imageUri
                    scope.launch {
                        val bitmap = withContext(Dispatchers.IO) {
                            // Decoding runs on the IO dispatcher so the main thread is not
                            // blocked. Results are applied back on Main.
                            PosterImageUtil.decodeBitmap(context, uri, 720, 1280)
                        }
                        withContext(Dispatchers.Main) {
                            // Stale decode: a newer load or a clear has happened since, so this
                            // bitmap is dropped without touching any state.
                            if (generation != imageLoadGeneration) return@withContext
                            loadingImageUri = null
                            // A failed decode clears both image views and applies the default
                            // palette.
                            if (bitmap == null) {
                                applyFallbackColors()
                                return@withContext
                            }
                            // The URI is recorded as displayed only after a current, successful
                            // decode, which enables the no-reload check on the next bind().
                            fullImageUri = imageUri
                            posterBitmap = bitmap
                            posterImage.apply {
                                setImageBitmap(bitmap)
                                applyPosterMatrix(this, bitmap)
                                // previewBitmap here is the field, read when decoding finishes.
                                // While a preview is held, the full image fades only to half
                                // opacity over it.
                                val targetAlpha = if (previewBitmap != null) 0.5f else 1f
                                animate().alpha(targetAlpha).setDuration(500).start()
                            }
                            applyStatusBarAppearance(analyzeStatusBarBrightness(root.rootView, bitmap))

                            // Extracted colours are cached with their source URI, so a later
                            // bind() of the same image can colour the screen before its decode
                            // finishes.
                            val colors = PosterPaletteUtil.extractColors(bitmap, isDark)
                            uiStore.posterThemeCachedThemeColor = colors.theme
                            uiStore.posterThemeCachedAccentColor = colors.accent
                            uiStore.posterThemePreviewSourceUri = imageUri
                            applyPosterColors(colors)
                        }
                    }
                } else {
                    applyFallbackColors()
                }
            }
        }

        val slogan = uiStore.posterThemeSlogan
        if (slogan.isNotBlank()) {
            sloganView.apply {
                visibility = View.VISIBLE
                text = slogan

                // Non-ASCII characters count double when sizing the slogan
                val euqivalentLength = slogan.sumOf { char ->
                    val width: Int = if (char.code < 128) 1 else 2
                    width
                }

                // Example: two ASCII letters plus two CJK characters count 1+1+2+2 = 6, giving
                // 32sp. A 20-character ASCII slogan falls in the 22sp band.
                textSize = when {
                    euqivalentLength <= 8 -> 32f
                    euqivalentLength <= 14 -> 26f
                    euqivalentLength <= 22 -> 22f
                    euqivalentLength <= 32 -> 18f
                    else -> 14f
                }
                // The shadow contrasts with the text: a translucent dark shadow under white text
                // in dark mode, and a translucent light one under near-black text otherwise.
                if (isDark) {
                    setTextColor(Color.WHITE)
                    setShadowLayer(4f, 0f, 1f, 0x80000000.toInt())
                } else {
                    setTextColor(Color.parseColor("#FF111111"))
                    setShadowLayer(4f, 0f, 1f, 0x60FFFFFF)
                }
            }
        } else {
            sloganView.visibility = View.GONE
        }

        // Either rebuilds the cards, if settings or the cap changed, or just recolours the
        // existing ones with the colours chosen above.
        bindDisplayItems()

        // Trigger initial status bar analysis for restored/cached images
        val analysisBitmap = posterBitmap ?: previewBitmap
        if (analysisBitmap != null) {
            // Prefers the full bitmap over the preview. The analysis is posted to run after the
            // current main-thread work.
            posterImage.post {
                applyStatusBarAppearance(analyzeStatusBarBrightness(root.rootView, analysisBitmap))
            }
        } else {
            applyStatusBarAppearance(0f)
        }

        // Reads the running state directly on each bind rather than waiting for a status
        // broadcast.
        isServiceRunning = Remote.broadcasts.clashRunning
        
        // A stopped service gets start 0, which keeps the uptime text at 00:00:00.
        serviceStartTime = if (isServiceRunning) resolveServiceStartTime() else 0L
        // Cancelling first keeps a single ticker across repeated bind() calls. It refreshes the
        // proxy uptime once per second until cancelled.
        uptimeJob?.cancel()
        uptimeJob = scope.launch {
            while (true) {
                refreshProxyUptimeView()
                delay(1000)
            }
        }

        // Non-initial: reuses the last known IP instead of querying, if one is cached.
        startIpFetcher(isInitial = false)
        startSubscriptionFetcher()
    }

    /**
     * Prefers the lock file's modification time, then the persisted value, then the current time.
     * The chosen value is written back when it differs. For example, with no lock file and nothing
     * persisted, now is returned and saved for the next call.
     */
    fun resolveServiceStartTime(): Long {
        val persisted = uptimePrefs.getLong("service_start_time", 0L)
        val now = System.currentTimeMillis()
        val lockFileTime = try {
            context.filesDir.resolve("service_running.lock").takeIf { it.exists() }?.lastModified() ?: 0L
        } catch (_: Exception) {
            0L
        }

        val startTime = lockFileTime.takeIf { it > 0L }
            ?: persisted.takeIf { it > 0L }
            ?: now

        // Writes only on change. A storage failure is ignored and the computed start is still
        // returned.
        if (persisted != startTime) {
            runCatching {
                uptimePrefs.edit().putLong("service_start_time", startTime).apply()
            }
        }
        return startTime
    }

    /**
     * isInitial true forces a network query even when an IP is cached; tapping the card uses this.
     * False reuses the cache when present.
     */
    fun startIpFetcher(isInitial: Boolean) {
        if (!uiStore.posterThemeShowIp) return
        
        if (!isInitial && lastIp.isNotEmpty()) {
            updateIp(lastIp, lastIsp)
            return
        }

        ipItemView?.let { view ->
            val valueText = view.findViewById<TextView>(R.id.poster_item_value)
            val loadingText = context.getString(R.string.poster_theme_ip_loading)
            val unavailableText = context.getString(R.string.poster_theme_ip_unavailable)
            
            // On a passive refresh the loading text only replaces empty or unavailable text, so a
            // previously shown IP stays until the new one arrives. A masked IP shows asterisks
            // instead of the loading text.
            if (isInitial || valueText?.text.isNullOrBlank() || valueText?.text == unavailableText) {
                valueText?.text = if (ipVisible) loadingText else "*****"
                view.findViewById<TextView>(R.id.poster_item_subvalue)?.apply {
                    // A single space with INVISIBLE keeps the subvalue row's height, so the card
                    // does not change size when the ISP arrives.
                    text = " "
                    visibility = View.INVISIBLE
                }
            }
        }

        // The previous query is cancelled so only the latest result writes to the card. A failed
        // query leaves the card text unchanged.
        ipFetchJob?.cancel()
        ipFetchJob = scope.launch { fetchIpInfo() }
    }

    /**
     * Reloads the active profile's traffic and expiry through fetchSubscriptionInfo; a failed
     * lookup leaves the card as it is.
     */
    fun startSubscriptionFetcher() {
        if (!uiStore.posterThemeShowSubscription) {
            return
        }
        subscriptionFetchJob?.cancel()
        subscriptionFetchJob = scope.launch { fetchSubscriptionInfo() }
    }

    /**
     * Clears both images and the held preview bitmap, then paints the overlay and fill from a
     * fixed palette. It runs when no image is set, the URI cannot be parsed, or decoding fails.
     */
    private fun applyFallbackColors() {
        posterImage.animate().cancel()
        posterImage.setImageDrawable(null)
        posterImage.alpha = 0f
        posterPreviewImage.setImageDrawable(null)
        previewBitmap = null
        applyPosterColors(
            PosterPaletteUtil.PosterColors(
                theme = Color.parseColor("#FF334566"),
                accent = Color.parseColor("#FFFFFFFF"),
            )
        )
    }

    /**
     * Acts only when the context is an Activity with a window. Brightness above 0.6 selects dark
     * icons. Below API 23 nothing changes, and any exception from the window is ignored.
     */
    fun applyStatusBarAppearance(brightness: Float) {
        val activity = context as? Activity ?: return
        val window = activity.window ?: return
        
        // A bright poster behind the status bar needs dark status bar icons
        val isLightBackground = brightness > 0.6f

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.windowInsetsController?.let { controller ->
                    if (isLightBackground) {
                        // The mask limits the change to the light-status-bar bit, leaving the
                        // other appearance bits untouched.
                        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                    } else {
                        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                if (isLightBackground) {
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // Clearing only this bit via and-inv keeps the other system UI flags as they
                    // were.
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        } catch (_: Exception) { }
    }

    /**
     * Mean relative luminance (0..1) of the part of [bitmap] that lies behind the top
     * [sampleHeight] pixels of a [viewWidth] x [viewHeight] view, placed as applyPosterMatrix
     * places it. Pixels are read on a coarse grid of at most 24 x 8 points.
     */
    fun computeTopAreaLuminance(
        bitmap: Bitmap,
        viewWidth: Int,
        viewHeight: Int,
        userScale: Float,
        userOffsetX: Float,
        userOffsetY: Float,
        sampleHeight: Int,
    ): Float {
        if (viewWidth <= 0 || viewHeight <= 0 || bitmap.width <= 0 || bitmap.height <= 0 || bitmap.isRecycled) return 0f
        val scale = max(viewWidth.toFloat() / bitmap.width, viewHeight.toFloat() / bitmap.height) * userScale.coerceIn(1f, 4f)
        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        val maxDx = ((scaledWidth - viewWidth) / 2f).coerceAtLeast(0f)
        val maxDy = (scaledHeight - viewHeight).coerceAtLeast(0f)
        val tx = (viewWidth - scaledWidth) / 2f + (userOffsetX * viewWidth).coerceIn(-maxDx, maxDx)
        val ty = (userOffsetY * viewHeight).coerceIn(-maxDy, 0f)
        val rows = 8
        val cols = 24
        val band = sampleHeight.coerceIn(1, viewHeight)
        var sum = 0f
        var count = 0
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val vx = (c + 0.5f) * viewWidth / cols
                val vy = (r + 0.5f) * band / rows
                val bx = ((vx - tx) / scale).toInt()
                val by = ((vy - ty) / scale).toInt()
                if (bx !in 0 until bitmap.width || by !in 0 until bitmap.height) continue
                val pixel = bitmap.getPixel(bx, by)
                sum += 0.2126f * SyntaxColors.linear(Color.red(pixel) / 255f) +
                    0.7152f * SyntaxColors.linear(Color.green(pixel) / 255f) +
                    0.0722f * SyntaxColors.linear(Color.blue(pixel) / 255f)
                count++
            }
        }
        return if (count == 0) 0f else sum / count
    }

    /** Luminance behind the status bar for [bitmap] shown full size in [view]; 0 without a bitmap. */
    fun analyzeStatusBarBrightness(view: View, bitmap: Bitmap?): Float {
        if (bitmap == null) return 0f
        return computeTopAreaLuminance(
            bitmap, view.width, view.height,
            uiStore.posterThemeUserScale, uiStore.posterThemeUserOffsetX, uiStore.posterThemeUserOffsetY,
            statusBarSampleHeight(),
        )
    }

    /** Sets the status bar icons for [bitmap] as [poster] shows it, once the luminance is known. */
    fun updateStatusBarForPoster(bitmap: Bitmap, poster: ImageView) {
        scope.launch {
            applyLuminanceStatusBar(
                bitmap, poster.width, poster.height,
                uiStore.posterThemeUserScale, uiStore.posterThemeUserOffsetX, uiStore.posterThemeUserOffsetY,
                statusBarSampleHeight(),
            )
        }
    }

    private fun statusBarSampleHeight(): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id != 0) context.resources.getDimensionPixelSize(id) else 0
        return if (height > 0) height else dpToPx(24)
    }

    /**
     * Returns without changing anything until both the view and the bitmap have real sizes, so a
     * call before layout keeps the previous matrix.
     */
    fun applyPosterMatrix(target: ImageView, bitmap: Bitmap?) {
        if (bitmap == null) return
        val width = target.width; val height = target.height
        if (width <= 0 || height <= 0 || bitmap.width <= 0 || bitmap.height <= 0) return
        // Cover scale: the larger ratio makes the bitmap fill both dimensions. For example, a
        // 1080x1920 view and a 720x1000 bitmap give max(1.5, 1.92) = 1.92, so the image is
        // 1382.4x1920 and overflows horizontally by 302.4 px.
        val baseScale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        // User zoom is clamped to 1..4 on top of the cover scale, so it can only enlarge the image
        // and never exposes an edge.
        val userScale = uiStore.posterThemeUserScale.coerceIn(1f, 4f)
        val finalScale = baseScale * userScale
        val scaledWidth = bitmap.width * finalScale
        val scaledHeight = bitmap.height * finalScale
        // Centered horizontally, anchored to the top
        val baseTx = (width - scaledWidth) / 2f
        val baseTy = 0f
        // Offsets are stored as fractions of the view size and converted to pixels here.
        val userDx = uiStore.posterThemeUserOffsetX * width
        val userDy = uiStore.posterThemeUserOffsetY * height
        // Horizontal slack is split evenly around the centre, so in the example dx is limited to
        // ±151.2. A stored 0.1 (108 px) passes, giving translateX = -151.2 + 108 = -43.2.
        val maxDx = ((scaledWidth - width) / 2f).coerceAtLeast(0f)
        // All vertical slack lies below the top anchor, so dy ranges from -maxDy to 0 and can only
        // move the image up. A positive stored offset is clamped to 0.
        val maxDy = (scaledHeight - height).coerceAtLeast(0f)
        val clampedDx = userDx.coerceIn(-maxDx, maxDx)
        val clampedDy = userDy.coerceIn(-maxDy, 0f)
        val translateX = baseTx + clampedDx
        val translateY = baseTy + clampedDy
        // Scale is applied first and translation second, so the translation is in view pixels and
        // is not itself scaled.
        target.imageMatrix = Matrix().apply { setScale(finalScale, finalScale); postTranslate(translateX, translateY) }
    }

    /**
     * Turns the palette's theme colour into the bottom colour for the current mode. The overlay
     * drawable is built from it, and the fill uses it fully opaque.
     */
    fun applyPosterColors(colors: PosterPaletteUtil.PosterColors) {
        val baseColor = deriveThemedBottomColor(colors.theme, isDark)
        posterOverlay.background = buildPosterOverlayDrawable(baseColor)
        // ORing with 0xFF000000 forces full alpha and keeps the RGB, so 0x40123456 becomes
        // 0xFF123456.
        val solidColor = baseColor or 0xFF000000.toInt()
        posterFill.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(solidColor, solidColor)).apply {
            shape = GradientDrawable.RECTANGLE
        }
    }

    /**
     * Layout-pass hook: keeps the top spacer proportional to root and rebuilds the cards when the
     * item cap for the current viewport changes.
     */
    fun applyResponsiveLayout() {
        val parentHeight = root.height
        if (parentHeight <= 0) return
        // The spacer takes 46% of root's height but never less than 180dp. For example, with root
        // at 1000 px and density 2.625, 460 px is raised to the 180dp floor of 473 px.
        val spacerHeight = (parentHeight * 0.46f).toInt().coerceAtLeast(dpToPx(180))
        val spacerParams = topSpacer.layoutParams
        // Layout params are reassigned only when the height changes. Reassigning them on every
        // callback would request a new layout each time and keep re-triggering this listener.
        if (spacerParams.height != spacerHeight) {
            spacerParams.height = spacerHeight
            topSpacer.layoutParams = spacerParams
        }

        val maxItems = resolveMaxDisplayItems()
        // Rebuilds only once cards exist and the cap differs, for example after root's size
        // changes. Before the first bind this does nothing.
        if (lastMaxDisplayItems != null && lastMaxDisplayItems != maxItems) {
            bindDisplayItems()
        }
    }

    /**
     * Rebuilds the card list only when a setting, the order or the cap differs from the last
     * inflate, or when no cards exist. Otherwise it just recolours the existing cards.
     */
    private fun bindDisplayItems() {
        val showTraffic = uiStore.posterThemeShowTraffic
        val showProxy = uiStore.posterThemeShowProxy
        val showSubscription = uiStore.posterThemeShowSubscription
        val showIp = uiStore.posterThemeShowIp
        val itemOrder = uiStore.posterThemeItemOrder
        val maxItems = resolveMaxDisplayItems()
        // Any mismatch with the snapshot counts as a change. Before the first inflate every
        // snapshot is null, so this is true.
        val stateChanged = lastShowTraffic != showTraffic || lastShowProxy != showProxy ||
            lastShowSubscription != showSubscription || lastShowIp != showIp ||
            lastItemOrder != itemOrder || lastMaxDisplayItems != maxItems
        val needsInflate = stateChanged ||
            trafficItemView == null && proxyItemView == null && subscriptionItemView == null && ipItemView == null

        if (!needsInflate) {
            // Recolour path: reapplies the current palette to every view decorateItem styled,
            // without touching text or card state.
            listOf(trafficItemView, proxyItemView, subscriptionItemView, ipItemView).filterNotNull().forEach { smallView ->
                smallView.findViewById<View>(R.id.poster_item_accent_bar)?.setBackgroundColor(foregroundColor)
                smallView.findViewById<TextView>(R.id.poster_item_value)?.setTextColor(foregroundColor)
                smallView.findViewById<TextView>(R.id.poster_item_subvalue)?.setTextColor(tertiaryColor)
                smallView.findViewById<TextView>(R.id.poster_item_trailing)?.setTextColor(secondaryColor)
                smallView.findViewById<View>(R.id.poster_item_divider)?.setBackgroundColor(dividerColor)
                smallView.findViewById<View>(R.id.poster_item_progress_track)?.setBackgroundColor(trackColor)
                smallView.findViewById<View>(R.id.poster_item_progress_fill)?.setBackgroundColor(foregroundColor)
                smallView.findViewById<ImageView>(R.id.poster_item_visibility_toggle)?.setColorFilter(tertiaryColor)
            }
            // Dividers are recomputed from current visibility, because the proxy card may have
            // been shown or hidden since the inflate.
            updateLastDividerVisibility()
            return
        }

        lastShowTraffic = showTraffic
        lastShowProxy = showProxy
        lastShowSubscription = showSubscription
        lastShowIp = showIp
        lastItemOrder = itemOrder
        lastMaxDisplayItems = maxItems

        // Full rebuild: old views and their height animators are discarded first, so no animator
        // keeps resizing a detached view.
        itemsContainer.removeAllViews()
        trafficItemView = null; proxyItemView = null; subscriptionItemView = null; ipItemView = null
        heightAnimators.values.forEach { it.cancel() }
        heightAnimators.clear()
        val inflater = LayoutInflater.from(context)
        val createdItems = mutableListOf<View>()

        val knownItems = setOf("traffic", "proxy", "ip", "subscription")
        // Example: "ip, Proxy,foo,ip" becomes [ip, proxy] after trimming, lowercasing, dropping
        // unknown keys and removing duplicates. Traffic and subscription are then appended.
        val ordered = itemOrder.split(',')
            .map { it.trim().lowercase() }
            .filter { it in knownItems }
            .distinct()
            .let { saved ->
                // 追加保存顺序中缺少的项目
                val missing = DEFAULT_ITEM_ORDER.filter { it !in saved }
                saved + missing
            }

        // Caps created cards at maxItems. Disabled cards do not count, so with the default order,
        // a cap of 2 and traffic disabled, proxy and ip are shown.
        var createdCount = 0
        ordered.forEach { key ->
            if (createdCount >= maxItems) return@forEach
            when (key) {
                "traffic" -> if (showTraffic) {
                    // Traffic starts with zero rates in the same arrow format that updateTraffic
                    // writes.
                    val item = inflater.inflate(R.layout.item_poster_dashboard, itemsContainer, false).apply { decorateItem(this, "\u2191 0.00 KB/s    \u2193 0.00 KB/s", false) }
                    trafficItemView = item
                    itemsContainer.addView(item)
                    createdItems.add(item)
                    createdCount++
                }
                "proxy" -> if (showProxy) {
                    val item = inflater.inflate(R.layout.item_poster_dashboard, itemsContainer, false).apply { decorateItem(this, "", false) }
                    // The proxy card is created even when hidden and still counts toward the cap.
                    // Its visibility follows initialProxyVisible until updateProxy changes it.
                    if (initialProxyVisible) {
                        item.visibility = View.VISIBLE
                        item.alpha = 1f
                    } else {
                        item.visibility = View.GONE
                        item.alpha = 0f
                    }
                    proxyItemView = item
                    itemsContainer.addView(item)
                    createdItems.add(item)
                    createdCount++
                }
                "subscription" -> if (showSubscription) {
                    // The only card created with its progress track visible. It shows an em dash
                    // until updateSubscription supplies a title.
                    val item = inflater.inflate(R.layout.item_poster_dashboard, itemsContainer, false).apply { decorateItem(this, "\u2014", true) }
                    subscriptionItemView = item
                    itemsContainer.addView(item)
                    createdItems.add(item)
                    createdCount++
                }
                "ip" -> if (showIp) {
                    val item = inflater.inflate(R.layout.item_poster_dashboard, itemsContainer, false).apply {
                        // A previously fetched IP and ISP are restored, so a rebuild does not
                        // flash the loading text.
                        val initialValue = lastIp.ifEmpty { context.getString(R.string.poster_theme_ip_loading) }
                        decorateItem(this, initialValue, false)
                        val subView = findViewById<TextView>(R.id.poster_item_subvalue)
                        if (lastIsp.isNotBlank()) {
                            subView?.text = lastIsp
                            subView?.visibility = View.VISIBLE
                        } else {
                            subView?.text = " "
                            subView?.visibility = View.INVISIBLE
                        }
                        // Reapply hidden state if needed
                        if (!ipVisible && lastIp.isNotEmpty()) {
                            findViewById<TextView>(R.id.poster_item_value)?.text = "*****"
                        }
                    }
                    ipItemView = item
                    // The visibility preference is reread from storage each time the IP card is
                    // inflated. The toggle flips it, persists it, and swaps the icon and value
                    // text.
                    val prefs = context.getSharedPreferences("ip_card_prefs", Context.MODE_PRIVATE)
                    ipVisible = prefs.getBoolean("ip_visible", true)
                    val toggle = item.findViewById<ImageView>(R.id.poster_item_visibility_toggle)
                    toggle?.visibility = View.VISIBLE
                    toggle?.setImageResource(
                        if (ipVisible) R.drawable.ic_baseline_visibility else R.drawable.ic_baseline_visibility_off
                    )
                    toggle?.setColorFilter(tertiaryColor)
                    toggle?.setOnClickListener {
                        ipVisible = !ipVisible
                        prefs.edit { putBoolean("ip_visible", ipVisible) }
                        toggle.setImageResource(
                            if (ipVisible) R.drawable.ic_baseline_visibility else R.drawable.ic_baseline_visibility_off
                        )
                        val valueView = item.findViewById<TextView>(R.id.poster_item_value)
                        if (ipVisible) {
                            valueView?.text = lastIp.ifEmpty {
                                context.getString(if (ipFetchJob?.isActive == true) R.string.poster_theme_ip_loading else R.string.poster_theme_ip_unavailable)
                            }
                        } else {
                            valueView?.text = "*****"
                        }
                    }
                    // Tapping the card body forces a fresh IP query whatever is cached.
                    item.setOnClickListener { startIpFetcher(isInitial = true) }
                    itemsContainer.addView(item)
                    createdItems.add(item)
                    createdCount++
                }
            }
        }
        // Syncs the shown flag with the visibility just given to a fresh proxy card, so
        // updateProxy correctly decides whether it must enter.
        proxyItemShown = initialProxyVisible
        // This pass counts the hidden proxy card too. updateLastDividerVisibility instead goes by
        // actual visibility.
        createdItems.forEachIndexed { index, item ->
            item.findViewById<View>(R.id.poster_item_divider)?.visibility =
                if (index == createdItems.lastIndex) View.GONE else View.VISIBLE
        }
    }

    /**
     * Resets one inflated card to a uniform styled state. It clears the background and subvalue,
     * hides the trailing label, shows the progress track only when asked, and applies the current
     * palette.
     */
    private fun decorateItem(view: View, value: String, showProgress: Boolean) {
        view.background = null
        view.findViewById<View>(R.id.poster_item_accent_bar)?.setBackgroundColor(foregroundColor)
        view.findViewById<TextView>(R.id.poster_item_value)?.apply { text = value; setTextColor(foregroundColor) }
        view.findViewById<TextView>(R.id.poster_item_subvalue)?.apply { text = ""; setTextColor(tertiaryColor) }
        view.findViewById<TextView>(R.id.poster_item_trailing)?.apply { visibility = View.GONE; setTextColor(secondaryColor) }
        view.findViewById<View>(R.id.poster_item_divider)?.setBackgroundColor(dividerColor)
        val progressTrack = view.findViewById<View>(R.id.poster_item_progress_track)
        val progressFill = view.findViewById<View>(R.id.poster_item_progress_fill)
        progressTrack?.visibility = if (showProgress) View.VISIBLE else View.GONE
        progressTrack?.setBackgroundColor(trackColor)
        progressFill?.setBackgroundColor(foregroundColor)
    }

    /**
     * Divides by 1024 up to TB; larger values stay in TB. Bytes print as an integer and larger
     * units with two decimals, so 1536 gives "1.50 KB". Zero or negative input gives "0 B".
     */
    private fun formatTraffic(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unitIndex = 0
        while (value >= 1024.0 && unitIndex < 4) {
            value /= 1024.0
            unitIndex++
        }
        return if (unitIndex == 0) {
            "${value.toInt()} ${units[unitIndex]}"
        } else {
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            String.format("%.2f %s", value, units[unitIndex])
        }
    }

    /**
     * Example: a start 3,725,000 ms ago gives 3725 s, shown as 01:02:05. Hours do not wrap at 24,
     * so 100 hours prints as 100:00:00, and a start in the future counts as zero.
     */
    private fun formatProxyUptimeText(): String {
        val elapsedMillis = if (isServiceRunning && serviceStartTime > 0L) {
            (System.currentTimeMillis() - serviceStartTime).coerceAtLeast(0L)
        } else {
            0L
        }
        val totalSeconds = elapsedMillis / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Rewrites only the proxy card's subvalue, and only while the card is visible. The one-second
     * ticker therefore does nothing while the card is hidden or absent.
     */
    fun refreshProxyUptimeView() {
        val view = proxyItemView ?: return
        if (view.visibility == View.VISIBLE) {
            view.findViewById<TextView>(R.id.poster_item_subvalue)?.text = formatProxyUptimeText()
        }
    }

    /**
     * Logical shown state of the proxy card. It changes as soon as an enter or exit starts, not
     * when the animation ends.
     */
    private var proxyItemShown = false
    // false until the first proxy update, so the initial state appears without animation
    private var proxyAnimEnabled:Boolean = false

    /**
     * Shows or hides the proxy card without animation. Set before inflate, the value is read by
     * bindDisplayItems; set afterwards, it applies directly. Showing also clears translation and
     * restores wrap_content height.
     */
    var initialProxyVisible: Boolean = false
        set(value) {
            field = value
            proxyItemShown = value
            val view = proxyItemView ?: return
            if (value) {
                view.visibility = View.VISIBLE
                view.alpha = 1f
                view.translationY = 0f
                view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            } else {
                view.visibility = View.GONE
                view.alpha = 0f
            }
            updateLastDividerVisibility()
        }

    private val easeOutExpo = PathInterpolator(0.16f, 1f, 0.3f, 1f) // enter style
    private val easeInExpo = PathInterpolator(0.7f, 0f, 0.84f, 0f) // exit style


    /**
     * Rounds to the nearest pixel: 4dp at density 2.625 is 10.5 + 0.5, giving 11 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The entry is removed before cancelling, so the animator's onAnimationCancel then has nothing
     * left to remove.
     */
    private fun cancelHeightAnimator(view: View) {
        heightAnimators.remove(view)?.cancel()
    }

    /**
     * Looks only at children that are current card views. It shows every divider, then hides the
     * one on the last visible card. With traffic, a gone proxy and ip, the ip card loses its
     * divider and traffic keeps its own.
     */
    fun updateLastDividerVisibility() {
        val items = (0 until itemsContainer.childCount)
            .mapNotNull { itemsContainer.getChildAt(it) }
            .filter { child ->
                child === trafficItemView || child === proxyItemView ||
                    child === subscriptionItemView || child === ipItemView
            }
        val itemsToDisplay = items.filter { it.visibility == View.VISIBLE }
        items.forEach { item ->
            item.findViewById<View>(R.id.poster_item_divider)?.visibility = View.VISIBLE
        }
        itemsToDisplay.lastOrNull()?.findViewById<View>(R.id.poster_item_divider)?.visibility = View.GONE
    }

    /**
     * Values arrive already formatted, and the subvalue joins the two extra strings with a middle
     * dot. No effect when the traffic card is not inflated.
     */
    fun updateTraffic(up: String, down: String, first24Hours: String, nextSync: String) {
        trafficItemView?.apply {
            findViewById<TextView>(R.id.poster_item_value)?.text = "\u2191 $up    \u2193 $down"
            findViewById<TextView>(R.id.poster_item_subvalue)?.text = "$first24Hours \u00b7 $nextSync"
        }
    }

    /**
     * An empty proxy name hides the card, and any other name fills it and shows it. Animation is
     * used only once proxyAnimEnabled is set, which happens at the end of every call, so the first
     * update after inflate or a service stop applies its state instantly.
     */
    fun updateProxy(latencyMs: Int, proxyName: String) {
        val view = proxyItemView ?: return
        val nameView = view.findViewById<TextView>(R.id.poster_item_value)
        val subView = view.findViewById<TextView>(R.id.poster_item_subvalue)
        val latencyView = view.findViewById<TextView>(R.id.poster_item_trailing)
        // Read once up front, because the flag is set to true before every return below.
        val animationEnabled = proxyAnimEnabled

        if (proxyName.isEmpty()) {
            if (proxyItemShown) {
                // ── handleProxyExit() ──────────────────────
                if (animationEnabled) {
                    view.animate().cancel() // cancel enter animation, won't call endAction
                    cancelHeightAnimator(view)
                    // measure current height (view is fully visible, safe to measure)
                    val oldHeight = view.height.takeIf { it > 0 } ?: view.measuredHeight
                    // With no measurable height there is nothing to collapse, so the card is
                    // hidden at once.
                    if (oldHeight <= 0) {
                        view.visibility = View.GONE
                        updateLastDividerVisibility()
                    } else {
                        // HEIGHT ANIMATION
                        val animator = ValueAnimator.ofInt(oldHeight, 0).apply {
                            // Height collapses over 360 ms while the fade below takes 320 ms, so
                            // the card is transparent before its space fully closes.
                            duration = 360
                            interpolator = easeInExpo
                            addUpdateListener {
                                val layoutParams = view.layoutParams
                                layoutParams.height = it.animatedValue as Int
                                view.layoutParams = layoutParams
                            }
                            addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(a: Animator) {
                                    heightAnimators.remove(view)
                                    view.visibility = View.GONE
                                    view.alpha = 0f
                                    view.translationY = 0f
                                    // Reset so next entry recalculates from wrap_content
                                    view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                                    updateLastDividerVisibility()
                                }

                                // On cancel the view is left for the path that cancelled the
                                // animator to set its own state.
                                override fun onAnimationCancel(a: Animator) {
                                    heightAnimators.remove(view)
                                }
                            })
                        }
                        heightAnimators[view] = animator
                        animator.start()
                        // FADE OUT
                        view.animate()
                            .alpha(0f).translationY(-dpToPx(4).toFloat())
                            .setDuration(320).setInterpolator(easeInExpo).start()
                    }
                } else {
                    // Not animated: hide immediately
                    cancelHeightAnimator(view)
                    view.animate().cancel()
                    view.visibility = View.GONE
                    view.alpha = 0f
                    view.translationY = 0f
                    view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                    updateLastDividerVisibility()
                }
                // Marked hidden at once, so a new name arriving mid-collapse takes the enter path
                // and cancels this animator.
                proxyItemShown = false
            } else {
                // Already logically hidden; this only ensures the view is gone, for example right
                // after inflate.
                if (view.visibility != View.GONE) {
                    view.visibility = View.GONE
                    updateLastDividerVisibility()
                }
            }
            proxyAnimEnabled = true
            return
        }

        nameView?.text = proxyName
        subView?.text = formatProxyUptimeText()
        when {
            // Latency 0 shows the testing text, a positive value shows text such as "120ms", and a
            // negative value hides the trailing label.
            latencyMs == 0 -> { latencyView?.text = context.getString(R.string.testing); latencyView?.visibility = View.VISIBLE }
            latencyMs > 0 -> { latencyView?.text = "${latencyMs}ms"; latencyView?.visibility = View.VISIBLE }
            else -> latencyView?.visibility = View.GONE
        }

        if (!proxyItemShown) {
            // ── handleProxyShow() ──────────────────────
            if (animationEnabled) {
                view.animate().cancel()
                cancelHeightAnimator(view)
                // measure target height at the parent's width
                val parentWidth = (view.parent as? ViewGroup)?.width ?: 0
                val widthSpec = if (parentWidth > 0)
                    View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                else
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                view.measure(widthSpec, heightSpec)
                // The card's natural height at the container width is the animation target, kept
                // at least 1 px.
                val targetHeight = view.measuredHeight.takeIf { it >= 1 } ?: 1

                // set start
                view.updateLayoutParams { height = 0 }
                // Starts visible but collapsed, transparent and 10dp lower, so the height grows
                // while the card slides up into place.
                view.visibility = View.VISIBLE
                view.alpha = 0f
                view.translationY = dpToPx(10).toFloat()
                updateLastDividerVisibility()

                // height animation
                val animator = ValueAnimator.ofInt(0, targetHeight).apply {
                    // Height and fade both take 460 ms. On end the height returns to wrap_content,
                    // so later text changes can resize the card.
                    duration = 460
                    interpolator = easeOutExpo
                    addUpdateListener {
                        val layoutParams = view.layoutParams
                        layoutParams.height = it.animatedValue as Int
                        view.layoutParams = layoutParams
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(a: Animator) {
                            heightAnimators.remove(view)
                            // height returns to wrap_content, no layout jump
                            view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                        }

                        override fun onAnimationCancel(a: Animator) {
                            heightAnimators.remove(view)
                        }
                    })
                }
                heightAnimators[view] = animator
                animator.start()
                //  alpha slide up
                view.animate()
                    .alpha(1f).translationY(0f)
                    .setDuration(460).setInterpolator(easeOutExpo).start()
            } else {
                // Not animated: show immediately
                cancelHeightAnimator(view)
                view.animate().cancel()
                view.visibility = View.VISIBLE
                view.alpha = 1f
                view.translationY = 0f
                view.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                updateLastDividerVisibility()
            }
            proxyItemShown = true
        }
        proxyAnimEnabled = true
    }

    /**
     * Caches the values even when the IP card is absent, so a later inflate can show them. An
     * empty IP shows the unavailable text, and while masked only asterisks show, whatever the
     * value.
     */
    fun updateIp(ip: String, isp: String) {
        lastIp = ip
        lastIsp = isp
        val view = ipItemView ?: return
        val valueView = view.findViewById<TextView>(R.id.poster_item_value)
        val subValueView = view.findViewById<TextView>(R.id.poster_item_subvalue)
        // 清除默认的  label
        view.findViewById<TextView>(R.id.poster_item_trailing)?.visibility = View.GONE
        val fallback = context.getString(R.string.poster_theme_ip_unavailable)
        valueView?.text = when {
            !ipVisible -> "*****"
            else -> ip.ifEmpty { fallback }
        }
        // 更新运营商
        if (isp.isNotBlank()) {
            subValueView?.text = isp
            subValueView?.visibility = View.VISIBLE
        } else {
            // A single space kept INVISIBLE preserves the row height when no ISP is known.
            subValueView?.text = " "
            subValueView?.visibility = View.INVISIBLE
        }
    }

    /**
     * The percent is clamped to 0..100, so 130 shows 100% and a full bar, and an empty title shows
     * an em dash. The subvalue is "responseTime / packageSize", with " / updateTime" added only
     * when that is not blank.
     */
    fun updateSubscription(
        usagePercent: Int,
        title: String,
        responseTime: String,
        packageSize: String,
        updateTime: String,
    ) {
        val view = subscriptionItemView ?: return
        val safePercent = usagePercent.coerceIn(0, 100)
        val safeTitle = title.ifEmpty { "\u2014" }
        view.findViewById<TextView>(R.id.poster_item_value)?.text = safeTitle
        view.findViewById<TextView>(R.id.poster_item_trailing)?.apply {
            text = "$safePercent%"
            visibility = View.VISIBLE
        }
        val sub = buildString {
            append(responseTime)
            append(" / ")
            append(packageSize)
            if (updateTime.isNotBlank()) {
                append(" / ")
                append(updateTime)
            }
        }
        view.findViewById<TextView>(R.id.poster_item_subvalue)?.text = sub

        pendingSubscriptionProgress = safePercent
        // The track is made visible before the fill is sized, so the fill width is computed
        // against the track's laid-out width.
        view.findViewById<View>(R.id.poster_item_progress_track)?.apply {
            visibility = View.VISIBLE
            applyProgressFill(view, pendingSubscriptionProgress)
        }
    }

    /**
     * Fill width is the track width times the percent, so 42% of a 300 px track gives 126 px. A
     * track without width yet posts the call again until it has been laid out.
     */
    private fun applyProgressFill(view: View, percent: Int) {
        val track = view.findViewById<View>(R.id.poster_item_progress_track) ?: return
        val fill = view.findViewById<View>(R.id.poster_item_progress_fill) ?: return
        val width = track.width
        if (width <= 0) {
            // Retry once the track has been laid out
            track.post { applyProgressFill(view, percent) }
            return
        }
        val params = fill.layoutParams
        params.width = (width * percent / 100f).toInt().coerceAtLeast(0)
        fill.layoutParams = params
    }

    /**
     * Applies service events to the poster items and posts every resulting UI change to root.
     * Only status and active-profile events do anything; the rest are empty.
     */
    inner class ServiceObserver {
        fun onServiceStatusChanged(isRunning: Boolean) {
            // Posting moves the work onto the main thread whichever thread delivers the broadcast.
            root.post {
                val wasRunning = isServiceRunning
                this@PosterDashboardController.isServiceRunning = isRunning
                // The start time is resolved only on a stopped-to-running transition, so repeated
                // running reports keep the same start.
                if (isRunning && !wasRunning) {
                    serviceStartTime = resolveServiceStartTime()
                }
                // Stopping resets the cards to their idle texts and empties the cached IP, so the
                // next bind queries again. It also re-arms instant proxy display for the next
                // update.
                if (!isRunning) {
                    lastIp = ""
                    lastIsp = ""
                    proxyItemShown = false
                    proxyAnimEnabled = false
                    trafficItemView?.findViewById<TextView>(R.id.poster_item_value)?.text = context.getString(R.string.poster_theme_item_traffic)
                    trafficItemView?.findViewById<TextView>(R.id.poster_item_subvalue)?.text = context.getString(R.string.poster_theme_traffic_hint)

                    proxyItemView?.visibility = View.GONE
                    proxyItemView?.alpha = 0f
                    proxyItemView?.findViewById<TextView>(R.id.poster_item_value)?.text = ""
                    proxyItemView?.findViewById<TextView>(R.id.poster_item_subvalue)?.text = ""
                    
                    subscriptionItemView?.findViewById<TextView>(R.id.poster_item_value)?.text = context.getString(R.string.poster_theme_item_subscription)
                    subscriptionItemView?.findViewById<TextView>(R.id.poster_item_subvalue)?.text = context.getString(R.string.poster_theme_subscription_hint)
                    subscriptionItemView?.findViewById<TextView>(R.id.poster_item_trailing)?.text = "\u2014"
                    subscriptionItemView?.findViewById<View>(R.id.poster_item_progress_track)?.visibility = View.VISIBLE
                    // Width 0 empties the subscription progress bar.
                    subscriptionItemView?.findViewById<View>(R.id.poster_item_progress_fill)?.layoutParams = (subscriptionItemView?.findViewById<View>(R.id.poster_item_progress_fill)?.layoutParams ?: return@post).apply {
                        width = 0
                    }

                    ipItemView?.findViewById<TextView>(R.id.poster_item_value)?.text = if (ipVisible) context.getString(R.string.poster_theme_ip_loading) else "*****"
                    ipItemView?.findViewById<TextView>(R.id.poster_item_subvalue)?.apply {
                        text = " "
                        visibility = View.INVISIBLE
                    }
                }
            }
        }

        fun onTrafficNow(up: Long, down: Long) {}
        fun onTrafficDaily(date: String, up: Long, down: Long) {}
        /**
         * A profile switch reruns bind() on the main thread, which fetches the subscription again
         * for the new active profile.
         */
        fun onActiveProfileChanged() { root.post { bind() } }
        fun onProfileUpdateCompleted(uuid: UUID) {}
        fun onProfileLoadCompleted(uuid: UUID) {}
        fun onServiceRecreated() {}
        fun onProxyProgressChanged() {}
        fun onProfileNamesUpdated(namePairs: Map<String, String>) {}
    }

}
