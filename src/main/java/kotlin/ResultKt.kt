/*
 * Collects top-level helpers for list and array handling, coroutine continuation wrapping, poster
 * color and luminance analysis, Material text-field icon tinting, top-bar and bottom-sheet
 * styling, network address and DNS formatting, profile document path parsing and a compact speed
 * chart. The functions keep no shared state apart from the mutable capturing flag. Each one works
 * only on the context, views or values it is given. Poster colors flow from decodeSampledBitmap
 * into Palette scoring in extractThemeColor. deriveThemedBottomColor and
 * buildPosterOverlayDrawable then turn a seed color into backgrounds. The chart path formats its
 * labels through formatSpeed.
 */
@file:JvmName("ResultMergedKt")

package kotlin

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target
import androidx.tracing.TraceMerged
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.design.dialog.DialogSurfaceDrawable
import com.belnovo.diodos.design.preference.EditableListOverlayResult
import com.belnovo.diodos.design.preference.EditableTextListImpl
import com.belnovo.diodos.design.preference.PreferenceScreenImpl
import com.belnovo.diodos.design.preference.SelectableListImpl
import com.belnovo.diodos.design.preference.TextAdapter
import com.belnovo.diodos.design.preference.editableTextList2
import com.belnovo.diodos.design.preference.requestEditTextListResult
import com.belnovo.diodos.design.preference.requestEditableListOverlay
import com.belnovo.diodos.design.preference.selectableList2
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaServiceCategory
import com.belnovo.diodos.service.document.Path
import com.belnovo.diodos.util.PosterPaletteUtil.PosterColors
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.SpeedLinesView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout

import io.github.rosemoe.sora.lang.styling.Span
import io.github.rosemoe.sora.lang.styling.Styles
import io.github.rosemoe.sora.text.CharPosition
import io.github.rosemoe.sora.util.Chars
import io.github.rosemoe.sora.util.IntPair
import io.github.rosemoe.sora.widget.CodeEditor

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch


/**
 * Java code reads and writes this through getCapturing and setCapturing; it is neither volatile
 * nor synchronized.
 */
var capturing = false

/**
 * Shows an editable-list overlay over a copy of the list and maps its outcome: Cancel returns
 * the caller's original list unchanged, Apply returns the adapter's selectedServer, and Reset
 * returns null. A null input list starts the overlay empty.
 */
suspend fun requestEditTextList(
    list: List<String>?,
    activity: BaseActivity,
    textAdapter: TextAdapter<String>,
    title: CharSequence,
): List<String>? {
    // Copying into a new ArrayList means edits made in the adapter never reach the caller's list.
    // That matters because Cancel hands back the original reference.
    val adapter = STUNServerAdapter(activity, list?.let { ArrayList(it) } ?: ArrayList(), textAdapter)
    // The result request is built from the same adapter that backs the overlay, so both see the
    // same edited contents; the when covers every outcome, so no else branch is needed.
    return when (requestEditableListOverlay(activity, adapter, title, requestEditTextListResult(activity, title, adapter))) {
        EditableListOverlayResult.Cancel -> list
        EditableListOverlayResult.Apply -> adapter.selectedServer as List<String>
        EditableListOverlayResult.Reset -> null
    }
}

/**
 * Compares the slice [offset, offset + length) with other element by element using equals,
 * returning false at once on a size mismatch. Example: array [a, b, c, d], offset 1, length 2,
 * other [b, c] gives true. The caller must keep offset + length within the array.
 */
fun <T> Array<T>.subarrayContentEquals(offset: Int, length: Int, other: List<*>): Boolean {
    if (length != other.size) {
        return false
    }
    for (i in 0 until length) {
        if (this[offset + i] != other[i]) {
            return false
        }
    }
    return true
}

/**
 * Produces the same "[e1, e2]" text as a standard collection toString, but only for the slice.
 * Example: offset 0, length 2 over [1, 2, 3] gives "[1, 2]", and length 0 gives "[]". The capacity
 * guess of three chars per element plus brackets only presizes the builder.
 */
fun <T> Array<T>.subarrayContentToString(offset: Int, length: Int, thisCollection: AbstractMutableList<*>): String {
    val builder = StringBuilder(length * 3 + 2)
    builder.append("[")
    for (i in 0 until length) {
        if (i > 0) {
            builder.append(", ")
        }
        val element = this[offset + i]
        // 列表包含自身时避免无限递归
        if (element === thisCollection) {
            builder.append("(this Collection)")
        } else {
            builder.append(element)
        }
    }
    return builder.append("]").toString()
}

/**
 * Leaves the sheet untouched when PathMotion.resolveMode reports mode 1. Otherwise it replaces the
 * card fill with a DialogSurfaceDrawable in a dark- or light-theme color and clears the content
 * and scroll backgrounds so that surface shows through. The header gets a vertical fade from that
 * color at reduced alpha to fully transparent.
 */
fun apply(dialog: BottomSheetDialog, view: View) {
    val context = view.context
    val mode = PathMotionMerged.resolveMode(view.context)
    if (mode == 1) return

    val isDark = ThemeManager.getCurrentIsDarkMode(context)
    val bgColor = if (isDark) -652995562 else -420285705
    val corner = context.resources.getDimension(R.dimen.dialog_corner_radius)
    (view as? CardView)?.setCardBackgroundColor(0)
    view.background = DialogSurfaceDrawable(context, corner, mode, bgColor)
    view.findViewById<View>(R.id.sheet_content)?.background = null
    view.findViewById<View>(R.id.sheet_scroll)?.background = null
    // ushr reads the alpha byte as 0..255 even though the packed color Int is negative. Example:
    // an opaque color with alpha 255 gives 255 * 0.7 = 178.5, truncated to 178.
    val alpha = ((bgColor ushr 24) * 0.7f).toInt()
    // The new alpha is recombined with the original RGB. The gradient's end stop keeps that same
    // RGB with alpha 0, so the fade only changes opacity and does not drift toward black.
    val topColor = (alpha shl 24) or (bgColor and 0x00FFFFFF)
    view.findViewById<View>(R.id.header_container)?.background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(topColor, topColor and 0x00FFFFFF)
    )
    TraceMerged.apply(dialog.window, context)
}

