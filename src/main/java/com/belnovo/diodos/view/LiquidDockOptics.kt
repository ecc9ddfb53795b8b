/*
 * Holds the shaders, blur effects, paint and caches for drawing a refracting glass dock and
 * navigation bubble. Shaders and effects are built lazily on first use without synchronization, so
 * they must only be touched from one thread. shader() compiles raw resource source into a
 * RuntimeShader, and configure() must set a shader's uniforms for the target rect before it draws.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import com.belnovo.diodos.design.view.ClearGlassBackdropEffect
import com.belnovo.diodos.design.view.ClearGlassHighlight
import com.belnovo.diodos.meta.R
import kotlin.math.min

class LiquidDockOptics(val context: Context) {
    val density = context.resources.displayMetrics.density
    val dock by lazy(LazyThreadSafetyMode.NONE) { shader(R.raw.liquid_dock_refraction) }
    val clearChrome by lazy(LazyThreadSafetyMode.NONE) { ClearGlassBackdropEffect(context) }
    val bubble by lazy(LazyThreadSafetyMode.NONE) { shader(R.raw.liquid_navigation_refraction) }
    val chromeHighlight by lazy(LazyThreadSafetyMode.NONE) { ClearGlassHighlight(context) }
    val innerShadow by lazy(LazyThreadSafetyMode.NONE) { shader(R.raw.design_liquid_switch_inner_shadow) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val vibrantBlur: RenderEffect by lazy(LazyThreadSafetyMode.NONE) {
        // The radius is 8 dp converted to pixels, e.g. density 2.75 gives 22 px; the saturation
        // filter is the blur's input, so colour is boosted before blurring, and CLAMP extends edge
        // pixels.
        val radius = 8f * density
        RenderEffect.createBlurEffect(
            radius,
            radius,
            RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1.5f) })),
            android.graphics.Shader.TileMode.CLAMP
        )
    }

    val clearDockBlur: RenderEffect by lazy(LazyThreadSafetyMode.NONE) {
        // A lighter variant: 2.5 dp radius with a smaller saturation boost.
        val radius = 2.5f * density
        RenderEffect.createBlurEffect(
            radius,
            radius,
            RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1.35f) })),
            android.graphics.Shader.TileMode.CLAMP
        )
    }

    val dockCache = LiquidEffectCache()
    val bubbleCache = LiquidEffectCache()

    /**
     * Reads the whole raw resource as text and closes the stream before compiling it.
     */
    fun shader(resource: Int): RuntimeShader = RuntimeShader(
        context.resources.openRawResource(resource).bufferedReader().use { it.readText() }
    )

    /**
     * Configure a refraction RuntimeShader for the given bounds.
     * Uses a fully-rounded pill as the rounded-rect mask.
     */
    fun configure(
        shader: RuntimeShader,
        rect: RectF,
        refraction: Float,
        desaturation: Float
    ) {
        // Half the shorter side makes a full pill, e.g. a 200×56 rect gets 28 on every corner.
        val cornerRadius = min(rect.width(), rect.height()) / 2f
        shader.setFloatUniform("iResolution", rect.width(), rect.height())
        // The negated origin shifts canvas coordinates into rect-local space.
        shader.setFloatUniform("iRectOffset", -rect.left, -rect.top)
        shader.setFloatUniform("iRadius", cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        // The floor keeps zero or negative strengths from reaching the shader.
        shader.setFloatUniform("iRefractionStrength", refraction.coerceAtLeast(0.001f))
        shader.setFloatUniform("iDesaturation", -desaturation)
        shader.setFloatUniform("iHighlightGain", 1.0f)
    }

    fun drawHighlight(canvas: Canvas, rect: RectF, elevation: Float, vertical: Boolean) {
        // Only the rect, elevation and orientation vary; the other arguments are fixed.
        chromeHighlight.drawHighlight(canvas, rect, elevation, 0.5f, 0.5f, vertical, -1.0f)
    }
}
