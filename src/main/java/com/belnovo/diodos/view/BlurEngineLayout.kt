/*
 * Captures part of a source view into small downscaled bitmaps and draws them, blurred or
 * refracted, behind registered glass child views (BlurredFrameLayout clients). Pre-draw and scroll
 * listeners on the source mark the captured backdrop stale, either entirely or only for clients
 * whose cached bounds overlap dirty views. Each client calls drawBlurRect while drawing: it maps
 * its viewport into source coordinates, refreshes its cache entry if needed, reports backdrop
 * luminance and draws through a RenderEffect node or a plain bitmap. Material settings come from
 * shared preferences and the theme, and a change clears effect caches and forces a recapture. The
 * companion object also centers top-bar titles and sizes per-client render nodes.
 */
package com.belnovo.diodos.view

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.NavigationCapsuleMaterial.MaterialState
import com.belnovo.diodos.util.ThemeManager

import java.util.WeakHashMap

/**
 * 自定义通用模糊容器控制引擎
 * 支持链接 Activity Root View 或子容器演算模糊叠加视觉
 */
class BlurEngineLayout(
    context: Context, attrs: AttributeSet?
) : CoordinatorLayout(context, attrs, 0), SharedPreferences.OnSharedPreferenceChangeListener,
    ThemeManager.OnThemeChangeListener {

    /**
     * View whose drawing is sampled as the backdrop; its view tree observer carries the listeners
     * registered by attachPreDrawListener.
     */
    var blurSourceView: View? = null
        private set

    /**
     * Resource id read from XML in init and resolved to blurSourceView in onFinishInflate; NO_ID
     * makes this layout its own source.
     */
    private var blurSourceViewId: Int = View.NO_ID

    /**
     * Detach runs before the field changes because it removes listeners from the old source's
     * observer; attach then registers on the new one, and releaseBitmap drops captures taken from
     * the old source.
     */
    fun setBlurSourceView(view: View?) {
        if (this.blurSourceView === view) return
        detachPreDrawListener()
        this.blurSourceView = view
        attachPreDrawListener()
        releaseBitmap()
        invalidateBlurContent()
    }

    /**
     * Kept so detachPreDrawListener can remove exactly this instance; a non-null value means
     * listeners are currently registered.
     */
    private var blurSourcePreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    private var blurSourceScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Must be declared before captureCache, because property initializers run in declaration order
     * and the cache limits depend on this flag.
     */
    private val lowRamDevice: Boolean = (context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager)?.isLowRamDevice == true

    /**
     * Low-RAM devices keep at most 4 client captures in 1 MiB, others 6 in 2 MiB. At a downscale
     * of 6, a 1080x300 region becomes a 180x50 ARGB_8888 bitmap of 36000 bytes, so the entry count
     * usually limits first.
     */
    internal val captureCache = BackdropCaptureCache(
        maxEntries = if (lowRamDevice) 4 else 6,
        maxTotalBytes = if (lowRamDevice) 1 * 1024 * 1024 else 2 * 1024 * 1024,
    )

    /**
     * Bitmap drawn by the last drawBlurRect call; it belongs to one cache entry and is replaced
     * whenever another client captures.
     */
    private var blurBitmap: Bitmap? = null

    /**
     * Source-space rectangle that blurBitmap covers, used to convert a viewport in source space
     * into bitmap pixels.
     */
    private val lastCaptureBoundsInSource: Rect = Rect()

    /**
     * True: the backdrop has changed, but its visible state has not been uploaded to the
     * reusable bitmap cache yet. Chrome invalidation only redraws already-captured regions.
     */
    private var blurContentDirty: Boolean = true

    /**
     * Uptime of the last full invalidation of all cache entries; partial per-client invalidation
     * is only allowed within 1200 ms of it.
     */
    private var lastFullRefreshAtMs: Long = 0L

    /** True while [blurSourceView] is being drawn into a capture bitmap. */
    internal var isCapturingBlurContent: Boolean = false
        private set

    /**
     * Reused screen-location arrays, so drawBlurRect allocates no arrays per frame.
     */
    private val backdropCoordinates = BackdropCoordinateScratch()

    /**
     * Scratch rectangle holding the client viewport translated into source coordinates and clipped
     * to the source bounds.
     */
    private val sourceIntersectRect = Rect()

    /**
     * Scratch rectangle for one dirty view's bounds in root coordinates, grown by the blur halo.
     */
    private val dirtyBoundsInSource = Rect()

    /**
     * Clients whose cache entries overlap dirty views during one pre-draw pass; kept free of
     * duplicates by an identity check and cleared before and after each use.
     */
    private val touchedGlassClients = mutableListOf<Any>()

    /**
     * Optional larger capture area per client, in source coordinates; drawBlurRect captures it
     * instead of the viewport when it contains the viewport. Weak keys let detached clients be
     * collected.
     */
    internal val pinnedCaptureBounds = WeakHashMap<ViewGroup, Rect>()

    /**
     * Region of blurBitmap, in bitmap pixels, that matches the current viewport.
     */
    private val sourceBitmapRect = Rect()

    /**
     * Region of the client canvas that receives the clipped viewport, in client coordinates.
     */
    private val destRect = Rect()

    /** 复用的 RenderNode 目标矩形。 */
    private val nodeDestRect = Rect()

    /** 模糊画笔 */
    private val blurPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                isFilterBitmap = true // 开启双线性滤镜过滤
            }

    /** 关联的所有模糊子组件 */
    internal val blurredChildren = ArrayList<BlurredFrameLayout>()

    /**
     * Initial settings snapshot read from the same "app_settings" file that updateMaterialState
     * reads; it is read again when the view is attached.
     */
    private var materialState: MaterialState =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).let { prefs ->
            val advancedMaterial = prefs.getBoolean("navigation_advanced_material", false)
            val effect = prefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
            MaterialState(effect, advancedMaterial, ThemeManager.getCurrentIsDarkMode(context))
        }

    /**
     * -1 means no shared gaussian RenderEffect has been built yet; otherwise it holds the radius
     * of gaussianRenderEffect.
     */
    private var gaussianBlurRadiusPx: Float = -1f

    val blurEnabled: Boolean = true

    /**
     * Default capture scale: each bitmap pixel covers 6x6 source pixels, so a 600x120 viewport is
     * captured as 100x20.
     */
    private val downscaleFactor = 6f

    /**
     * Used to turn dp sizes (halo inset, blur radius, refraction) into pixels.
     */
    private val density: Float = context.resources.displayMetrics.density

    private val sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Listeners may have been removed by a previous detach, so they are registered again only when
     * none are present. Material state is reread because preference or theme changes made while
     * detached were not received.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (blurSourcePreDrawListener == null) attachPreDrawListener()
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        ThemeManager.addThemeChangeListener(this)
        updateMaterialState()
    }

    /**
     * Unregisters from preferences and the theme, then drops bitmaps, source listeners, the client
     * list and render nodes, so nothing keeps capturing or referencing views after the window is
     * gone.
     */
    override fun onDetachedFromWindow() {
        ThemeManager.removeThemeChangeListener(this)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onDetachedFromWindow()
        releaseBitmap()
        detachPreDrawListener()
        blurredChildren.clear()
        clearRenderEffectCaches()
    }

    /**
     * findViewById searches this layout and its descendants, so a configured source must lie
     * inside this layout. Listeners are attached only after the source is known, and a posted
     * invalidation forces the first capture once layout has run.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // 尝试通过外部绑定的 ID 获取被模糊的目标容器 View (例如 activity root)
        if (blurSourceViewId != NO_ID) {
            blurSourceView = findViewById(blurSourceViewId)
        } else {
            // 若不提供根容器，默认在自身body自我演算模糊数据源
            blurSourceView = this
        }
        attachPreDrawListener()

        // 布局之后刷新一次模糊内容
        post { invalidateBlurContent() }
    }

    /** 读取 XML 中的 blurSourceViewId */
    init {
        // Index 0 is the first attribute of the BlurEngineLayout styleable; when it is absent the
        // id stays NO_ID.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, com.belnovo.diodos.`R$styleable`.BlurEngineLayout)
            blurSourceViewId = a.getResourceId(0, NO_ID)
            a.recycle()
        }
    }

    /**
     * A null key is delivered when the preferences are cleared, so it is treated like a change to
     * either material key.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "navigation_advanced_material" || key == "navigation_material_effect" || key == null) {
            updateMaterialState()
        }
    }

    override fun onThemeChanged(isDark: Boolean) {
        updateMaterialState()
    }

    /**
     * A hidden window frees captured bitmaps and render nodes; when it becomes visible again the
     * backdrop is marked dirty so the next draw recaptures it.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != View.VISIBLE) {
            releaseBitmap()
            clearRenderEffectCaches()
        } else if (materialState.advancedMaterial) {
            invalidateBlurContent()
        }
    }

    /**
     * Dropping all cache entries releases their bitmaps. Setting the dirty flag makes the next
     * drawBlurRect with advanced material invalidate any new entries and record a new full-refresh
     * time.
     */
    fun releaseBitmap() {
        captureCache.entries.clear()
        blurBitmap = null
        lastCaptureBoundsInSource.setEmpty()

        blurContentDirty = true
    }

    /**
     * Drops per-client render nodes and shared effects; the -1 radius makes the next hardware draw
     * build a new gaussian effect.
     */
    private fun clearRenderEffectCaches() {
        gaussianNodes.clear()
        gaussianRenderEffect = null
        gaussianBlurRadiusPx = -1f

        liquidNodes.clear()
        dockOptics = null
    }

    /**
     * Both the client and its backdropConsumer are redrawn, since either may draw the captured
     * backdrop.
     */
    fun invalidateBlurredChildren() {
        blurredChildren.forEach { child ->
            child.invalidate()
            child.backdropConsumer?.invalidate()
        }
    }

    /**
     * Without advanced material nothing is captured, so the flag is cleared instead of set and no
     * client is redrawn.
     */
    fun invalidateBlurContent() {
        if (!materialState.advancedMaterial) {
            blurContentDirty = false
            return
        }

        blurContentDirty = true
        invalidateBlurredChildren()
    }

    /**
     * Registers pre-draw and scroll listeners on [blurSourceView] that mark the captured
     * backdrop stale and invalidate the affected blurred children.
     */
    internal fun attachPreDrawListener() {
        // Without a source there is nothing to observe; the call returns without registering
        // anything.
        val source = blurSourceView ?: return
        // 避免重复注册监听器
        blurSourcePreDrawListener?.let { detachPreDrawListener() }

        // Runs before every draw of the source tree. It returns true in every branch, so drawing
        // is never cancelled; it only decides which clients to invalidate.
        val listener = ViewTreeObserver.OnPreDrawListener {
            if (!materialState.advancedMaterial) {
                blurContentDirty = false
                return@OnPreDrawListener true
            }

            if (source === this@BlurEngineLayout) {
                // A self-hosted source is not tracked here.
                return@OnPreDrawListener true
            }

            // A full recapture is already pending, so checking individual dirty views would be
            // wasted; every client is redrawn instead.
            if (blurContentDirty) {
                // These dirty rectangles belong to a superseded layout/content state.
                invalidateBlurredChildren()
                return@OnPreDrawListener true
            }

            // Partial invalidation requires a ViewGroup source with no pending layout, at least
            // one cache entry and a full refresh less than 1200 ms earlier. For example, a refresh
            // at 5000 ms allows partial handling until 6199 ms.
            if (source.isDirty) {
                // Shortly after a full refresh, only the glass clients whose captured bounds
                // overlap dirty views are invalidated.
                val canUsePartialCache = source is ViewGroup &&
                    !source.isLayoutRequested &&
                    captureCache.entries.size != 0 &&
                    SystemClock.uptimeMillis() - lastFullRefreshAtMs < 1_200L

                if (!canUsePartialCache) {
                    // Otherwise fall back to one complete capture.
                    blurContentDirty = true
                    invalidateBlurredChildren()
                } else {
                    // Halo around each dirty view, 24 dp; at density 2.75 this is 66 px on each
                    // side, so blur that bleeds from a changed view still reaches overlapping
                    // clients.
                    val inset = (24f * density).toInt()
                    touchedGlassClients.clear()
                    collectGlassUnderDirtyViews(inset, source, source as ViewGroup)
                    var needsCompleteRefresh = false
                    for (client in touchedGlassClients) {
                        val child = client as? BlurredFrameLayout
                        // An entry client that is not a registered BlurredFrameLayout cannot be
                        // invalidated individually, so every known client is redrawn instead.
                        if (child == null || !blurredChildren.contains(child)) {
                            // A dirty backdrop client is outside the known set.  Falling back is
                            // always correct and only increases repaint cost.
                            needsCompleteRefresh = true
                            continue
                        }
                        child.invalidate()
                        child.backdropConsumer?.invalidate()
                    }
                    if (needsCompleteRefresh) {
                        invalidateBlurredChildren()
                    }
                    touchedGlassClients.clear()
                }
            }
            true
        }
        blurSourcePreDrawListener = listener
        source.viewTreeObserver.addOnPreDrawListener(listener)

        // Scrolling moves the whole backdrop, so every cache entry becomes stale and all clients
        // are redrawn.
        val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            if (!materialState.advancedMaterial) {
                blurContentDirty = false
                return@OnScrollChangedListener
            }

            blurContentDirty = true
            invalidateBlurredChildren()
        }
        blurSourceScrollChangedListener = scrollChangedListener
        source.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    /**
     * Marks every capture entry whose bounds overlap a dirty leaf view (grown by [inset]) as
     * invalid and records the entry's client in [touchedGlassClients].
     */
    private fun collectGlassUnderDirtyViews(inset: Int, current: View, root: ViewGroup) {
        // A BlurredFrameLayout and its subtree are never counted as backdrop changes, so redrawing
        // a client does not invalidate captures.
        if (current is BlurredFrameLayout) return

        if (current is ViewGroup) {
            var hasDirtyDescendant = false
            for (index in 0 until current.childCount) {
                val child = current.getChildAt(index)
                if (child.isDirty) {
                    collectGlassUnderDirtyViews(inset, child, root)
                    hasDirtyDescendant = true
                }
            }
            // Dirty children have already been handled recursively.
            if (hasDirtyDescendant) return
        }

        // Starts from the view's local size and offsets it into root coordinates; the root already
        // uses source coordinates, so it needs no offset.
        dirtyBoundsInSource.set(0, 0, current.width, current.height)
        if (current !== root) {
            root.offsetDescendantRectToMyCoords(current, dirtyBoundsInSource)
        }
        // Grow the dirty bounds by the blur halo.
        dirtyBoundsInSource.inset(-inset, -inset)
        // Marking an entry invalid makes drawBlurRect recapture only that client's area on its
        // next draw.
        for (entry in captureCache.entries) {
            if (Rect.intersects(entry.bounds, dirtyBoundsInSource)) {
                entry.valid = false
                if (touchedGlassClients.none { it === entry.client }) {
                    touchedGlassClients.add(entry.client)
                }
            }
        }
    }

    /**
     * isAlive is checked because ViewTreeObserver methods throw IllegalStateException once the
     * observer is dead. The fields are cleared in every case, so attach can register again.
     */
    private fun detachPreDrawListener() {
        val source = blurSourceView
        if (source != null && source.viewTreeObserver.isAlive) {
            blurSourcePreDrawListener?.let { source.viewTreeObserver.removeOnPreDrawListener(it) }
            blurSourceScrollChangedListener?.let {
                source.viewTreeObserver.removeOnScrollChangedListener(it)
            }
        }
        blurSourcePreDrawListener = null
        blurSourceScrollChangedListener = null
    }

    /**
     * Maps [viewport] (in [client] coordinates) to source space, captures that part of
     * [blurSourceView] into a per-client cache bitmap when needed and draws it clipped to
     * [viewport]. With [drawPlain] the bitmap is drawn directly, without luminance reporting
     * or blur effects.
     */
    fun drawBlurRect(client: ViewGroup, canvas: Canvas, viewport: Rect, drawPlain: Boolean): Boolean {
        // Returns false when nothing was drawn, for example when the source is not laid out or
        // shown, the viewport misses the source, or no bitmap is available.
        if (!blurEnabled) return false
        val source = blurSourceView ?: return false
        if (source.width == 0 || source.height == 0) return false
        if (!source.isLaidOut || source.isLayoutRequested || !source.isShown || source.alpha <= 0f) {
            return false
        }

        val sourceViewBitmapWidth = source.width
        val sourceViewBitmapHeight = source.height

        if (sourceViewBitmapWidth <= 0 || sourceViewBitmapHeight <= 0 || viewport.isEmpty) return false

        // Read both locations on screen.
        val canvasOrigin = backdropCoordinates.canvasOrigin
        // Both origins are read on screen, so the client need not be a descendant of the source.
        // Client at (40, 200) and source at (0, 80) give a translation of (40, 120). A viewport of
        // (0, 0, 300, 90) then becomes (40, 120, 340, 210) in the source.
        client.getLocationOnScreen(canvasOrigin)
        val sourceOrigin = backdropCoordinates.sourceOrigin
        source.getLocationOnScreen(sourceOrigin)

        // Only an integer translation between client and source is taken into account.
        val translationX = canvasOrigin[0] - sourceOrigin[0]
        val translationY = canvasOrigin[1] - sourceOrigin[1]
        val viewportInSource = sourceIntersectRect.apply {
            set(viewport)
            offset(translationX, translationY)
            if (!intersect(0, 0, source.width, source.height)) {
                return false
            }
        }
        // destRect is the clipped source rectangle moved back by the same translation, so a
        // viewport that extends past the source edge is drawn only where source pixels exist.
        if (viewportInSource.isEmpty) return false
        // Convert only the clipped rectangle back to the region consumer's local destination.
        destRect.set(viewportInSource)
        destRect.offset(-translationX, -translationY)

        val blurredClient = client as? BlurredFrameLayout
        // Liquid-glass chrome and the navigation root are captured at a finer scale (3, or 4 on
        // low-RAM devices), because refraction shows detail that the default factor of 6 would
        // blur away.
        val downscale = if ((blurredClient?.usesClearGlassChrome == true || client.id == R.id.navigation_root) &&
            materialState.useLiquidGlass
        ) {
            if (lowRamDevice) 4f else 3f
        } else {
            downscaleFactor
        }
        // Captures happen only with advanced material. Otherwise the method draws the existing
        // blurBitmap, which releaseBitmap clears when the material is switched off, so it then
        // returns false.
        val capturedFresh = if (blurEnabled && materialState.advancedMaterial && source.width > 0 && source.height > 0 && !viewportInSource.isEmpty) {
            // The first draw after the backdrop is marked dirty invalidates every client's entry
            // and starts the 1200 ms window for partial updates.
            if (blurContentDirty) {
                for (cached in captureCache.entries) {
                    cached.valid = false
                }
                blurContentDirty = false
                lastFullRefreshAtMs = SystemClock.uptimeMillis()
            }

            val captureBounds = pinnedCaptureBounds[client]
                ?.takeIf { it.contains(viewportInSource) }
                ?: viewportInSource
            // Throws IllegalArgumentException for an empty capture area or a scale below 1 or not
            // finite, because the size computation below needs a positive, finite divisor.
            require(!captureBounds.isEmpty && !downscale.isInfinite() && !downscale.isNaN() && downscale >= 1f)
            // Rounded up and kept at least 1 pixel: a 301x90 area at scale 6 gives ceil(50.17) =
            // 51 by ceil(15) = 15.
            val captureWidth = kotlin.math.ceil(captureBounds.width() / downscale.toDouble()).toInt().coerceAtLeast(1)
            val captureHeight = kotlin.math.ceil(captureBounds.height() / downscale.toDouble()).toInt().coerceAtLeast(1)
            val entries = captureCache.entries
            // The client's entry is removed and added again at the end, so the list stays ordered
            // from least to most recently used and eviction removes from the front.
            val cachedIndex = entries.indexOfFirst { it.client === client }
            val cachedEntry = if (cachedIndex >= 0) entries.removeAt(cachedIndex) else null
            val entry = if (cachedEntry == null ||
                cachedEntry.bitmap.width != captureWidth || cachedEntry.bitmap.height != captureHeight
            ) {
                // A size change cannot reuse the entry's fixed-size bitmap.
                BackdropCaptureCacheEntry(
                    client,
                    Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888),
                )
            } else {
                cachedEntry
            }
            // The same bitmap size can cover a moved area or a different scale, so any change in
            // bounds or scale forces a recapture into that bitmap.
            if (entry.bounds != captureBounds || entry.downscale != downscale) {
                // Rect(bounds) and a changed resolution change sample placement, so every
                // cached pixel is now stale in both axes.
                entry.valid = false
                entry.bounds.set(captureBounds)
                entry.downscale = downscale
            }
            entries.add(entry)
            // Evict the oldest entries until both the entry count and the byte budget fit.
            while (entries.size > captureCache.maxEntries ||
                entries.sumOf { it.bitmap.allocationByteCount } > captureCache.maxTotalBytes
            ) {
                entries.removeAt(0)
            }
            val stale = !entry.valid
            val targetBitmap = entry.bitmap
            // Fresh and still-valid entries are reused without drawing; only stale ones are
            // redrawn from the source.
            if (stale) {
                // Clear old samples before redrawing the source.
                val recordingCanvas = entry.canvas
                targetBitmap.eraseColor(Color.TRANSPARENT)
                val saveCount = recordingCanvas.save()
                // After this scale and translation, source point (x, y) lands at ((x - left) * sx,
                // (y - top) * sy). With bounds starting at 100 and sx = 51/301, x = 130 maps to
                // about 5.
                recordingCanvas.scale(
                    targetBitmap.width / captureBounds.width().toFloat(),
                    targetBitmap.height / captureBounds.height().toFloat(),
                )
                recordingCanvas.translate(-captureBounds.left.toFloat(), -captureBounds.top.toFloat())

                try {
                    // The flag is true only while the source draws into the capture canvas. The
                    // finally block clears it and restores the canvas even if the draw throws; in
                    // that case the entry stays invalid.
                    isCapturingBlurContent = true
                    source.draw(recordingCanvas)
                    entry.valid = true
                } finally {
                    isCapturingBlurContent = false
                    recordingCanvas.restoreToCount(saveCount)
                }
            }
            // blurBitmap and lastCaptureBoundsInSource always describe the same entry; they are
            // set together after every advanced capture.
            blurBitmap = targetBitmap
            lastCaptureBoundsInSource.set(entry.bounds)
            stale
        } else {
            false
        }

        val currentBlurBitmap = blurBitmap ?: return false
        val bitmapWidth = currentBlurBitmap.width
        val bitmapHeight = currentBlurBitmap.height
        if (bitmapWidth == 0 || bitmapHeight == 0 || lastCaptureBoundsInSource.isEmpty) return false

        // 将源坐标映射到位图坐标
        val scaleX = bitmapWidth.toFloat() / lastCaptureBoundsInSource.width()
        val scaleY = bitmapHeight.toFloat() / lastCaptureBoundsInSource.height()

        val left = ((viewportInSource.left - lastCaptureBoundsInSource.left) * scaleX).toInt()
            .coerceIn(0, bitmapWidth)
        val top = ((viewportInSource.top - lastCaptureBoundsInSource.top) * scaleY).toInt()
            .coerceIn(0, bitmapHeight)
        val right = ((viewportInSource.right - lastCaptureBoundsInSource.left) * scaleX).toInt()
            .coerceIn(0, bitmapWidth)
        val bottom = ((viewportInSource.bottom - lastCaptureBoundsInSource.top) * scaleY).toInt()
            .coerceIn(0, bitmapHeight)

        sourceBitmapRect.set(left, top, right, bottom)
        if (sourceBitmapRect.isEmpty) return false

        // Luminance is reported only when a callback is set and the pixels were just captured or a
        // different region is sampled, so an unchanged frame does not repeat the work.
        if (!drawPlain && blurredClient != null) {
            if (blurredClient.onBackdropLuminance != null &&
                (capturedFresh || blurredClient.lumaRect != sourceBitmapRect)
            ) {
                blurredClient.lumaRect.set(sourceBitmapRect)
                // Transparent capture pixels are blended with black in dark mode and white
                // otherwise, so empty areas count as the theme surface.
                val surface = if (materialState.isDarkMode) Color.BLACK else Color.WHITE

                // 以最多 32x8 的网格采样，求平均 CIE L*。
                val luma: Float? = run {
                    val leftB = sourceBitmapRect.left.coerceIn(0, currentBlurBitmap.width)
                    val topB = sourceBitmapRect.top.coerceIn(0, currentBlurBitmap.height)
                    val rightB = sourceBitmapRect.right.coerceIn(0, currentBlurBitmap.width)
                    val bottomB = sourceBitmapRect.bottom.coerceIn(0, currentBlurBitmap.height)
                    val bw = rightB - leftB
                    val bh = bottomB - topB
                    if (bw <= 0 || bh <= 0) {
                        null
                    } else {
                        // Samples sit at the centres of an nx by ny grid. With bw = 50 and nx =
                        // 32, column 0 reads x offset 0 and column 31 reads int(31.5 * 50 / 32) =
                        // 49; the coerce keeps offsets below bw.
                        val nx = Math.min(32, bw)
                        val ny = Math.min(8, bh)
                        val sr = Color.red(surface)
                        val sg = Color.green(surface)
                        val sb = Color.blue(surface)
                        var sum = 0f
                        for (iy in 0 until ny) {
                            val py = (topB + ((iy + 0.5f) * bh / ny).toInt().coerceAtMost(bh - 1))
                            for (ix in 0 until nx) {
                                val px = (leftB + ((ix + 0.5f) * bw / nx).toInt().coerceAtMost(bw - 1))
                                val c = currentBlurBitmap.getPixel(px, py)
                                val a = Color.alpha(c) / 255f
                                val r = (sr * (1f - a) + Color.red(c)) / 255f
                                val g = (sg * (1f - a) + Color.green(c)) / 255f
                                val b = (sb * (1f - a) + Color.blue(c)) / 255f
                                // Relative luminance from channels converted by
                                // SyntaxColors.linear, weighted 0.2126, 0.7152 and 0.0722 as in
                                // Rec. 709.
                                val y = 0.2126f * SyntaxColors.linear(r) +
                                    0.7152f * SyntaxColors.linear(g) +
                                    0.0722f * SyntaxColors.linear(b)
                                // CIE L* piecewise formula, linear below the 0.008856 threshold
                                // and cube root above, divided by 100 and clamped to 0..1 before
                                // averaging over nx * ny samples.
                                val lab = (if (y <= 0.008856452f)
                                    y * 24389f / 27f else 116f * kotlin.math.cbrt(y) - 16f) / 100f
                                sum += lab.coerceIn(0f, 1f)
                            }
                        }
                        sum / (nx * ny)
                    }
                }
                luma?.let { blurredClient.onBackdropLuminance?.invoke(it) }
            }
        }

        val p = blurPaint
        // The plain path scales the bitmap region straight into destRect, with no viewport clip
        // and no effects.
        if (drawPlain) {
            canvas.drawBitmap(currentBlurBitmap, sourceBitmapRect, destRect, p)
            return true
        }

        val advanced = materialState.advancedMaterial
        // The chrome check below matches a clear-glass client flag, two top-bar container ids, a
        // tag, or resource entry names. runCatching covers ids without a resource entry, for which
        // getResourceEntryName throws.
        val liquidGlass = materialState.useLiquidGlass

        // Top-bar chrome and its buttons get the liquid-glass treatment.
        val isChromeClient = blurredClient?.usesClearGlassChrome == true ||
            client.id == R.id.top_bar_action_blur_container ||
            client.id == R.id.top_bar_button_blur_container ||
            client.getTag(R.id.tag_top_bar_blur_container) == true ||
            (client.id != View.NO_ID &&
                runCatching { client.resources.getResourceEntryName(client.id) }.getOrNull()?.let { name ->
                    name == "back_button" || name == "search_button" || name == "search_view" ||
                        name == "menu_button" || name == "menu_view" || name == "close_all_button" ||
                        name.startsWith("btn_")
                } == true)

        // Hardware blur needs advanced material and RenderEffect (API 31); the liquid path also
        // needs a chrome client and runtime shaders (API 33). Both require a hardware-accelerated
        // canvas because they draw RenderNodes.
        val canUseHardwareBlur = advanced && canvas.isHardwareAccelerated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val canUseLiquid = liquidGlass && isChromeClient && canvas.isHardwareAccelerated &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        val nodeDestRect = this.nodeDestRect
        // The downscaled region is recorded into a per-client node sized like destRect. That node
        // carries the effect and is drawn translated to destRect and clipped to the viewport.
        if (canUseLiquid) {
            val resolvedRadius =
                blurredClient?.resolveBlurCornerRadius(viewport.width().toFloat(), viewport.height().toFloat()) ?: -1f
            val destinationWidth = destRect.width()
            val destinationHeight = destRect.height()
            if (destinationWidth > 0 && destinationHeight > 0) {
                // Reuses the client's liquid node, repositioned when the destination size changes.
                val state = nodeFor(
                    liquidNodes,
                    client,
                    "FlyNavLiquidGlass",
                    destinationWidth,
                    destinationHeight,
                )
                val renderNode = state.node
                val nodeCanvas = renderNode.beginRecording()
                nodeDestRect.set(0, 0, destinationWidth, destinationHeight)
                nodeCanvas.drawBitmap(currentBlurBitmap, sourceBitmapRect, nodeDestRect, p)
                renderNode.endRecording()

                if (isChromeClient) {
                    // Optics are created once per layout and shared by all chrome clients;
                    // clearRenderEffectCaches drops them.
                    val optics = dockOptics
                        ?: LiquidDockOptics(context).also { dockOptics = it }
                    // The effect is computed for the node's local area, from (0, 0) to the
                    // destination size, with the client's resolved corner radius; -1 is passed
                    // when the client is not a BlurredFrameLayout.
                    dockOpticsRect.set(0f, 0f, destinationWidth.toFloat(), destinationHeight.toFloat())
                    val opticalEffect = optics.clearChrome.effect(
                        dockOpticsRect,
                        resolvedRadius,
                    )
                    // setRenderEffect is called only when the effect instance differs from the one
                    // already on the node.
                    if (state.applied !== opticalEffect) {
                        state.applied = opticalEffect
                        renderNode.setRenderEffect(opticalEffect)
                    }
                    val restoreCount = canvas.save()
                    canvas.clipRect(viewport)
                    canvas.translate(destRect.left.toFloat(), destRect.top.toFloat())
                    canvas.drawRenderNode(renderNode)
                    canvas.restoreToCount(restoreCount)
                } else {
                    val liquidEffect = state.legacyEffect ?: LiquidGlassEffect(context, renderNode).also {
                        state.legacyEffect = it
                    }

                    val w = destinationWidth.toFloat()
                    val h = destinationHeight.toFloat()
                    val halfHeight = h / 2f
                    val refraction = 11f * density
                    val dispersion = context.resources.displayMetrics.density * 2.5f

                    liquidEffect.blurRadiusPx = dispersion.coerceAtLeast(0f)

                    val layerW = liquidEffect.node.width.toFloat()
                    val layerH = liquidEffect.node.height.toFloat()
                    val cx = (0f + w) / 2f
                    val cy = (0f + h) / 2f
                    val lh = h - 0f
                    val lw = (w - 0f) / 2f
                    val sizeY = lh / 2f
                    // Opposite corner radii are scaled down when together they exceed the height.
                    val radiusSum = halfHeight + halfHeight
                    val leftBottom: Float
                    val leftTop: Float
                    if (radiusSum > lh) {
                        val ratio = halfHeight / radiusSum
                        leftBottom = (1f - ratio) * lh
                        leftTop = lh * ratio
                    } else {
                        leftBottom = halfHeight
                        leftTop = halfHeight
                    }
                    val rightBottom: Float
                    val rightTop: Float
                    if (radiusSum > lh) {
                        val ratio = halfHeight / radiusSum
                        rightBottom = (1f - ratio) * lh
                        rightTop = lh * ratio
                    } else {
                        rightBottom = halfHeight
                        rightTop = halfHeight
                    }

                    val changed = Math.abs(liquidEffect.resolutionX - layerW) > 0.1f ||
                        Math.abs(liquidEffect.resolutionY - layerH) > 0.1f ||
                        Math.abs(liquidEffect.centerX - cx) > 0.1f ||
                        Math.abs(liquidEffect.centerY - cy) > 0.1f ||
                        Math.abs(liquidEffect.sizeX - lw) > 0.1f ||
                        Math.abs(liquidEffect.sizeY - sizeY) > 0.1f ||
                        Math.abs(liquidEffect.radiusLeftTop - leftTop) > 0.1f ||
                        Math.abs(liquidEffect.radiusRightTop - rightTop) > 0.1f ||
                        Math.abs(liquidEffect.radiusRightBottom - rightBottom) > 0.1f ||
                        Math.abs(liquidEffect.radiusLeftBottom - leftBottom) > 0.1f ||
                        Math.abs(liquidEffect.thickness - refraction) > 0.1f ||
                        Math.abs(liquidEffect.intensity - 0.75f) > 0.1f ||
                        Math.abs(liquidEffect.index - 1.5f) > 0.1f

                    if (changed) {
                        liquidEffect.resolutionX = layerW
                        liquidEffect.resolutionY = layerH
                        liquidEffect.shader.setFloatUniform("resolution", layerW, layerH)
                        liquidEffect.centerX = cx
                        liquidEffect.centerY = cy
                        liquidEffect.shader.setFloatUniform("glassCenter", cx, cy)
                        liquidEffect.sizeX = lw
                        liquidEffect.sizeY = sizeY
                        liquidEffect.shader.setFloatUniform("glassSize", lw, sizeY)
                        liquidEffect.radiusRightBottom = rightBottom
                        liquidEffect.radiusRightTop = rightTop
                        liquidEffect.radiusLeftBottom = leftBottom
                        liquidEffect.radiusLeftTop = leftTop
                        liquidEffect.shader.setFloatUniform("cornerRadii", rightBottom, rightTop, leftBottom, leftTop)
                        liquidEffect.thickness = refraction
                        liquidEffect.shader.setFloatUniform("refThickness", refraction)
                        liquidEffect.intensity = 0.75f
                        liquidEffect.shader.setFloatUniform("refFactor", 0.75f)
                        liquidEffect.index = 1.5f
                        liquidEffect.shader.setFloatUniform("refDispersion", 1.5f)

                        val shaderEffect = RenderEffect.createRuntimeShaderEffect(liquidEffect.shader, "content")
                        val radius = liquidEffect.blurRadiusPx
                        val finalEffect = if (radius > 0f) {
                            val blurEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                            RenderEffect.createChainEffect(blurEffect, shaderEffect)
                        } else {
                            shaderEffect
                        }
                        liquidEffect.node.setRenderEffect(finalEffect)
                    }

                    val restoreCount = canvas.save()
                    canvas.clipRect(viewport)
                    canvas.translate(destRect.left.toFloat(), destRect.top.toFloat())
                    canvas.drawRenderNode(renderNode)
                    canvas.restoreToCount(restoreCount)
                }
            }
        } else if (canUseHardwareBlur) {
            // Hardware gaussian path: the region is recorded into a destination-sized node, and
            // the blur runs on that node rather than on the small bitmap.
            val destW = destRect.width()
            val destH = destRect.height()
            if (destW > 0 && destH > 0) {
                // 2.5 dp when liquid glass is selected, otherwise 8 dp; at density 3 that is 7.5
                // or 24 px.
                val radiusPx = (if (liquidGlass) 2.5f else 8.0f) * density
                val state = nodeFor(gaussianNodes, client, "FlyNavGaussian", destW, destH)
                val renderNode = state.node
                // 半径不变时复用同一个 RenderEffect，只在变化时重新下发。
                if (gaussianRenderEffect == null || Math.abs(gaussianBlurRadiusPx - radiusPx) > 0.1f) {
                    // One effect is shared by all gaussian nodes and rebuilt only when the radius
                    // moves by more than 0.1 px.
                    gaussianRenderEffect =
                        RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.CLAMP)
                    gaussianBlurRadiusPx = radiusPx
                }
                // Each node remembers the effect it was given, so a shared effect is assigned once
                // per node.
                if (state.applied !== gaussianRenderEffect) {
                    state.applied = gaussianRenderEffect
                    renderNode.setRenderEffect(gaussianRenderEffect)
                }
                val nodeCanvas = renderNode.beginRecording()
                nodeDestRect.set(0, 0, destW, destH)
                nodeCanvas.drawBitmap(currentBlurBitmap, sourceBitmapRect, nodeDestRect, p)
                renderNode.endRecording()
                val restoreCount = canvas.save()
                canvas.clipRect(viewport)
                canvas.translate(destRect.left.toFloat(), destRect.top.toFloat())
                canvas.drawRenderNode(renderNode)
                canvas.restoreToCount(restoreCount)
            }
        } else {
            // Without hardware effects the small bitmap is only stretched with bilinear filtering
            // and clipped to the viewport.
            val restoreCount = canvas.save()
            canvas.clipRect(viewport)
            canvas.drawBitmap(currentBlurBitmap, sourceBitmapRect, destRect, p)
            canvas.restoreToCount(restoreCount)
        }
        return true
    }

    /**
     * Per-client RenderNode with the size it was last positioned to and the effects already
     * applied. It does not clip to its bounds; callers clip the canvas to the viewport.
     */
    private class ClientRenderNode(name: String) {
        val node: RenderNode = RenderNode(name).apply { setClipToBounds(false) }
        var width: Int = 0

        var height: Int = 0

        var applied: RenderEffect? = null

        var legacyEffect: LiquidGlassEffect? = null
    }

    // A shared gaussian effect plus a per-client node sized to that client.

    private val gaussianNodes = WeakHashMap<ViewGroup, ClientRenderNode>()
    /**
     * Shared blur effect for every gaussian node; gaussianBlurRadiusPx records its radius.
     */
    private var gaussianRenderEffect: RenderEffect? = null

    /**
     * Liquid-glass nodes per client, kept apart from gaussianNodes so switching paths does not
     * resize or re-effect the other node.
     */
    private val liquidNodes = WeakHashMap<ViewGroup, ClientRenderNode>()
    private var dockOptics: LiquidDockOptics? = null
    /**
     * Scratch rectangle passed to the optics so no RectF is allocated per draw.
     */
    private val dockOpticsRect = RectF()

    companion object {
        /**
         * Recursively finds horizontal rows with a back button followed by a weighted,
         * horizontally centered title and sets the title's margins so that it is centered
         * within the whole row.
         */
        fun balanceTopBarTitles(view: View) {
            (view as? LinearLayout)?.let { row ->
                if (row.orientation == LinearLayout.HORIZONTAL) {
                    // A title only qualifies after a visible back button in the same row, so rows
                    // without one are left alone.
                    var afterBack = false
                    // Picks the first visible TextView after the back button that has zero width,
                    // positive weight and horizontal centering.
                    val centerIndex = (0 until row.childCount).firstOrNull { index ->
                        val child = row.getChildAt(index)
                        if (child.visibility == View.GONE) return@firstOrNull false
                        if (child.id != View.NO_ID) {
                            val childName =
                                runCatching { child.resources.getResourceEntryName(child.id) }.getOrNull()
                            if (childName == "back_button" || childName == "btn_back") {
                                afterBack = true
                                return@firstOrNull false
                            }
                        }
                        val text = child as? TextView ?: return@firstOrNull false
                        val params = text.layoutParams as? LinearLayout.LayoutParams
                        params != null &&
                            afterBack &&
                            params.width == 0 &&
                            params.weight > 0f &&
                            (text.gravity and Gravity.CENTER_HORIZONTAL) != 0
                    } ?: -1
                    // Only an index found after a back button is used, so it is always above 0; -1
                    // means no title.
                    if (centerIndex > 0) {
                        (row.getChildAt(centerIndex) as? TextView)?.let { center ->
                            val margins = center.layoutParams as? ViewGroup.MarginLayoutParams
                            if (margins != null) {
                                val leading = measuredSideWidth(row, 0, centerIndex)
                                val trailing = measuredSideWidth(row, centerIndex + 1, row.childCount)
                                // Padding goes on the shorter side. A 48 px back button with
                                // nothing after it gives leading 48 and trailing 0, so marginStart
                                // 0 and marginEnd 48, which centres the title in the full row.
                                val start = (trailing - leading).coerceAtLeast(0)
                                val end = (leading - trailing).coerceAtLeast(0)
                                // Layout params are reassigned only on change, because setting
                                // them requests a new layout.
                                if (margins.marginStart != start || margins.marginEnd != end) {
                                    margins.marginStart = start
                                    margins.marginEnd = end
                                    center.layoutParams = margins
                                }
                            }
                        }
                    }
                }
            }
            // Recursion visits every descendant, so nested rows are balanced as well.
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) balanceTopBarTitles(view.getChildAt(index))
            }
        }

        // Uses measured widths plus start and end margins and skips GONE children, so the result
        // is only meaningful after the row has been measured.
        private fun measuredSideWidth(row: LinearLayout, from: Int, to: Int): Int =
            (from until to).sumOf { index ->
                val child = row.getChildAt(index)
                if (child.visibility == View.GONE) {
                    0
                } else {
                    child.measuredWidth + ((child.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.marginStart + it.marginEnd
                    } ?: 0)
                }
            }

        private fun nodeFor(
            cache: WeakHashMap<ViewGroup, ClientRenderNode>,
            client: ViewGroup,
            name: String,
            width: Int,
            height: Int,
        ): ClientRenderNode {
            // The name is used only when the node is created; later calls with another name reuse
            // the existing node.
            val state = cache.getOrPut(client) { ClientRenderNode(name) }
            // Repositioning happens only when the size changes. Dropping legacyEffect at the same
            // time forces size-dependent shader uniforms to be rebuilt for the new size.
            if (state.width != width || state.height != height) {
                state.node.setPosition(0, 0, width, height)
                state.width = width
                state.height = height
                // A resized node needs fresh size-dependent uniforms (resolution/center) before it is drawn again.
                state.legacyEffect = null
            }
            return state
        }
    }

    /**
     * Keeps the blurred backdrop refreshing for [durationMs] while the content below
     * changes during a transition.
     */
    fun refreshBlurDuringContentTransition(durationMs: Long = 280L) {
        // Nothing is captured without advanced material, so there is nothing to keep refreshing.
        if (!materialState.advancedMaterial) return

        // Overlapping calls extend the deadline and never shorten it: a call at 1000 ms sets 1280,
        // and another at 1100 ms moves it to 1380.
        transitionRefreshUntilMs = maxOf(
            transitionRefreshUntilMs,
            SystemClock.uptimeMillis() + durationMs,
        )
        invalidateBlurContent()
        // At most one frame callback loop runs at a time; a detached view gets only the single
        // invalidation above.
        if (transitionRefreshPosted || !isAttachedToWindow) return

        transitionRefreshPosted = true
        postOnAnimation { finishTransitionBlurIfComplete() }
    }

    /**
     * Clears the posted flag first, then posts itself for the next animation frame and invalidates
     * until the deadline passes or the view is detached.
     */
    private fun finishTransitionBlurIfComplete() {
        transitionRefreshPosted = false
        val remainingMs = transitionRefreshUntilMs - SystemClock.uptimeMillis()
        if (remainingMs > 0L && isAttachedToWindow) {
            invalidateBlurContent()
            transitionRefreshPosted = true
            postOnAnimation { finishTransitionBlurIfComplete() }
        }
    }

    private var transitionRefreshPosted = false

    private var transitionRefreshUntilMs = 0L

    /**
     * Builds the state from both preference keys and the current theme and returns early when it
     * equals the current state, so repeated notifications cost no recapture.
     */
    private fun updateMaterialState() {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val advancedMaterial = prefs.getBoolean("navigation_advanced_material", false)
        val effect = prefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
        val newState = MaterialState(
            effect,
            advancedMaterial,
            ThemeManager.getCurrentIsDarkMode(context),
        )

        if (newState == materialState) return
        materialState = newState
        // Effects and nodes depend on the material and theme, so they are dropped before any
        // redraw.
        clearRenderEffectCaches()
        if (materialState.advancedMaterial) {
            invalidateBlurContent()
        } else {
            // When advanced material is off, captures are freed and the dirty flag is cleared, and
            // clients are redrawn so they stop showing the old backdrop.
            releaseBitmap()
            blurContentDirty = false
            invalidateBlurredChildren()
        }
    }
}