/**
 * Tints the icon on a wrapped, mutated copy so the tint does not spread to other users of the same
 * drawable state. With a stateful tint list it resolves one color for the combined layout and
 * button states and applies it as a single-color list. With a null drawable nothing is tinted and
 * the final check does nothing.
 */
fun applyIconTint(layout: TextInputLayout, button: CheckableImageButton, tintList: ColorStateList?, tintMode: PorterDuff.Mode?) {
    var icon = button.drawable
    if (icon != null) {
        icon = DrawableCompat.wrap(icon).mutate()
        if (tintList != null && tintList.isStateful) {
            val state1 = layout.drawableState
            val state2 = button.drawableState
            // copyOf pads the layout state with zeros to the combined length, and arraycopy then
            // fills the tail with the button state. Example: layout [a, b] and button [c] give [a,
            // b, c].
            val merged = state1.copyOf(state1.size + state2.size)
            System.arraycopy(state2, 0, merged, state1.size, state2.size)
            // The color is fixed once for the current merged state, so later state changes are not
            // reflected until this or refreshIconDrawableState runs again.
            val color = tintList.getColorForState(merged, tintList.defaultColor)
            icon.setTintList(ColorStateList.valueOf(color))
        } else {
            icon.setTintList(tintList)
        }
        if (tintMode != null) {
            icon.setTintMode(tintMode)
        }
    }
    // Resets the image only when wrapping produced a different drawable object, which avoids a
    // redundant setImageDrawable.
    if (button.drawable !== icon) {
        button.setImageDrawable(icon)
    }
}

/**
 * Switches the top bar between two layouts. The main page gets main padding, a hidden secondary
 * view, a start-aligned title and the main title size. Other pages get secondary padding, a
 * visible secondary view, a centered title and the top-bar title size. Any horizontal title
 * margins are cleared, and a relayout is requested at the end.
 */
fun applyTopBarMode(layout: LinearLayout, view: TextView, secondaryView: View, isMain: Boolean) {
    val resources: Resources = layout.resources
    val padding = resources.getDimensionPixelSize(
        if (isMain) R.dimen.main_page_horizontal_padding else R.dimen.secondary_page_horizontal_padding
    )
    layout.setPadding(padding, layout.paddingTop, padding, layout.paddingBottom)
    secondaryView.visibility = if (isMain) View.GONE else View.VISIBLE
    view.gravity = (if (isMain) Gravity.START else Gravity.CENTER) or Gravity.CENTER_VERTICAL
    // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
    // it a second time.
    view.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(if (isMain) R.dimen.main_page_title_text_size else R.dimen.top_bar_title_text_size)
    )
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams
    // Writing layoutParams back is what applies the cleared margins; it is skipped when both
    // margins are already zero.
    if (params != null && (params.marginStart != 0 || params.marginEnd != 0)) {
        params.marginStart = 0
        params.marginEnd = 0
        view.layoutParams = params
    }
    layout.requestLayout()
}

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun <E> build(builder: kotlin.collections.builders.ListBuilder<E>): List<E> = builder.build()

/**
 * Builds a six-stop vertical gradient, and GradientDrawable spaces the stops evenly at 0, 0.2,
 * 0.4, 0.6, 0.8 and 1. The top fifth is transparent. From 0.2 the color rises to alpha 85, then
 * 204, reaching full opacity at 0.8, and the bottom fifth is solid.
 */
fun buildPosterOverlayDrawable(seedColor: Int): GradientDrawable {
    // ORing in the alpha byte forces full opacity whatever the seed's alpha; for example,
    // 0x00336699 becomes 0xFF336699.
    val base = seedColor or 0xFF000000.toInt()
    return GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            ColorUtils.setAlphaComponent(base, 85),
            ColorUtils.setAlphaComponent(base, 204),
            base,
            base,
        )
    ).apply { shape = GradientDrawable.RECTANGLE }
}

/**
 * Maps the top band of the composed surface back into bitmap coordinates, taking into account
 * center-crop scaling plus the user's zoom and pan. It samples about a 16 by 4 grid there and
 * returns the average Rec. 601 luma from 0 to 1. It returns null when any size or the band height
 * is not positive.
 */
