/*
 * Poster-theme palette helpers: colour extraction from the poster image (by URI or from an
 * already decoded bitmap) and the cached snapshot of image and colours. The URI path and the
 * snapshot are kotlin.extractColors and kotlin.saveSnapshot; the bitmap path runs the same palette
 * choice on the caller's bitmap without recycling it.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target

object PosterPaletteUtil {

    /**
     * Generated colors for one poster: an immutable pair of color ints with value equality;
     * instances holding the same theme and accent compare equal and hash alike.
     */
    data class PosterColors(@JvmField val theme: Int, @JvmField val accent: Int)

    @JvmStatic
    fun extractColors(context: Context, uri: Uri): PosterColors = kotlin.extractColors(context, uri)

    /**
     * The theme colour is the best-scoring swatch, the accent the light vibrant one (else vibrant,
     * else the theme colour). The dark or light mode is applied later by the callers when they
     * derive their themed colours, so isDark does not change the choice.
     */
    @JvmStatic
    fun extractColors(bitmap: Bitmap, isDark: Boolean): PosterColors {
        if (bitmap.isRecycled) {
            return PosterColors(Color.parseColor("#FF334566"), Color.parseColor("#FFFFFFFF"))
        }
        val palette = Palette.from(bitmap)
            .maximumColorCount(24)
            .generate()
        val headerColor = kotlin.extractThemeColor(palette)
        val liquidBaseColor = palette.getSwatchForTarget(Target.LIGHT_VIBRANT)?.rgb
            ?: palette.getSwatchForTarget(Target.VIBRANT)?.rgb
            ?: headerColor
        return PosterColors(headerColor or 0xFF000000.toInt(), liquidBaseColor)
    }

    @JvmStatic
    fun saveSnapshot(context: Context, sourceUri: String, bitmap: Bitmap?, colors: PosterColors) {
        kotlin.saveSnapshot(context, sourceUri, bitmap, colors)
    }
}
