/*
 * Writes a solid red 64×64 PNG to the cache directory and extracts poster colours from it by Uri
 * and by Bitmap, expecting the same result either way. A recycled bitmap falls back to a fixed
 * pair. deriveThemedBottomColor is checked to set the HSL lightness of the theme colour for dark
 * and light use.
 */
package com.belnovo.diodos.util

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.belnovo.diodos.AppTestRunner
import java.io.File
import kotlin.deriveThemedBottomColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Poster theme colours (job 14): taken from the chosen image, a fixed pair for a recycled one. */
@RunWith(AppTestRunner::class)
class PosterPaletteUtilTest {
    @Test
    fun posterColoursComeFromTheImageAndFallBackForARecycledOne() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "poster.png")
        // The fill is rgb(200, 30, 30), so the extracted theme should stay strongly red: red above
        // 180, green below 50, fully opaque.
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val colors = PosterPaletteUtil.extractColors(context, Uri.fromFile(file))
        assertTrue(Color.red(colors.theme) > 180 && Color.green(colors.theme) < 50 && Color.alpha(colors.theme) == 255)
        // Extracting from the in-memory bitmap with true gives the same PosterColors as decoding
        // the file through its Uri.
        assertEquals(colors, PosterPaletteUtil.extractColors(bitmap, true))
        bitmap.recycle()
        // Once recycled, the bitmap's pixels are not read. The fixed theme 0xFF334566 with white
        // as the second colour comes back.
        assertEquals(PosterPaletteUtil.PosterColors(0xFF334566.toInt(), Color.WHITE), PosterPaletteUtil.extractColors(bitmap, false))

        val hsl = FloatArray(3)
        androidx.core.graphics.ColorUtils.colorToHSL(deriveThemedBottomColor(colors.theme, true), hsl)
        // Passing true yields a colour with HSL lightness near 0.18 (dark); false yields about
        // 0.82 (light), each within 0.01.
        assertEquals(0.18f, hsl[2], 0.01f)
        androidx.core.graphics.ColorUtils.colorToHSL(deriveThemedBottomColor(colors.theme, false), hsl)
        assertEquals(0.82f, hsl[2], 0.01f)
    }
}