fun computeTopAreaLuminance(
    bitmap: Bitmap,
    composeSurfaceWidth: Int,
    composeSurfaceHeight: Int,
    photoGlobalScale: Float,
    photoGlobalTranslationXFraction: Float,
    photoGlobalTranslationYFraction: Float,
    topAreaPx: Int,
): Float? {
    if (bitmap.width <= 0 || bitmap.height <= 0 || composeSurfaceWidth <= 0 || composeSurfaceHeight <= 0 || topAreaPx <= 0) return null
    // Taking the larger ratio makes the bitmap cover the surface in both axes, and the user zoom
    // is clamped to 1..4. Example: a 1080x1920 surface over a 1000x1000 bitmap gives max(1.08,
    // 1.92) = 1.92 at zoom 1.
    val baseScale = maxOf(
        composeSurfaceWidth / bitmap.width.toFloat(),
        composeSurfaceHeight / bitmap.height.toFloat(),
    ) * photoGlobalScale.coerceIn(1f, 4f)
    if (baseScale <= 0f) return null

    val scaledWidth = bitmap.width * baseScale
    val scaledHeight = bitmap.height * baseScale
    // The image is centered horizontally, so baseOffsetX is negative when the scaled image is
    // wider than the surface. Example: 1920 scaled width on 1080 gives -420, and maxOffsetX is
    // then 420.
    val baseOffsetX = (composeSurfaceWidth - scaledWidth) / 2f
    val maxOffsetX = ((scaledWidth - composeSurfaceWidth) / 2f).coerceAtLeast(0f)
    // Vertical pan can only move the image up: offsetY is clamped to [-maxOffsetY, 0], so by
    // default the image top sits at the surface top.
    val maxOffsetY = (scaledHeight - composeSurfaceHeight).coerceAtLeast(0f)
    val offsetX = (composeSurfaceWidth * photoGlobalTranslationXFraction).coerceIn(-maxOffsetX, maxOffsetX)
    val offsetY = (composeSurfaceHeight * photoGlobalTranslationYFraction).coerceIn(-maxOffsetY, 0f)

    // Inverts the screen-to-bitmap mapping bitmapX = (screenX - baseOffsetX - offsetX) /
    // baseScale. Example with no pan: screen x 0 gives 420 / 1.92 = 218.75, and the right edge
    // 1080 gives 1500 / 1.92 = 781.25.
    val srcLeft = ((0f - baseOffsetX - offsetX) / baseScale).coerceIn(0f, (bitmap.width - 1).toFloat())
    // The lower bound srcLeft + 1 keeps the sampled span at least one pixel wide, so the inner
    // loop always gets a start point below its end.
    val srcRightExclusive = ((composeSurfaceWidth - baseOffsetX - offsetX) / baseScale).coerceIn(srcLeft + 1f, bitmap.width.toFloat())
    val srcTopArea = ((0f - offsetY) / baseScale).coerceIn(0f, (bitmap.height - 1).toFloat())
    // Only the band down to topAreaPx on screen is sampled. Example: topAreaPx 200 with no
    // vertical pan covers 200 / 1.92 ≈ 104.2 bitmap rows.
    val srcVisibleBottomExclusive = ((topAreaPx - offsetY) / baseScale).coerceIn(srcTopArea + 1f, bitmap.height.toFloat())
    // The steps aim for 16 columns and 4 rows but never go below one pixel. Example: a 562.5-wide
    // span gives xStep ≈ 35.2, and 104.2 rows give yStep ≈ 26.0, about 64 samples in all.
    val xStep = ((srcRightExclusive - srcLeft) / 16f).coerceAtLeast(1f)
    val yStep = ((srcVisibleBottomExclusive - srcTopArea) / 4f).coerceAtLeast(1f)

    var sum = 0.0
    var count = 0
    var y = srcTopArea
    while (y < srcVisibleBottomExclusive) {
        var x = srcLeft
        while (x < srcRightExclusive) {
            val color = bitmap.getPixel(
                x.toInt().coerceIn(0, bitmap.width - 1),
                y.toInt().coerceIn(0, bitmap.height - 1),
            )
            // Channels are pulled out by hand and alpha is ignored; the 0.299, 0.587 and 0.114
            // weights are the Rec. 601 luma coefficients, normalized to 0..1.
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF
            sum += (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0
            count++
            x += xStep
        }
        y += yStep
    }
    return if (count > 0) (sum / count).toFloat() else null
}

/**
 * If the function is a compiled suspend lambda (a BaseContinuationImpl), its create builds a fresh
 * coroutine bound to receiver and completion. Otherwise it is wrapped in a continuation whose
 * first resume runs the function with the wrapper as its continuation. The result is not
 * intercepted, so callers dispatch it through intercepted() before resuming.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun createCoroutineUnintercepted(
    receiver: Continuation<*>,
    completion: Continuation<Any?>,
    function: Function2<Any?, Continuation<Any?>, Any?>,
): Continuation<*> = if (function is kotlin.coroutines.jvm.internal.BaseContinuationImpl) {
    function.create(receiver, completion)
} else {
    // 普通挂起函数需要包装成 continuation 再启动
    val context = completion.context
    // An EmptyCoroutineContext completion gets RestrictedContinuationImpl, which is meant for
    // restricted suspension; any other context gets ContinuationImpl carrying that context.
    if (context === EmptyCoroutineContext) {
        object : kotlin.coroutines.jvm.internal.RestrictedContinuationImpl(completion) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                // A failure passed to the first resume is rethrown here instead of starting the
                // function.
                result.getOrThrow()
                return function.invoke(receiver, this)
            }
        }
    } else {
        object : kotlin.coroutines.jvm.internal.ContinuationImpl(completion, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                result.getOrThrow()
                return function.invoke(receiver, this)
            }
        }
    }
}

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun <E> createListBuilder(): kotlin.collections.builders.ListBuilder<E> = kotlin.collections.builders.ListBuilder(10)

/**
 * Decodes in two passes. The first reads only the bounds. Then the sample size doubles until both
 * sides divided by it are at most maxDimension, and the second pass decodes as ARGB_8888. Example:
 * 4000x3000 with a limit of 512 ends at sample size 8 (500x375). The result is null when bounds
 * are unknown or a stream cannot be opened.
 */
fun decodeSampledBitmap(context: Context, uri: Uri, maxDimension: Int): Bitmap? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds no pixel memory is allocated; only outWidth and outHeight are
    // filled, and use closes the stream. An unreadable source leaves them non-positive, which
    // returns null below.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val sourceWidth = bounds.outWidth
    val sourceHeight = bounds.outHeight
    if (sourceWidth <= 0 || sourceHeight <= 0) return null

    var sampleSize = 1
    // Uses integer division. Example: 4000 / 4 = 1000 is still above 512, so the loop goes on to
    // 8.
    while (sourceWidth / sampleSize > maxDimension || sourceHeight / sampleSize > maxDimension) {
        sampleSize *= 2
    }
    return resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(
            input,
            null,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    }
}

/**
 * Keeps the seed's hue but forces saturation and lightness into a band for each mode. Dark mode
 * gets S 0.25–0.55 and L 0.12–0.18. Light mode gets S 0.18–0.40 and L 0.82–0.90. Example: pure red
 * (0, 1, 0.5) in dark mode becomes (0, 0.55, 0.18), and the result is always opaque.
 */
fun deriveThemedBottomColor(seedColor: Int, isDarkMode: Boolean): Int {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(seedColor, hsl)
    if (isDarkMode) {
        hsl[1] = hsl[1].coerceIn(0.25f, 0.55f)
        // Clamping to at most 0.18 and then at least 0.12 leaves lightness in 0.12..0.18; for
        // example, 0.05 becomes 0.12.
        hsl[2] = hsl[2].coerceIn(0.00f, 0.18f).coerceAtLeast(0.12f)
    } else {
        hsl[1] = hsl[1].coerceIn(0.18f, 0.40f)
        hsl[2] = hsl[2].coerceIn(0.82f, 0.90f).coerceAtLeast(0.82f)
    }
    return ColorUtils.HSLToColor(hsl) or 0xFF000000.toInt()
}

