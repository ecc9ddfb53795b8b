/*
 * Draws a glass-like bubble over a navigation bar on Android 13 and later, using
 * hardware-accelerated RenderNodes. Each frame it captures the blurred backdrop behind the bar
 * into a page node. It then builds a capsule-shaped panel over the bar with a runtime-shader and
 * blur effect, and draws the bar's items on top, tinting the selected one with the accent color.
 * That composite is passed through a lens shader, clipped to the bubble shape. Fields set from
 * outside drive each pass, while the lazily created Renderer keeps nodes, paints and effect caches
 * between frames until the view is detached.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager

class LiquidNavigationBubbleView(activity: AppCompatActivity) : View(activity) {
    /**
     * Capture target handed to the bar's blur host; while it is null no new page is captured, and
     * only an earlier successful page can be drawn.
     */
    @JvmField var backdropAnchor: ViewGroup? = null
    /**
     * onDraw returns at once without a bar; its bounds and translationX place the panel capsule.
     */
    @JvmField var bar: BlurredFrameLayout? = null

    @JvmField var renderer: Renderer? = null

    /**
     * Bubble bounds in this view's coordinates; its center is the pivot for both stretch scales.
     */
    @JvmField val bubble = RectF()
    /**
     * Offset applied before items are drawn, so each item's left and top, which are relative to
     * its parent, land in this view's coordinates.
     */
    @JvmField var navX = 0f
    @JvmField var navY = 0f
    /**
     * The canvas is scaled by stretch around the bubble center while the lens content is recorded
     * at the inverse scale. The shape stretches but the content ends up unscaled: with stretchX
     * 1.2, for example, the bubble is 20% wider and its content is at scale 1.
     */
    @JvmField var stretchX = 1f
    @JvmField var stretchY = 1f
    /**
     * Drives shader strengths, shadow alpha, item scale and the fade of restFillColor, and is part
     * of both effect cache keys.
     */
    @JvmField var progress = 0f
    @JvmField var active = false
    /**
     * -1 matches no index, so no item gets the accent tint.
     */
    @JvmField var selectedIndex = -1
    /**
     * Drawn over the bubble with its alpha multiplied by 1 - progress, so it is fully shown at 0
     * and gone at 1.
     */
    @JvmField var restFillColor = 0
    @JvmField var items: List<View> = emptyList()

    init {
        // The view only paints; it takes no accessibility focus, clicks or input focus.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    public override fun onDetachedFromWindow() {
        // Clears the bar's consumer slot only while this view still holds it, so another consumer
        // is left in place. release is guarded by API level because Renderer requires API 33.
        if (bar?.backdropConsumer === this) bar?.backdropConsumer = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) renderer?.release()
        renderer = null
        backdropAnchor = null
        super.onDetachedFromWindow()
    }

    public override fun onDraw(canvas: Canvas) {
        val host = bar ?: return
        // Nothing is drawn while inactive, while the blur host reports it is capturing blur
        // content, on a software canvas, or below API 33.
        if (!active || host.blurHost?.isCapturingBlurContent == true || !canvas.isHardwareAccelerated || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val renderer = renderer ?: Renderer(context).also { renderer = it }
        val width = width
        val height = height
        if (width <= 0 || height <= 0) return

        val isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
        try {
            ThemeManager.getCurrentIsDarkMode(context)
        } catch (e: Exception) {
            // Result unused; any failure is ignored.
        }
        val preferences = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        // A saved id is looked up among the ThemeColor entries. CUSTOM reads the stored custom
        // color, falling back to the theme's light color, and a missing or unknown id falls back
        // to BLUE.
        val accentColor = preferences.getString("theme_color_id", null)
            ?.let { savedId -> ThemeColorManager.ThemeColor.entries.find { it.id == savedId } }
            ?.let { theme ->
                if (theme == ThemeColorManager.ThemeColor.CUSTOM) {
                    preferences.getInt("theme_color_custom_light", theme.lightColor)
                } else {
                    theme.lightColor
                }
            } ?: ThemeColorManager.ThemeColor.BLUE.lightColor
        if (renderer.accentColor != accentColor) {
            renderer.accentColor = accentColor
            // The filter is rebuilt only when the color changes. SRC_IN replaces the color of
            // every pixel drawn through accentPaint with the accent while keeping its alpha.
            renderer.accentPaint.colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        }
        // After a resize the old page no longer fits, so it stops counting as valid until a
        // capture at the new size succeeds.
        if (renderer.rawPage.width != width || renderer.rawPage.height != height) renderer.hasPage = false
        renderer.pendingPage.setPosition(0, 0, width, height)
        renderer.panel.setPosition(0, 0, width, height)
        renderer.combined.setPosition(0, 0, width, height)
        renderer.lens.setPosition(0, 0, width, height)

        renderer.captureBounds.set(0, 0, width, height)
        // Double buffering: recording goes into pendingPage. On success it is swapped with
        // rawPage, and on failure its list is discarded, so rawPage always holds the last
        // successful capture.
        val pageCanvas = renderer.pendingPage.beginRecording()
        val captured = try {
            val captureTarget = backdropAnchor
            val blurHost = bar?.blurHost
            captureTarget != null && blurHost?.drawBlurRect(captureTarget, pageCanvas, renderer.captureBounds, true) == true
        } finally {
            // In finally so recording is closed even if drawBlurRect throws.
            renderer.pendingPage.endRecording()
        }
        if (captured) {
            val completedPage = renderer.rawPage
            renderer.rawPage = renderer.pendingPage
            renderer.pendingPage = completedPage
            renderer.hasPage = true
        } else {
            renderer.pendingPage.discardDisplayList()
        }
        if (!renderer.hasPage) return

        val sample = SyntaxColors.sample(progress)
        // Capsule height comes from the sampled dp height times density; it is centered vertically
        // on the bar and spans its width, shifted by translationX.
        val pillHeight = sample.panelHeightDp * renderer.density
        val pillCenterY = host.top + host.height / 2f
        renderer.panelRect.set(
            host.left + host.translationX,
            pillCenterY - pillHeight / 2f,
            host.right + host.translationX,
            pillCenterY + pillHeight / 2f,
        )

        renderer.panel.beginRecording().apply {
            drawRenderNode(renderer.rawPage)
        }
        renderer.panel.endRecording()
        val optics = renderer.optics
        val dockCache = optics.dockCache
        // The cached effect is reused only when panelRect and progress equal the values it was
        // built for. The cache's density field stores that progress, and its RectF is updated in
        // place.
        val cachedEffect =
            dockCache.context as RenderEffect?
        val cachedBounds = dockCache.container as RectF
        val effect = cachedEffect?.takeIf {
            cachedBounds == renderer.panelRect && dockCache.density == progress
        } ?: run {
            val dockSample = SyntaxColors.sample(progress)
            val shader = optics.dock
            optics.configure(
                shader,
                renderer.panelRect,
                dockSample.lensHeightDp * optics.density,
                dockSample.lensAmountDp * optics.density,
            )
            // Resting and Pressed reuse prebuilt blurs from optics; other samples build a blur
            // whose input is a saturation color filter.
            val blur = when (dockSample) {
                SyntaxColors.Resting -> optics.clearDockBlur
                SyntaxColors.Pressed -> optics.vibrantBlur
                else -> {
                    val blurRadius = dockSample.blurDp * optics.density
                    val colors = ColorMatrix().apply { setSaturation(dockSample.saturation) }
                    RenderEffect.createBlurEffect(
                        blurRadius,
                        blurRadius,
                        RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(colors)),
                        Shader.TileMode.CLAMP,
                    )
                }
            }
            // In a chain the inner effect runs first, so the runtime shader samples the blurred,
            // saturation-adjusted content as "content".
            RenderEffect.createChainEffect(
                RenderEffect.createRuntimeShaderEffect(shader, "content"),
                blur,
            ).also {
                cachedBounds.set(renderer.panelRect)
                dockCache.density = progress
                dockCache.context = it
            }
        }
        renderer.panel.setRenderEffect(effect)

        // The full page is drawn first, then the panel is drawn inside a capsule whose corner
        // radius is half its height, followed by the surface tint, highlight and items.
        renderer.combined.beginRecording().apply {
            drawRenderNode(renderer.rawPage)
            val save = save()
            renderer.path.reset()
            renderer.path.addRoundRect(
                renderer.panelRect,
                renderer.panelRect.height() / 2f,
                renderer.panelRect.height() / 2f,
                Path.Direction.CW,
            )
            clipPath(renderer.path)
            drawRenderNode(renderer.panel)
            // The sampled alpha goes into the top byte over a fixed RGB value, picked by dark
            // mode.
            renderer.paint.color = if (isDarkMode) {
                (sample.darkSurfaceAlpha shl 24) or 0x121212
            } else {
                (sample.lightSurfaceAlpha shl 24) or 0xFAFAFA
            }
            drawRect(renderer.panelRect, renderer.paint)
            optics.drawHighlight(this, renderer.panelRect, progress, isDarkMode)
            translate(navX, navY)
            // Items grow with progress: 1.0 at progress 0 and 1.2 at progress 1.
            val itemScale = 0.2f * progress + 1f
            items.forEachIndexed { index, item ->
                val itemSave = save()
                translate(item.left.toFloat(), item.top.toFloat())
                // Each item is moved to its position and scaled about its own center.
                scale(itemScale, itemScale, item.width / 2f, item.height / 2f)
                if (index == selectedIndex) {
                    // Tint the selected item with the accent color
                    val layerCount = saveLayer(0f, 0f, item.width.toFloat(), item.height.toFloat(), renderer.accentPaint)
                    item.draw(this)
                    restoreToCount(layerCount)
                } else {
                    item.draw(this)
                }
                restoreToCount(itemSave)
            }
            restoreToCount(save)
        }
        renderer.combined.endRecording()

        renderer.lens.beginRecording().apply {
            // The inverse stretch here is cancelled by the canvas stretch below.
            scale(1f / stretchX, 1f / stretchY, bubble.centerX(), bubble.centerY())
            drawRenderNode(renderer.combined)
        }
        renderer.lens.endRecording()
        // Uses the same cache pattern as the dock effect, keyed by the bubble rect and progress.
        val zoomCache = optics.bubbleCache
        val zoomBounds = zoomCache.container as RectF
        val zoomEffect = (zoomCache.context as RenderEffect?)
            ?.takeIf { zoomBounds == bubble && zoomCache.density == progress }
            ?: run {
                val shader = optics.bubble
                // Lens strengths of 10dp and 14dp are scaled by progress, so both are zero at
                // progress 0.
                optics.configure(
                    shader,
                    bubble,
                    10f * optics.density * progress,
                    14f * optics.density * progress,
                )
                shader.setFloatUniform("progress", progress)
                RenderEffect.createRuntimeShaderEffect(shader, "content").also {
                    zoomBounds.set(bubble)
                    zoomCache.density = progress
                    zoomCache.context = it
                }
            }
        renderer.lens.setRenderEffect(zoomEffect)

        val recordingSave = canvas.save()
        canvas.scale(stretchX, stretchY, bubble.centerX(), bubble.centerY())
        val radius = minOf(bubble.height(), bubble.width()) / 2f
        renderer.path.reset()
        renderer.path.addRoundRect(bubble, radius, radius, Path.Direction.CW)
        renderer.paint.color = Color.WHITE
        // Shadow alpha is 25.5 times progress, giving 25 at progress 1, with a 24dp blur and a 4dp
        // downward offset.
        renderer.paint.setShadowLayer(
            24f * renderer.density,
            0f,
            4f * renderer.density,
            Color.argb((25.5f * progress).toInt(), 0, 0, 0),
        )
        // Draw only the drop shadow outside the bubble
        val shadowSave = canvas.save()
        // With the shape clipped out, only the shadow outside the bubble shows and the white fill
        // is hidden.
        canvas.clipOutPath(renderer.path)
        canvas.drawRoundRect(bubble, radius, radius, renderer.paint)
        canvas.restoreToCount(shadowSave)
        renderer.paint.clearShadowLayer()

        // From here on everything is clipped to the bubble shape.
        canvas.clipPath(renderer.path)
        canvas.drawRenderNode(renderer.lens)
        // The inner shadow is drawn in bubble-local coordinates; its radius is 8dp times progress.
        val edgeShader = optics.innerShadow
        edgeShader.setFloatUniform("size", bubble.width(), bubble.height())
        edgeShader.setFloatUniform("radius", optics.density * 8f * progress)
        edgeShader.setFloatUniform("progress", progress)
        val edgeSave = canvas.save()
        canvas.translate(bubble.left, bubble.top)
        optics.paint.shader = edgeShader
        canvas.drawRect(0f, 0f, bubble.width(), bubble.height(), optics.paint)
        optics.paint.shader = null
        canvas.restoreToCount(edgeSave)

        val currentBackgroundAlpha = Color.alpha(restFillColor).toFloat()
        // Example: an alpha of 200 at progress 0.5 becomes 100, and the RGB is kept.
        renderer.paint.color =
            (restFillColor and 0x00FFFFFF) or (((1f - progress.coerceIn(0f, 1f)) * currentBackgroundAlpha).toInt() shl 24)
        canvas.drawRect(bubble, renderer.paint)
        // Darkening alpha is 7.65 times progress, giving 7 at progress 1.
        renderer.paint.color = Color.argb((7.65f * progress).toInt(), 0, 0, 0)
        canvas.drawRect(bubble, renderer.paint)

        optics.drawHighlight(canvas, bubble, progress, isDarkMode)
        // Undoes the stretch scale and the clip.
        canvas.restoreToCount(recordingSave)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    class Renderer(context: Context) {
        @JvmField val density = context.resources.displayMetrics.density
        @JvmField var hasPage = false
        @JvmField var accentColor = Color.TRANSPARENT
        @JvmField val optics = LiquidDockOptics(context)
        @JvmField var rawPage = RenderNode("rawPage")
        @JvmField var pendingPage = RenderNode("pendingPage")
        @JvmField val panel = RenderNode("panel")
        @JvmField val combined = RenderNode("combined")
        @JvmField val lens = RenderNode("lens")
        @JvmField val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        @JvmField val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        @JvmField val path = Path()
        @JvmField val captureBounds = Rect()
        @JvmField val panelRect = RectF()

        fun release() {
            // Frees the display lists and clears effects; with hasPage false, the next frame needs
            // a fresh capture before anything is drawn.
            arrayOf(lens, combined, panel, rawPage, pendingPage).forEach(RenderNode::discardDisplayList)
            hasPage = false
            lens.setRenderEffect(null)
            panel.setRenderEffect(null)
        }
    }
}
