/*
 * A pill-shaped top-bar button that draws a frosted backdrop behind its children. When the
 * "navigation_advanced_material" preference is on, dispatchDraw renders the window's decor view
 * into a small offscreen bitmap, skipping this view. It then draws that bitmap, clipped to the
 * pill, through a blur or clear-glass RenderEffect where the API allows. A cached GradientDrawable
 * surface, the children and, for the liquid style, a rim highlight are drawn on top. Preference,
 * configuration, size and attach changes drop the cached drawable and effect so the next draw
 * rebuilds them; LiquidButtonMaterial can take over drawing and touch.
 */
package com.belnovo.diodos.design.view

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.capturing

import kotlin.math.ceil

class DesignTopBarMaterialButton(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs, 0),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read on every draw rather than cached, so a preference change takes effect on the next
     * invalidate.
     */
    private val sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val density = resources.displayMetrics.density
    private val blurPath = Path()
    private val blurRectF = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }
    private val location = IntArray(2)
    private val sourceLocation = IntArray(2)

    private val liquid = LiquidButtonMaterial(this)
    /**
     * Divisor for the capture size: low-RAM devices capture at a quarter of the size per side
     * instead of a third, so the bitmap has 1/16 of the pixels instead of 1/9.
     */
    private val captureDownscale = if ((context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true) 4f else 3f
    private var sourceBitmap: Bitmap? = null
    private var sourceCanvas: Canvas? = null
    private var backdropNode: RenderNode? = null
    private var backdropEffect: RenderEffect? = null
    private var clearGlassEffect: ClearGlassBackdropEffect? = null
    private var clearGlassHighlight: ClearGlassHighlight? = null
    private var surfaceDrawable: GradientDrawable? = null
    /**
     * Set while liquid.draw runs so a nested draw call skips the liquid path and falls through to
     * super.draw.
     */
    private var drawingJelly = false

    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
    }

    override fun dispatchDraw(canvas: Canvas) {
        val advanced = sharedPreferences.getBoolean("navigation_advanced_material", false)
        // Half the height gives fully rounded ends, e.g. a height of 90 gives a radius of 45.
        val radius = height / 2f
        val rect = blurRectF
        if (advanced && width > 0 && height > 0) {
            // Walks the ContextWrapper chain to the hosting Activity; if there is none, the window
            // is null and rootView is captured instead.
            val window = context
                .let { var ctx = it; while (ctx is ContextWrapper) { if (ctx is Activity) return@let ctx; ctx = ctx.baseContext }; null }
                ?.window
            val decorView = window?.decorView ?: rootView
            val bitmap = if (decorView != null && width > 0 && height > 0 && decorView.width > 0 && decorView.height > 0) {
                // Bitmap size is the view size divided by the downscale, rounded up and at least
                // 1, e.g. 300x90 at 3 gives 100x30 and at 4 gives 75x23.
                val scaledWidth = ceil(width / captureDownscale.toDouble()).toInt().coerceAtLeast(1)
                val scaledHeight = ceil(height / captureDownscale.toDouble()).toInt().coerceAtLeast(1)
                // Reallocates only when the size changes; a null bitmap also fails this check, so
                // the first draw allocates.
                if (sourceBitmap?.width != scaledWidth || sourceBitmap?.height != scaledHeight) {
                    sourceBitmap = null; sourceCanvas = null
                    sourceBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888).also {
                        sourceCanvas = Canvas(it)
                    }
                }
                sourceBitmap?.let { bitmap ->
                    sourceCanvas?.let { sc ->
                        getLocationInWindow(location)
                        decorView.getLocationInWindow(sourceLocation)
                        // The offset of this view inside the decor view, used to shift the decor
                        // drawing so this view's area lands at the bitmap origin.
                        val dx = location[0] - sourceLocation[0]
                        val dy = location[1] - sourceLocation[1]
                        // Clears last frame's pixels, because areas the decor view leaves
                        // transparent would otherwise keep stale content.
                        bitmap.eraseColor(Color.TRANSPARENT)
                        val count = sc.save()
                        // Scale is applied before translate, so a decor point p lands at (p -
                        // offset) * scale in the bitmap.
                        sc.scale(scaledWidth.toFloat() / width, scaledHeight.toFloat() / height)
                        sc.translate(-dx.toFloat(), -dy.toFloat())
                        // While set, draw() on this view returns early, so the button is left out
                        // of its own backdrop and the capture does not recurse into it.
                        isCapturingSource = true
                        try {
                            val prev = capturing
                            capturing = true
                            // The previous value of capturing is restored in finally, so a nested
                            // or failing capture leaves the shared flag as it found it.
                            try { decorView.draw(sc) } finally { capturing = prev }
                        } finally { isCapturingSource = false; sc.restoreToCount(count) }
                        bitmap
                    }
                }
            } else null

            if (bitmap != null) {
                rect.set(0f, 0f, width.toFloat(), height.toFloat())
                blurPath.reset()
                blurPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
                val count = canvas.save()
                // Clips to the same pill shape as the surface, so the blurred square bitmap does
                // not show past the rounded ends.
                canvas.clipPath(blurPath)
                val dst = bitmapBounds
                // RenderNode and RenderEffect need API 31 and a hardware canvas; otherwise the
                // downscaled bitmap is only stretched, unblurred, to the view bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canvas.isHardwareAccelerated) {
                    var node = backdropNode
                    if (node == null) { node = RenderNode(null); backdropNode = node }
                    node.setPosition(0, 0, width, height)
                    var effect = backdropEffect
                    // The effect is built once and reused until a preference, configuration or
                    // size change clears backdropEffect.
                    if (effect == null) {
                        val materialType = sharedPreferences.getString("navigation_material_effect", "gaussian") ?: "gaussian"
                        // The liquid glass effect also needs API 33; on API 31 to 32 the "liquid"
                        // setting falls back to the Gaussian blur.
                        effect = if (materialType == "liquid" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val glass = clearGlassEffect ?: ClearGlassBackdropEffect(context).also { clearGlassEffect = it }
                            rect.set(0f, 0f, width.toFloat(), height.toFloat())
                            glass.effect(rect, -1f)
                        } else {
                            // An 8 dp blur radius, e.g. 22 px at density 2.75.
                            val blurRadius = 8f * density
                            RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                        }
                        backdropEffect = effect
                    }
                    node.setRenderEffect(effect)
                    val recordingCanvas = node.beginRecording()
                    dst.set(0, 0, width, height)
                    // Stretches the downscaled capture back to full view size; the blur hides the
                    // lost resolution.
                    recordingCanvas.drawBitmap(bitmap, null, dst, paint)
                    node.endRecording()
                    canvas.drawRenderNode(node)
                } else {
                    dst.set(0, 0, width, height)
                    canvas.drawBitmap(bitmap, null, dst, paint)
                }
                canvas.restoreToCount(count)
            }
        }

        // Built lazily and cached; it depends on size (corner radius), night mode and both
        // preferences, which is why every listener clears it.
        val drawable = surfaceDrawable ?: run {
            val advanced = sharedPreferences.getBoolean("navigation_advanced_material", false)
            val nightMaterial = sharedPreferences.getString("navigation_material_effect", "gaussian") ?: "gaussian"
            val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            // The liquid style uses a faint fill (alpha 64 or 51 of 255) and no stroke so the
            // glass backdrop shows through; the other styles are mostly opaque (alpha 204 to 224).
            val (fill, stroke) = if (advanced && nightMaterial == "liquid") {
                if (night) Color.argb(64, 18, 18, 18) to Color.TRANSPARENT
                else Color.argb(51, 250, 250, 250) to Color.TRANSPARENT
            } else if (advanced) {
                if (night) Color.argb(209, 28, 28, 30) to Color.argb(26, 255, 255, 255)
                else Color.argb(209, 255, 255, 255) to Color.argb(15, 0, 0, 0)
            } else {
                if (night) Color.argb(204, 28, 28, 30) to Color.argb(20, 255, 255, 255)
                else Color.argb(224, 255, 255, 255) to Color.argb(12, 0, 0, 0)
            }
            // A half-dp hairline with at least one pixel, e.g. density 2.75 gives 1 and density 4
            // gives 2.
            val strokeWidth = (density * 0.5f).toInt().coerceAtLeast(1)
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
                setColor(fill)
                setStroke(strokeWidth, stroke)
                surfaceDrawable = this
            }
        }
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        // Children are drawn after the surface and before the rim, so the rim sits on top of the
        // content.
        super.dispatchDraw(canvas)
        // The rim uses the same API 33 and hardware-canvas gates as the glass effect.
        if (advanced &&
            sharedPreferences.getString("navigation_material_effect", "gaussian") == "liquid" &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            canvas.isHardwareAccelerated &&
            width > 0 &&
            height > 0
        ) {
            val highlight = clearGlassHighlight ?: ClearGlassHighlight(context).also {
                clearGlassHighlight = it
            }
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            highlight.drawDockRim(
                canvas,
                rect,
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES,
                -1f,
                true,
                false,
            )
        }
    }

    private var isCapturingSource = false
    private val bitmapBounds = Rect()

    override fun draw(canvas: Canvas) {
        // Skip drawing while a backdrop capture is in progress
        if (isCapturingSource || capturing) return
        if (liquid.enabled && !drawingJelly) {
            drawingJelly = true
            try {
                // The block draws the normal view content onto the canvas that liquid.draw
                // provides, so liquid controls how that content is composed.
                liquid.draw(canvas) { super.draw(it) }
            } finally {
                drawingJelly = false
            }
            return
        }
        super.draw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        liquid.attach()
        // Clears any view background so only the cached surface drawable paints the button body.
        background = null
        surfaceDrawable = null
        backdropEffect = null
        invalidate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        background = null
        surfaceDrawable = null
        backdropEffect = null
        invalidate()
    }

    override fun onDetachedFromWindow() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        liquid.detach()
        // Releases the capture bitmap and render objects; dispatchDraw recreates them lazily after
        // the view is attached again.
        sourceBitmap = null
        sourceCanvas = null
        backdropNode = null
        backdropEffect = null
        clearGlassEffect = null
        clearGlassHighlight = null
        super.onDetachedFromWindow()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "navigation_advanced_material" ||
            key == "navigation_material_effect" ||
            key == null
        ) {
            background = null
            surfaceDrawable = null
            backdropEffect = null
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            // Dropping the bitmap here is not strictly needed because dispatchDraw checks its
            // size, but the glass effect and the corner radius also depend on the size.
            sourceBitmap = null
            sourceCanvas = null
            background = null
            surfaceDrawable = null
            backdropEffect = null
            invalidate()
        }
    }

    /**
     * When liquid is enabled, its result alone decides whether the event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        if (liquid.enabled) liquid.onTouchEvent(event) else super.onTouchEvent(event)
}