/**
 * Euclidean distance computed in double and narrowed to Float; for example, (0, 0) to (3, 4) gives
 * 5.
 */
fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    val dx = (x1 - x2).toDouble()
    val dy = (y1 - y2).toDouble()
    return sqrt(dy * dy + dx * dx).toFloat()
}

/**
 * Creates the list item synchronously with the "don't modify" placeholder and returns right away.
 * Binding it to the property through editableTextList2 happens later, in a coroutine launched on
 * the screen with the Main dispatcher.
 */
fun editableTextList(
    screen: PreferenceScreenImpl,
    value: KMutableProperty0<*>,
    title: Int,
    configure: EditableTextListImpl.() -> Unit = {},
) {
    val editableTextList = EditableTextListImpl(screen, title)
    editableTextList.placeholder = screen.context.getText(R.string.dont_modify)
    // configure runs after the placeholder is set, so a caller can override it.
    editableTextList.configure()
    screen.launch(Dispatchers.Main) {
        editableTextList2(editableTextList, screen, value)
    }
}

/**
 * Decodes the image so each side is at most 512 px and builds a palette of up to 24 colors. The
 * header color comes from extractThemeColor, forced opaque. The liquid base color prefers the
 * light-vibrant swatch, then vibrant, then the header color. A fixed color pair is returned when
 * decoding fails.
 */
fun extractColors(context: Context, uri: Uri): PosterColors {
    val bitmap = decodeSampledBitmap(context, uri, 512) ?: return PosterColors(
        Color.parseColor("#FF334566"),
        Color.parseColor("#FFFFFFFF"),
    )
    return try {
        val palette = Palette.from(bitmap)
            .maximumColorCount(24)
            .generate()
        val headerColor = extractThemeColor(palette)
        val liquidBaseColor = palette.getSwatchForTarget(Target.LIGHT_VIBRANT)?.rgb
            ?: palette.getSwatchForTarget(Target.VIBRANT)?.rgb
            ?: headerColor
        PosterColors(headerColor or 0xFF000000.toInt(), liquidBaseColor)
    } finally {
        // Recycling in finally frees the pixel memory once Palette is done, also when generation
        // throws.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}

fun extractThemeColor(palette: Palette): Int {
    // 候选 swatch，评分相同时靠前者优先
    val candidates = listOfNotNull(
        palette.getSwatchForTarget(Target.VIBRANT),
        palette.getSwatchForTarget(Target.MUTED),
        palette.getSwatchForTarget(Target.DARK_VIBRANT),
        palette.getSwatchForTarget(Target.LIGHT_VIBRANT),
        palette.getSwatchForTarget(Target.DARK_MUTED),
        palette.getSwatchForTarget(Target.LIGHT_MUTED),
        palette.dominantSwatch
    )

    // 启发式评分：饱和度越高、亮度越接近 0.5、面积越大，得分越高
    fun Palette.Swatch.vibrancy(): Float {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(rgb, hsl)
        val saturation = hsl[1]
        val lightness = hsl[2]
        // 中等亮度（0.5 附近）得分最高，过亮/过暗得分降低
        val lightnessFactor = 1f - abs(lightness - 0.5f) * 2f
        // 综合评分：饱和度、亮度因子，加上面积权重（population）
        val populationFactor = (population / 1000f).coerceAtMost(1f)
        // Example: saturation 0.8, lightness 0.4 and population 500 score 1.2 + (1 - 0.2) * 0.6 +
        // 0.5 * 0.3 = 1.83; the highest possible score is 2.4.
        return saturation * 1.5f + lightnessFactor * 0.6f + populationFactor * 0.3f
    }

    // 取综合评分最高者
    val best = candidates.maxByOrNull { it.vibrancy() }

    // best is null only when every target swatch and the dominant swatch were missing, which
    // leaves the candidate list empty.
    return if (best != null) {
        best.rgb
    } else {
        // 兜底：默认海报主色
        val fallback = Color.parseColor("#FF334566")
        Color.parseColor("#FFFFFFFF")
        fallback
    }
}

/**
 * Uses binary thresholds and a US locale, so the decimal separator is always a dot. Example: 1023
 * gives "1023 B/s", and 1536 gives "1.5 KB/s". GB has two decimals, and negative values fall into
 * the first branch.
 */
fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
    bytesPerSecond < 1024 * 1024 -> String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0)   // 1024 = 2^10 = 1 KiB
    bytesPerSecond < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0))   // 1 024² = 2²⁰ = 1 MiB
    else -> String.format(Locale.US, "%.2f GB/s", bytesPerSecond / (1024.0 * 1024.0 * 1024.0))   // 1 024³ = 2³⁰ = 1 GiB
}

/**
 * Builds a fresh list on every call. Each category pairs a label string resource and a key with
 * service names. A name can appear in several categories, and the "all" category lists the names
 * used by the others.
 */
