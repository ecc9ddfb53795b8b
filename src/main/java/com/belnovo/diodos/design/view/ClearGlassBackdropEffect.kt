/*
 * Produces backdrop RenderEffects that saturate, blur and then displace the scene through a
 * runtime shader read from a raw resource, shaped by the given bounds and corner radius. Results
 * are kept in a small access-ordered map keyed by a copy of the bounds and the clamped radius. The
 * one shader instance gets new uniforms on each cache miss.
 */
package com.belnovo.diodos.design.view

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import com.belnovo.diodos.meta.R

class ClearGlassBackdropEffect(context: Context) {

    /**
     * Scales the blur radius, bezel and shift from dp values to pixels.
     */
    val density = context.resources.displayMetrics.density
    val shader =
        RuntimeShader(
            context.resources.openRawResource(R.raw.design_liquid_glass_lens)
                .bufferedReader().use { it.readText() }
        )
    val blur =
        RenderEffect.createBlurEffect(
            2.5f * density,
            2.5f * density,
            RenderEffect.createColorFilterEffect(
                ColorMatrixColorFilter(
                    ColorMatrix().apply { setSaturation(1.35f) }
                )
            ),
            Shader.TileMode.CLAMP
        )

    // Access-ordered cache keeping at most 12 effects
    val cache =
        object : LinkedHashMap<Key, RenderEffect>(12 + 1, 0.75f, true) {
            // Dropping the eldest entry after any insert past 12 evicts the least recently used
            // effect.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Key, RenderEffect>?
            ): Boolean =
                size > 12
        }

    fun effect(bounds: RectF, radius: Float): RenderEffect {
        // The radius is clamped to half the shorter side, so bounds of 200 by 100 with radius 80
        // give 50.
        val maxRadius =
            minOf(bounds.width(), bounds.height()).coerceAtLeast(0f) / 2

        // A negative radius means fully rounded
        val safeRadius =
            if (radius >= 0f) radius.coerceAtMost(maxRadius) else maxRadius

        // The bounds are copied because RectF is mutable, and a later change by the caller would
        // otherwise alter a stored key.
        val key =
            Key(
                bounds = RectF(bounds),
                radius = safeRadius
            )

        return cache.getOrPut(key) {
            shader.setFloatUniform(
                "size",
                bounds.width(),
                bounds.height()
            )

            shader.setFloatUniform(
                "offset",
                -bounds.left,
                -bounds.top
            )

            shader.setFloatUniform(
                "radii",
                safeRadius,
                safeRadius,
                safeRadius,
                safeRadius
            )

            shader.setFloatUniform(
                "bezel",
                12f * density
            )

            shader.setFloatUniform(
                "shiftPx",
                -18f * density
            )

            val displacementEffect =
                RenderEffect.createRuntimeShaderEffect(
                    shader,
                    "scene"
                )

            // Blur is the inner effect, so the saturated, blurred scene is what the shader
            // displaces.
            RenderEffect.createChainEffect(
                displacementEffect,
                blur
            )
        }
    }

    /**
     * RectF compares by coordinates, so equal bounds with an equal radius reuse one cache entry.
     */
    data class Key(
        val bounds: RectF,
        val radius: Float
    )
}
