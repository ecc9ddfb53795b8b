/*
 * Draws a blurred backdrop and a material drawable behind its children, using the nearest
 * BlurEngineLayout ancestor or, failing that, an externally set host. On attach it adds itself to
 * the host's blurredChildren and listens for preference and theme changes. On detach it removes
 * itself from the host's children, capture cache and pinned bounds. dispatchDraw clips to a
 * rounded rect, asks the host to draw the blur, draws the cached material, then the children, then
 * an optional rim. It also runs a one-shot backdrop-ready action after a frame, guarded by a
 * generation counter, and hands drawing and touch to a LiquidButtonMaterial for certain resource
 * ids.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.belnovo.diodos.`R$styleable` as styleable
import com.belnovo.diodos.design.view.LiquidButtonMaterial
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.NavigationCapsuleMaterial
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ThemeManager

import kotlin.math.abs
import kotlin.math.min

/**
 * Implements both listeners so that preference and theme changes rebuild materialState and the
 * drawable cached for it.
 */
class BlurredFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    SharedPreferences.OnSharedPreferenceChangeListener,
    ThemeManager.OnThemeChangeListener {

    internal var backdropConsumer: View? = null
    /**
     * Holds the ancestor host if there is one, otherwise externalBlurHost; it is null while
     * detached.
     */
    var blurHost: BlurEngineLayout? = null
    private var dockRimOptics: LiquidDockOptics? = null
    /**
     * Guards draw so that the jelly path is not entered again while liquid.draw is running.
     */
    private var drawingJelly = false
    private var externalBlurHost: BlurEngineLayout? = null
    private var handoffObserver: ViewTreeObserver? = null
    /**
     * Passed to drawDockRim; the setter invalidates so the rim is redrawn with the new value.
     */
    private var isMenuPanel = false

    fun setMenuPanel(menuPanel: Boolean) {
        isMenuPanel = menuPanel
        invalidate()
    }
    internal var onBackdropLuminance: ((Float) -> Unit)? = null
    var blurEnabled = true
    /**
     * These scratch objects are reused on every dispatchDraw so that drawing allocates nothing per
     * frame.
     */
    private val blurRect = Rect()
    private val blurRectF = RectF()
    private val blurPath = Path()
    /**
     * A negative value means unset, and resolveBlurCornerRadius then uses half the shorter side.
     */
    private var cornerRadius = -1f
    /**
     * The drawable is cached together with the radius and state it was built for; drawMaterial
     * reuses it only while both still match.
     */
    private var materialDrawable: GradientDrawable? = null
    private var materialDrawableRadius = -1f
    private var materialDrawableState: NavigationCapsuleMaterial.MaterialState? = null
    private val sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * Compared with == in updateMaterialState, so a change that leaves every setting the same does
     * not invalidate the view.
     */
    internal var materialState = NavigationCapsuleMaterial.MaterialState(
        effect = sharedPreferences.getString("navigation_material_effect", "gaussian") ?: "gaussian",
        advancedMaterial = sharedPreferences.getBoolean("navigation_advanced_material", false),
        isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
    )
    private val dockRimRect = RectF()
    /**
     * Holds the pending backdrop action, the callback queued for it and a generation counter that
     * cancels stale callbacks.
     */
    val backdropHandoff = BackdropFrameHandoff()
    internal val lumaRect = Rect()
    /**
     * Draws the jelly button effect; a release clicks this view.
     */
    private val liquid = LiquidButtonMaterial(this)

    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, styleable.BlurredFrameLayout)
            // Attributes are read by position in the styleable array: index 1 is the blur switch
            // (default on) and index 0 is the corner radius (default -1, unset).
            blurEnabled = typedArray.getBoolean(1, true)
            cornerRadius = typedArray.getDimension(0, -1f)
            typedArray.recycle()
        }
        // ViewGroups skip drawing by default; this ensures the overridden draw, and the jelly path
        // in it, always run.
        setWillNotDraw(false)
    }

    fun setBlurCornerRadius(radius: Float) {
        // The cached drawable was built for the old radius, so the cache is dropped and the
        // outline recomputed.
        cornerRadius = radius
        materialDrawable = null
        materialDrawableRadius = -1f
        materialDrawableState = null
        invalidateOutline()
        invalidate()
    }

    fun setExternalBlurHost(host: BlurEngineLayout?) {
        // Unregisters from the current host before the host is re-resolved, so the old host keeps
        // no list entry, capture cache entry or pinned bounds for this view.
        if (externalBlurHost == host) return
        val wasAttached = isAttachedToWindow
        val shouldRegister = wasAttached && blurEnabled
        if (shouldRegister) {
            blurHost?.let { oldHost ->
                oldHost.blurredChildren.remove(this)
                oldHost.captureCache.entries.removeAll { it.client === this }
                oldHost.pinnedCaptureBounds.remove(this)
            }
        }
        externalBlurHost = host
        // An ancestor BlurEngineLayout still takes priority over the external host given here.
        blurHost = resolveBlurHost()
        if (isAttachedToWindow && blurEnabled) {
            // The contains check keeps a second call from adding this view to blurredChildren
            // twice.
            blurHost?.let { if (!it.blurredChildren.contains(this)) it.blurredChildren.add(this) }
        }
        invalidate()
    }

    internal fun cancelBackdropReadyCallback() {
        // Bumping the generation makes any callback already dispatched return without running the
        // action.
        backdropHandoff.generation += 1L
        backdropHandoff.action = null
        val queued = backdropHandoff.queued
        backdropHandoff.queued = null
        if (queued != null) {
            // The callback may have gone either to a frame-commit callback or to post, so both
            // registrations are removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Unregistering through an observer that is no longer alive would throw, hence the
                // isAlive check.
                handoffObserver?.takeIf { it.isAlive }?.unregisterFrameCommitCallback(queued)
            }
            removeCallbacks(queued)
        }
        handoffObserver = null
    }

    /** Finds the topmost visible clickable view under the given point, in [group]'s coordinates. */
    fun clickableDescendantAt(group: ViewGroup, x: Float, y: Float): View? {
        // Walks the children from last to first because later children draw on top. For example, a
        // point (30, 20) over a child at left 10, top 5 becomes (20, 15) in that child.
        for (index in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(index)
            if (child.visibility != View.VISIBLE) continue
            val localX = x - child.left
            val localY = y - child.top
            if (localX < 0f || localY < 0f || localX >= child.width || localY >= child.height) continue
            if (child is ViewGroup) {
                // A clickable descendant deeper in the tree wins over its clickable ancestors.
                clickableDescendantAt(child, localX, localY)?.let { return it }
            }
            if (child.isClickable) return child
        }
        // The group itself is returned as a fallback, except for this view, so a hit on empty
        // space here yields null.
        return if (group === this || !group.isClickable) null else group
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Listeners are registered before updateMaterialState, so settings changed while detached
        // are picked up now.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        ThemeManager.addThemeChangeListener(this)
        updateMaterialState()
        blurHost = resolveBlurHost()
        if (blurEnabled && blurHost != null) {
            blurHost?.let { if (!it.blurredChildren.contains(this)) it.blurredChildren.add(this) }
        }
        // Strips ripple backgrounds and foregrounds from this whole subtree.
        clearNativeRippleFeedback(this)
        if (isLiquidJellyButton()) {
            liquid.attach()
        }
    }

    override fun onDetachedFromWindow() {
        backdropConsumer = null
        // Pending backdrop callbacks are cancelled first so no action runs on a detached view.
        cancelBackdropReadyCallback()
        ThemeManager.removeThemeChangeListener(this)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        if (blurEnabled) {
            blurHost?.let {
                it.blurredChildren.remove(this)
                it.captureCache.entries.removeAll { c -> c.client === this }
                it.pinnedCaptureBounds.remove(this)
            }
        }
        blurHost = null
        // The rim optics are recreated lazily on the next qualifying draw.
        dockRimOptics = null
        if (isLiquidJellyButton()) {
            liquid.detach()
        }
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // True when the first child is a NavigationMaterialCapsuleLayout covering at least 75% of
        // each dimension. For example, in a 200x60 view a 160x48 capsule qualifies because 160 ≥
        // 150 and 48 ≥ 45.
        val hasFullSizeChild = getChildAt(0)?.let {
            it is NavigationMaterialCapsuleLayout && it.width >= width * 0.75f && it.height >= height * 0.75f
        } == true
        var usesCaptureContent = false
        var customMaterialDrawn = false
        // The blur is drawn only when it is enabled here and advanced material is switched on in
        // settings.
        if (blurEnabled && materialState.advancedMaterial) {
            val host = blurHost
            if (host != null && width > 0 && height > 0) {
                val captureChild: View? = getChildAt(0)
                if (captureChild != null) {
                    // When the first child fills at least three quarters of each side, the blur
                    // follows that child's bounds; otherwise it covers the whole view.
                    val capturesActualChild = captureChild.width >= width * 0.75f && captureChild.height >= height * 0.75f
                    val left = if (capturesActualChild) captureChild.left.toFloat() else 0f
                    val top = if (capturesActualChild) captureChild.top.toFloat() else 0f
                    val right = if (capturesActualChild) captureChild.right.toFloat() else width.toFloat()
                    val bottom = if (capturesActualChild) captureChild.bottom.toFloat() else height.toFloat()
                    val radius = resolveBlurCornerRadius(right - left, bottom - top)
                    blurRect.set(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                    blurRectF.set(left, top, right, bottom)
                    blurPath.reset()
                    blurPath.addRoundRect(blurRectF, radius, radius, Path.Direction.CW)
                    // The save and clip keep the blur and material inside the rounded shape;
                    // restoreToCount undoes the clip before the children draw.
                    val layerCount = canvas.save()
                    canvas.clipPath(blurPath)
                    usesCaptureContent = host.drawBlurRect(this, canvas, blurRect, drawPlain = false)
                    // Material is drawn when the blur covers the whole view or this is a top-bar
                    // button, and never when a capsule child is present.
                    if ((!capturesActualChild || isTopBarMaterialButton()) && !hasFullSizeChild) {
                        drawMaterial(canvas, blurRect, radius)
                        customMaterialDrawn = true
                    }
                    canvas.restoreToCount(layerCount)
                } else {
                    blurRect.set(0, 0, width, height)
                    usesCaptureContent = host.drawBlurRect(this, canvas, blurRect, drawPlain = false)
                    drawMaterial(canvas, blurRect, resolveBlurCornerRadius(width.toFloat(), height.toFloat()))
                    customMaterialDrawn = true
                }
            }
        }
        // Top-bar buttons get the material even without advanced blur, unless it was already drawn
        // above or a capsule child is present.
        if (isTopBarMaterialButton() && width > 0 && height > 0 && !customMaterialDrawn && !hasFullSizeChild) {
            blurRect.set(0, 0, width, height)
            drawMaterial(canvas, blurRect, resolveBlurCornerRadius(width.toFloat(), height.toFloat()))
        }
        // The handoff is scheduled only when this frame drew captured content or liquid glass is
        // off, and only one callback is queued at a time.
        if (usesCaptureContent || !materialState.useLiquidGlass) {
            if (backdropHandoff.queued == null) {
                val action = backdropHandoff.action
                if (action != null) {
                    val generation = backdropHandoff.generation
                    // Runs the pending action once this frame is committed, unless it was cancelled meanwhile
                    val callback = object : Runnable {
                        override fun run() {
                            if (backdropHandoff.generation != generation) return
                            backdropHandoff.queued = null
                            backdropHandoff.action = null
                            action()
                        }
                    }
                    backdropHandoff.queued = callback
                    // On hardware canvases from API 29 the action waits for the frame to be
                    // committed; otherwise post runs it on a later turn of the message loop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && canvas.isHardwareAccelerated) {
                        handoffObserver = viewTreeObserver.also { it.registerFrameCommitCallback(callback) }
                    } else {
                        post(callback)
                    }
                }
            }
        }
        // Children are drawn after the backdrop and material so they appear on top.
        super.dispatchDraw(canvas)
        // The rim is drawn over the children, and only on hardware canvases from API 33.
        if (usesClearGlassChrome && materialState.useLiquidGlass && canvas.isHardwareAccelerated &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            val childCapsule = getChildAt(0)
            // For the dock id the rim follows the first child's bounds rather than the whole view.
            if (id == R.id.navigation_blur_container && childCapsule != null && childCapsule.width > 0 &&
                childCapsule.height > 0
            ) {
                dockRimRect.set(
                    childCapsule.left.toFloat(),
                    childCapsule.top.toFloat(),
                    childCapsule.right.toFloat(),
                    childCapsule.bottom.toFloat()
                )
            } else {
                dockRimRect.set(0f, 0f, width.toFloat(), height.toFloat())
            }
            val rim = dockRimOptics
                ?: LiquidDockOptics(context).also { dockRimOptics = it }
            rim.chromeHighlight.drawDockRim(
                canvas, dockRimRect, materialState.isDarkMode,
                resolveBlurCornerRadius(dockRimRect.width(), dockRimRect.height()),
                id != R.id.navigation_blur_container && isTopBarMaterialButton(),
                isMenuPanel
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn while the host captures blur content, so this view does not appear in
        // its own backdrop.
        if (blurHost?.isCapturingBlurContent == true) return
        if (isLiquidJellyButton() && liquid.enabled && !drawingJelly) {
            drawingJelly = true
            try {
                // liquid.draw receives super.draw as the content renderer; the finally block
                // resets the guard even if drawing throws.
                liquid.draw(canvas) { super.draw(it) }
            } finally {
                drawingJelly = false
            }
            return
        }
        super.draw(canvas)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Claiming ACTION_DOWN sends the whole gesture to onTouchEvent here instead of to the
        // children.
        if (isLiquidJellyButton() && liquid.enabled && event.actionMasked == MotionEvent.ACTION_DOWN) {
            return true
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isLiquidJellyButton() && liquid.enabled) {
            return liquid.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key is delivered when the preferences are cleared, so the state is rebuilt in
        // that case too.
        if (key == "navigation_advanced_material" || key == "navigation_material_effect" || key == null) {
            updateMaterialState()
        }
    }

    override fun onThemeChanged(isDark: Boolean) = updateMaterialState()

    /** Pins the backdrop capture area to [rect] (screen coordinates), or clears the pin when null or off-source. */
    fun pinBackdropBounds(rect: Rect?) {
        // Converts screen coordinates to the source view's space. For example, with the source at
        // (0, 100), the rect (10, 150, 110, 200) becomes (10, 50, 110, 100) before being clipped
        // to the source size.
        val host = blurHost ?: externalBlurHost ?: return
        val sourceView = host.blurSourceView
        val pinnedBounds = host.pinnedCaptureBounds
        if (rect != null && sourceView != null) {
            val location = IntArray(2)
            sourceView.getLocationOnScreen(location)
            val localRect = Rect(rect)
            localRect.offset(-location[0], -location[1])
            if (localRect.intersect(0, 0, sourceView.width, sourceView.height)) {
                pinnedBounds.put(this, localRect)
            } else {
                pinnedBounds.remove(this)
            }
        } else {
            pinnedBounds.remove(this)
        }
    }

    /**
     * Settings are reread on each call; an unchanged state returns early, while a changed one
     * drops the drawable cache and redraws.
     */
    private fun updateMaterialState() {
        val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val nextState = NavigationCapsuleMaterial.MaterialState(
            effect = preferences.getString("navigation_material_effect", "gaussian") ?: "gaussian",
            advancedMaterial = preferences.getBoolean("navigation_advanced_material", false),
            isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
        )
        if (nextState == materialState) return
        materialState = nextState
        materialDrawable = null
        materialDrawableRadius = -1f
        materialDrawableState = null
        invalidate()
    }

    /**
     * The cached drawable is reused while the state is equal and the radius differs by less than
     * half a pixel; otherwise STUNClient.createDrawable builds a new one and the cache is updated.
     */
    private fun drawMaterial(canvas: Canvas, rect: Rect, radius: Float) {
        val drawable = materialDrawable?.takeIf {
            materialDrawableState == materialState && abs(materialDrawableRadius - radius) < 0.5f
        } ?: STUNClient.createDrawable(context, radius, materialState).also {
            materialDrawable = it
            materialDrawableRadius = radius
            materialDrawableState = materialState
        }
        drawable.bounds = rect
        drawable.draw(canvas)
    }

    /**
     * The explicit radius is capped at half the shorter side. For example, 200x60 with
     * cornerRadius 40 gives 30, and unset also gives 30. Negative sizes count as 0.
     */
    internal fun resolveBlurCornerRadius(width: Float, height: Float): Float {
        val resolvedCornerRadius = cornerRadius
        val maxRadius = (min(width, height).coerceAtLeast(0f)) / 2f
        return if (resolvedCornerRadius >= 0f) resolvedCornerRadius.coerceAtMost(maxRadius) else maxRadius
    }

    private fun resolveBlurHost(): BlurEngineLayout? {
        // Walks up the parent chain, so the nearest BlurEngineLayout ancestor wins over
        // externalBlurHost.
        var view: View? = this
        while (view != null) {
            if (view is BlurEngineLayout) return view
            view = view.parent as? View
        }
        return externalBlurHost
    }

    fun isLiquidJellyButton(): Boolean {
        // Views without an id, or with the dock id, never use the jelly path.
        if (id == View.NO_ID || id == R.id.navigation_blur_container) return false
        // runCatching yields false for ids that have no resource entry instead of throwing.
        val entryName = runCatching { resources.getResourceEntryName(id) }.getOrNull() ?: return false
        return entryName == "back_button" ||
                entryName == "search_button" ||
                entryName == "search_view" ||
                entryName == "menu_button" ||
                entryName == "menu_view" ||
                entryName == "close_all_button" ||
                entryName == "top_bar_button_blur_container" ||
                entryName == "top_bar_action_blur_container" ||
                entryName.startsWith("btn_")
    }

    private fun isTopBarMaterialButton(): Boolean {
        // The tag marks a view as a top-bar button whatever its id; unlike isLiquidJellyButton,
        // the dock id is not excluded here.
        if (getTag(R.id.tag_top_bar_blur_container) == true) return true
        if (id == View.NO_ID) return false
        val entryName = runCatching { resources.getResourceEntryName(id) }.getOrNull() ?: return false
        return entryName == "back_button" ||
                entryName == "search_button" ||
                entryName == "search_view" ||
                entryName == "menu_button" ||
                entryName == "menu_view" ||
                entryName == "close_all_button" ||
                entryName == "top_bar_button_blur_container" ||
                entryName == "top_bar_action_blur_container" ||
                entryName.startsWith("btn_")
    }

    /**
     * Clear-glass chrome applies to the bottom dock ([R.id.navigation_blur_container]), top bar material
     * buttons and any view whose first child is a [NavigationMaterialCapsuleLayout].
     */
    internal val usesClearGlassChrome: Boolean
        get() = id == R.id.navigation_blur_container || isTopBarMaterialButton() ||
                getChildAt(0) is NavigationMaterialCapsuleLayout

    companion object {
        @JvmStatic
        fun clearNativeRippleFeedback(view: View) {
            if (view.background is RippleDrawable) {
                view.background = null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && view.foreground is RippleDrawable) {
                view.foreground = null
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    clearNativeRippleFeedback(view.getChildAt(index))
                }
            }
        }
    }
}