fun getAllCategories() = listOf(
        MediaServiceCategory(R.string.category_all, "all", listOf(
            "Netflix", "Disney+", "YouTube Premium", "BBC iPlayer", "Hulu",
            "DAZN", "AbemaTV", "Lemino", "AnimeFesta", "Mora",
            "U-NEXT", "WOWOW", "Hulu Japan", "myTVSuper",
            "Bilibili港澳台", "Bilibili台湾", "Bilibili大陆限定",
            "Bahamut Anime", "Now E", "Viu.TV",
            "Princess Connect Re:Dive Japan", "Pretty Derby Japan",
            "SD Gundam G Generation Eternal", "Kancolle Japan", "Steam Currency",
            "Claude AI", "Meta AI", "ChatGPT", "Google Gemini",
            "HBO Max", "Paramount+", "Peacock TV", "Pluto TV", "Sling TV",
            "Crackle", "Showmax", "Starz", "MGM+", "Bing区域"
        )),
        MediaServiceCategory(R.string.category_mainstream, "mainstream", listOf(
            "Netflix", "Disney+", "YouTube Premium", "BBC iPlayer", "Hulu",
            "DAZN", "HBO Max", "Paramount+", "Peacock TV", "Pluto TV",
            "Sling TV", "Crackle", "Showmax", "Starz", "MGM+"
        )),
        MediaServiceCategory(R.string.category_us, "us", listOf(
            "Netflix", "Disney+", "YouTube Premium", "Hulu", "DAZN",
            "HBO Max", "Paramount+", "Peacock TV", "Pluto TV",
            "Sling TV", "Crackle", "Starz", "MGM+"
        )),
        MediaServiceCategory(R.string.category_japan, "japan", listOf(
            "AbemaTV", "Lemino", "AnimeFesta", "Mora",
            "U-NEXT", "WOWOW", "Hulu Japan",
            "Princess Connect Re:Dive Japan", "Pretty Derby Japan",
            "Kancolle Japan"
        )),
        MediaServiceCategory(R.string.category_hkmctw, "hkmctw", listOf(
            "myTVSuper",
            "Bilibili港澳台", "Bilibili台湾", "Bilibili大陆限定",
            "Bahamut Anime", "Now E", "Viu.TV"
        )),
        MediaServiceCategory(R.string.category_games, "games", listOf(
            "Princess Connect Re:Dive Japan", "Pretty Derby Japan",
            "SD Gundam G Generation Eternal", "Kancolle Japan",
            "Steam Currency"
        )),
        MediaServiceCategory(R.string.category_ai, "ai", listOf(
            "Claude AI", "Meta AI", "ChatGPT", "Google Gemini"
        ))
    )

/**
 * Only builds the path under filesDir; the directory is not created here, and the same holds for
 * the imported, pending and processing helpers below.
 */
fun ContextWrapper.getClashDir(): File = File(this.filesDir, "clash")

/**
 * API 28 and above ask Application directly. Older versions read /proc/self/cmdline, whose
 * arguments are NUL-terminated, so trimming NULs removes the terminator. Any read error falls back
 * to the package name.
 */
fun Context.getCurrentProcessName(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        try {
            File("/proc/self/cmdline").readText(Charsets.UTF_8).trim('\u0000')
        } catch (_: Exception) {
            packageName // 兜底
        }
    }
}

/**
 * walkTopDown also yields the starting file, so the result is the newest timestamp of the
 * directory itself or any descendant.
 */
fun File.getDirectoryLastModified(): Long? = walkTopDown().map { it.lastModified() }.maxOrNull()

fun Context.getImportedDir(): File = File(this.filesDir, "imported")

fun Context.getPendingDir(): File = File(this.filesDir, "pending")

fun Context.getProcessingDir(): File = File(this.filesDir, "processing")

/**
 * Returns the span that covers the column on the given line, shifted by offset (for example, -1
 * for the previous span or +1 for the next). Example: spans starting at columns 0, 4 and 10 with
 * column 6 stop at index 2, so last is 1, and offset +1 gives index 2. An index out of range
 * returns null, and errors are logged and return null.
 */
fun Styles?.getSpanForPositionImpl(position: CharPosition, offset: Int): Span? {
    val line = position.line
    val column = position.column
    if (this == null) {
        return null
    }
    val cacheStrategy = spans.read()
    try {
        cacheStrategy.moveToLine(line)
        var last = cacheStrategy.spanCount - 1
        if (last == -1) {
            return null
        }
        // 找到 column 所在的 span
        for (i in 0 until cacheStrategy.spanCount) {
            // The first span starting after the column marks the end. If none does, last stays at
            // the final span; a column before the first span's start gives -1 before the offset is
            // added.
            if (cacheStrategy.getSpanAt(i).column > column) {
                last = i - 1
                break
            }
        }
        last += offset
        if (last in 0 until cacheStrategy.spanCount) {
            return cacheStrategy.getSpanAt(last)
        }
    } catch (e: Exception) {
        Log.e("StylesUtils", "failed to get spans from $cacheStrategy at $position", e)
    } finally {
        try {
            cacheStrategy.moveToLine(-1)
        } catch (e: Exception) {
            Log.e("StylesUtils", "failed to close $cacheStrategy", e)
        }
    }
    return null
}

/**
 * A ContinuationImpl is wrapped by its context's interceptor; any other continuation is returned
 * unchanged.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun Continuation<Any?>.intercepted(): Continuation<Any?> = (this as? kotlin.coroutines.jvm.internal.ContinuationImpl)?.intercepted() ?: this

/**
 * Returns true for variation selectors, skin-tone modifiers, joiners, the whole 0x1F000..0x1F9FF
 * block, lone surrogate chars and seven ASCII punctuation marks. The charCount check limits the
 * surrogate test to BMP values, so toChar never truncates a supplementary code point.
 */
fun isCombiningCharacter(codePoint: Int): Boolean =
    codePoint == 0xFE0E || codePoint == 0xFE0F ||              // 变体选择符 VS15 / VS16
            codePoint in 0x1F3FB..0x1F3FF ||                     // 肤色修饰符（Fitzpatrick）
            codePoint == 0x200D ||                               // 零宽度连字 ZWJ
            codePoint == 0x200C ||                               // 零宽度非连字 ZWNJ
            codePoint in 0x1F000..0x1F9FF ||                     // 表情符号及符号增补区
            Character.charCount(codePoint) == 1 && Character.isSurrogate(codePoint.toChar()) || // 单独的代理项
            codePoint == 46 || codePoint == 47 || codePoint == 33 || codePoint == 61 || codePoint == 60 || codePoint == 62 || codePoint == 45   // .  /  !  =  <  >  -

/**
 * Collections.singletonList is immutable, so add, remove or set throw
 * UnsupportedOperationException.
 */
private fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/**
 * Lists IPv4 addresses of interfaces that are up and not loopback, leaving out link-local ones.
 * Duplicates are removed, keeping first-seen order. Any exception during enumeration yields an
 * empty list.
 */
fun localAddresses(): List<String> = runCatching {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .filter { !it.isLinkLocalAddress }
        .mapNotNull { it.hostAddress }
        .distinct()
}.getOrElse { emptyList() }

/**
 * On API 31 and above, when the user has set a font weight adjustment (neither the undefined
 * MAX_VALUE nor 0), it adds the adjustment to the typeface weight, clamps to 1..1000 and keeps
 * italic. Example: weight 400 with +300 gives 700. null means no adjustment applies.
 */
fun maybeCopyWithFontWeightAdjustment(configuration: Configuration, typeface: Typeface): Typeface? {
    if (Build.VERSION.SDK_INT >= 31 && configuration.fontWeightAdjustment != Int.MAX_VALUE && configuration.fontWeightAdjustment != 0) {
        val newWeight = typeface.weight + configuration.fontWeightAdjustment
        val clampedWeight = if (newWeight < 1) {
            1
        } else if (newWeight > 1000) {
            1000
        } else {
            newWeight
        }
        return Typeface.create(typeface, clampedWeight, typeface.isItalic)
    }
    return null
}

/**
 * Builds an ongoing, silent-after-first-alert notification without a timestamp on the
 * clash_status_channel channel and passes it to Trace.startForegroundCompat under the
 * nf_clash_status id; on Android 8 and above the channel has to exist for it to show.
 */
fun Service.notifyLoadingNotification() {
    val builder = NotificationCompat.Builder(this, "clash_status_channel")
    builder.setOngoing(true)
    builder.setOnlyAlertOnce(true)
    builder.setShowWhen(false)
    builder.setSmallIcon(R.drawable.ic_logo_service)
    builder.setContentTitle(getText(R.string.loading))
    builder.setColor(ContextCompat.getColor(this, R.color.color_clash))
    TraceMerged.startForegroundCompat(this, R.id.nf_clash_status, builder.build())
}

fun Context.photoFile(s: String): File {
    // Every character outside ASCII letters, digits, underscore and hyphen becomes an underscore,
    // so the key cannot add separators or dots. Example: "a/b.c" maps to
    // dashboard_photos/a_b_c.jpg, and "a/b" and "a.b" share one file.
    val safe = Pattern.compile("[^A-Za-z0-9_-]").matcher(s).replaceAll("_")
    return File(File(filesDir, "dashboard_photos"), "$safe.jpg")
}

/**
 * Adds a no-op ValueAnimator at the front of the caller's list whose duration equals the longest
 * startDelay plus duration, so the set contains a child spanning the whole run. Example: (delay
 * 100, 300 ms) and (0, 250 ms) give 400 ms. The call below resolves to the AnimatorSet member, not
 * to this extension.
 */
fun AnimatorSet.playTogether(items: ArrayList<Animator>) {
    var maxTotalDuration: Long = 0
    val itemCount = items.size
    for (i in 0 until itemCount) {
        val anim = items[i]
        maxTotalDuration = Math.max(maxTotalDuration, anim.startDelay + anim.duration)
    }
    val animOfMaxTotalDuration = ValueAnimator.ofInt(0, 0)
    animOfMaxTotalDuration.duration = maxTotalDuration
    items.add(0, animOfMaxTotalDuration)
    this.playTogether(items)
}

/**
 * Only acts when a drawable exists and the tint list is stateful: it resolves the color for the
 * merged layout and button states and installs a freshly wrapped, mutated single-color copy. Other
 * tint lists are left as they are.
 */
fun refreshIconDrawableState(layout: TextInputLayout, button: CheckableImageButton, tintList: ColorStateList?) {
    val icon = button.drawable
    if (button.drawable != null && tintList != null) {
        if (tintList.isStateful) {
            val state1 = layout.drawableState
            val state2 = button.drawableState
            val merged = state1.copyOf(state1.size + state2.size)
            System.arraycopy(state2, 0, merged, state1.size, state2.size)
            val color = tintList.getColorForState(merged, tintList.defaultColor)
            var newIcon = DrawableCompat.wrap(icon)
            newIcon = newIcon.mutate()
            newIcon.setTintList(ColorStateList.valueOf(color))
            button.setImageDrawable(newIcon)
        }
    }
}

/**
 * Nulls the slots in [fromIndex, toIndex) so the array no longer holds those references; nothing
 * happens when fromIndex >= toIndex.
 */
fun <E> Array<E?>.resetRange(fromIndex: Int, toIndex: Int) {
    for (i in fromIndex until toIndex) {
        this[i] = null
    }
}

/**
 * Splits on "/" and drops blank, "." and ".." segments (".." is discarded, not applied). The first
 * segment must be a UUID (fromString throws otherwise), and the second selects the scope. The rest
 * becomes the relative path. Example: "/<uuid>/providers/a/b" gives Path(uuid, Providers, [a, b]),
 * and "" gives all nulls.
 */
fun resolve(s: String): Path {
    val filtered = s.split("/").filter { it.isNotBlank() && it != "." && it != ".." }
    if (filtered.isEmpty()) {
        return Path(null, null, null)
    } else if (filtered.size == 1) {
        return Path(UUID.fromString(filtered[0]), null, null)
    } else {
        val profile = UUID.fromString(filtered[0])
        val scope = if (filtered[1] == "config.yaml") {
            Path.Scope.Configuration
        } else if (filtered[1] == "providers") {
            Path.Scope.Providers
        } else {
            throw IllegalArgumentException("unknown scope " + filtered[1])
        }
        return if (filtered.size == 2) {
            Path(profile, scope, null)
        } else {
            Path(profile, scope, filtered.drop(2))
        }
    }
}

/**
 * Formats each DNS server as host:53. IPv6 becomes a bracketed, uncompressed form of eight hex
 * groups without leading zeros, plus %scope when the scope id is positive. It returns an empty
 * list without link properties and throws for other address types.
 */
fun ConnectivityManager.resolveDns(network: Network): List<String> {
    val linkProperties: LinkProperties = getLinkProperties(network) ?: return emptyList()
    return linkProperties.dnsServers.map {
        when (it) {
            is Inet6Address -> {
                val ip = it.address
                val hex = buildString(39) {
                    for (i in 0 until 8) {
                        val idx = i * 2
                        // Joins two bytes big-endian; the masks undo sign extension, since a 0xFF
                        // byte is -1 as an Int. Example: bytes 0x12 and 0x34 give "1234", and 0x00
                        // with 0x0a gives "a".
                        append(Integer.toHexString(((ip[idx].toInt() shl 8) and 0xFF00) or (ip[idx + 1].toInt() and 0xFF)))
                        if (i < 7) append(':')
                    }
                    // 链路本地地址需要保留 ScopeID
                    if (it.scopeId > 0) append('%').append(it.scopeId)
                }
                "[$hex]:53"
            }
            is Inet4Address -> "${it.hostAddress}:53"
            else -> throw IllegalArgumentException("Unsupported Inet type ${it.javaClass}")
        }
    }
}

/**
 * Uses the Context.resolve extension defined below and returns the resolved attribute's data. When
 * the theme lacks the attribute, it throws with a message naming the component and the attribute's
 * resource name.
 */
fun resolveOrThrow(context: Context, @AttrRes color: Int, fallbackName: String): Int {
    val value = context.resolve(color)
    if (value != null) {
        return value.data
    }
    throw IllegalArgumentException(
        String.format(
            "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
            fallbackName, context.resources.getResourceName(color)
        )
    )
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("resolveThemedColorOf") fun resolveThemedColor(activity: AppCompatActivity, @AttrRes colorResId: Int): Int = activity.resolveThemedColor(colorResId)

/**
 * The boolean from resolveAttribute is not checked, so an unresolved attribute returns the fresh
 * TypedValue's default data of 0.
 */
fun AppCompatActivity.resolveThemedColor(@AttrRes colorResId: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(colorResId, typedValue, true)
    return typedValue.data
}

/**
 * Adds the editor's scroll offsets to the touch point, using the event's primary coordinates when
 * pointerId is -1. It classifies x against the gutter layout into codes 0–5 and y into 0 or 1,
 * then packs both with Chars.pack.
 */
fun resolveTouchRegion(editor: CodeEditor, event: MotionEvent, pointerId: Int): Long {
    val finX = (if (pointerId == -1) event.x else event.getX(pointerId)) + editor.offsetX
    val finY = (if (pointerId == -1) event.y else event.getY(pointerId)) + editor.offsetY
    val lineLeft = editor.measureLineNumber()
    editor.renderer.hasSideHintIcons()
    val textLeft = editor.measureTextRegionOffset()

    val region: Int
    // The branches are tested in order, so the first matching range wins; x below 0 or outside
    // every range gives 0.
    if (finX < 0.0f) {
        region = 0
    } else if (0.0f <= finX && finX <= lineLeft + 0) {
        region = 1
    } else if (lineLeft <= finX && finX <= 0 + lineLeft) {
        region = 2
    } else if (0 + lineLeft <= finX && finX <= 0 + lineLeft + editor.dividerMarginLeft) {
        region = 3
    } else if (0 + lineLeft + editor.dividerMarginLeft + editor.dividerWidth <= finX && finX <= 0 + lineLeft + editor.dividerMarginLeft + editor.dividerMarginRight + editor.dividerWidth) {
        region = 3
    } else if (0 + lineLeft + editor.dividerMarginLeft <= finX && finX <= 0 + lineLeft + editor.dividerMarginLeft + editor.dividerWidth) {
        region = 4
    } else if (textLeft <= finX && finX <= editor.scrollMaxX + editor.width) {
        region = 5
    } else if (editor.isWordwrap && 0.0f <= finX && finX <= editor.width) {
        region = 5
    } else {
        region = 0
    }

    val subRegion: Int
    // y counts as inside (0) from the top down to the maximum scroll plus half the view height,
    // which uses integer division; anything else gives 1.
    if (finY >= 0.0f && finY <= editor.scrollMaxY + editor.height / 2) {
        subRegion = 0
    } else {
        subRegion = 1
    }

    return IntPair.pack(region, subRegion)
}

/**
 * Rounds half away from zero, relying on toInt truncating toward zero. Example: 2.5 gives 3, -2.5
 * gives -3, and 2.4 gives 2.
 */
fun Float.round() = (this + if (this < 0) -0.5f else 0.5f).toInt()

fun savedPhotoVariant(context: Context, cardKey: String): Int {
    // Keys containing '#' get their own "variant@key" entry, while all other keys share one
    // "variant" entry; the default variant is 1 here and 0 for the traffic chart below.
    val prefKey = if ('#' in cardKey) "variant@$cardKey" else "variant"
    return context.getSharedPreferences("photo_card_prefs", Context.MODE_PRIVATE).getInt(prefKey, 1)
}

fun savedTrafficVariant(context: Context, cardKey: String): Int {
    val prefKey = if ('#' in cardKey) "variant@$cardKey" else "variant"
    return context.getSharedPreferences("traffic_chart_card_prefs", Context.MODE_PRIVATE).getInt(prefKey, 0)
}

/**
 * Configures the selectable list synchronously and returns it at once; binding the values and the
 * property through selectableList2 happens later, in a coroutine launched on the Main dispatcher.
 */
fun <T> selectableList(
    screen: PreferenceScreenImpl,
    value: KMutableProperty0<*>,
    values: Array<T>,
    valuesText: Array<Int>,
    title: Int,
    configure: SelectableListImpl<T>.() -> Unit = {},
): SelectableListImpl<T> {
    val selectableList = SelectableListImpl<T>(screen, title, valuesText)
    selectableList.configure()
    screen.launch(Dispatchers.Main) {
        selectableList2(selectableList, values, value, screen, title, valuesText)
    }
    return selectableList
}

/**
 * The button is focusable when it has either kind of listener, clickable and pressable only with
 * click listeners, and long-clickable only when a long-click listener is passed. Accessibility
 * importance is set to yes (1) when clickable and to no (2) otherwise.
 */
fun setIconClickable(button: CheckableImageButton, onLongClickListener: View.OnLongClickListener?) {
    val hasOnClickListeners = button.hasOnClickListeners()
    val hasOnLongClickListeners = onLongClickListener != null
    val clickable = hasOnClickListeners || hasOnLongClickListeners
    button.isFocusable = clickable
    button.isClickable = hasOnClickListeners
    button.setPressable(hasOnClickListeners)
    button.isLongClickable = hasOnLongClickListeners
    ViewCompat.setImportantForAccessibility(button, if (!clickable) 2 else 1)
}

/**
 * Int addition wraps silently on overflow, and an empty array gives 0.
 */
private fun IntArray.sum(): Int {
    var sum = 0
    for (element in this) {
        sum += element
    }
    return sum
}

/**
 * A failed Result stores a Result.Failure as its value, so this rethrows its exception; any other
 * value passes through.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun throwOnFailure(value: Any?) {
    if (value is Result.Failure) {
        throw value.exception
    }
}

/**
 * Returns false and changes nothing when the chart is missing or the compact content is not
 * visible. It smooths the last capacity + 12 samples (first is upload, second is download) and
 * updates timing, data and scale only when a series changed. The value labels are refreshed on
 * every visible call.
 */
fun View.updateCompact(
    connections: List<kotlin.Pair<Number, Number>>,
    smoothTransition: Boolean,
): Boolean {
    val chart = findViewById<SpeedLinesView>(R.id.speed_lines) ?: return false
    val compact = findViewById<View>(R.id.compact_content)
    if (compact?.visibility != View.VISIBLE) return false

    val recent = connections.takeLast(chart.capacity + 12)
    val up = chart.smoothCausal(FloatArray(recent.size) { recent[it].first.toLong().toFloat() })
    val down = chart.smoothCausal(FloatArray(recent.size) { recent[it].second.toLong().toFloat() })
    if (!down.contentEquals(chart.download) || !up.contentEquals(chart.upload)) {
        val now = SystemClock.uptimeMillis()
        val prev = chart.lastArrival
        if (smoothTransition && prev > 0L) {
            val gap = (now - prev).toFloat()
            // Gaps of 300 to 3000 ms move the interval 30% toward the new gap. Example: interval
            // 1000 and gap 2000 give 700 + 600 = 1300.
            if (gap in 300f..3000f) chart.interval = chart.interval * 0.7f + gap * 0.3f
            chart.lastArrival = now
        } else {
            // Without a smooth transition or a previous arrival, lastArrival is backdated by one
            // interval.
            chart.lastArrival = now - chart.interval.toLong()
        }
        chart.download = down
        chart.upload = up
        val peak = max(down.maxOrNull() ?: 0f, up.maxOrNull() ?: 0f)
        // The target is 1.25 times the peak but never below 16 KiB. The largest power of ten whose
        // tenfold stays within the target sets the magnitude, and the smallest of 1, 2, 5 or 10
        // times it that reaches the target is chosen. Example: a 16384 target gives magnitude
        // 10000 and scale 20000.
        val target = max(peak * 1.25f, 16f * 1024f)
        var magnitude = 1f
        while (magnitude * 10f <= target) magnitude *= 10f
        val scale = listOf(1f, 2f, 5f, 10f).fold(magnitude * 10f) { best, step ->
            val candidate = magnitude * step
            if (candidate >= target && candidate < best) candidate else best
        }
        chart.targetScale = scale
        // In smooth mode only targetScale moves; otherwise the scale jumps straight to the new
        // value.
        if (!smoothTransition) chart.scale = scale
        chart.invalidate()
    }

    val last = connections.lastOrNull()
    findViewById<TextView>(R.id.compact_download_value)?.text = formatSpeed(last?.second?.toLong() ?: 0L)
    findViewById<TextView>(R.id.compact_upload_value)?.text = formatSpeed(last?.first?.toLong() ?: 0L)
    return true
}

/**
 * Wraps completion in a continuation whose invokeSuspend just returns the result or rethrows its
 * failure, then calls the function directly with it. The function's immediate return value is
 * passed back, which may be the suspension marker.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun wrapWithContinuationImpl(
    function: Function2<Any?, Continuation<Any?>, Any?>,
    receiver: Any?,
    completion: Continuation<Any?>,
): Any? {
    val context = completion.context
    val continuation = if (context === EmptyCoroutineContext) {
        object : kotlin.coroutines.jvm.internal.RestrictedContinuationImpl(completion) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    } else {
        object : kotlin.coroutines.jvm.internal.ContinuationImpl(completion, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    }
    return function.invoke(receiver, continuation)
}

/**
 * The subtraction happens in Int before widening, so differences beyond the Int range wrap.
 */
fun distance(x1: Int, y1: Int, x2: Int, y2: Int): Float {
    val dx = (x1 - x2).toDouble()
    val dy = (y1 - y2).toDouble()
    return sqrt(dy * dy + dx * dx).toFloat()
}

/**
 * Returns a child only when its canonical path equals this directory or lies under it.
 * Canonicalization resolves ".." and symlinks, so "a/../b" is kept while "../x" returns null.
 * Blank or absolute inputs, and an IOException while canonicalizing, also return null.
 */
private fun File.resolve(relative: String): File? {
    if (relative.isBlank()) return null
    if (relative.startsWith("/") || File(relative).isAbsolute) return null
    return try {
        val candidate = File(this, relative)
        val root = this.canonicalPath
        val resolved = candidate.canonicalPath
        if (resolved == root || resolved.startsWith(root + File.separator)) candidate else null
    } catch (_: IOException) {
        null
    }
}

/**
 * Resolves the theme attribute and follows references to their final value; returns null when the
 * theme does not define the attribute.
 */
fun Context.resolve(attrRes: Int): TypedValue? {
    val typedValue = TypedValue()
    if (this.theme.resolveAttribute(attrRes, typedValue, true)) {
        return typedValue
    }
    return null
}
