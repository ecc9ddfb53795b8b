/*
 * Shared top-level helpers for the app: pixel conversion, local-calendar day arithmetic, colour
 * blending, attribute resolution, small view animations, a width-pattern combinatorial value,
 * camera selection, usage JSON parsing, preference-backed card variants, poster preview caching
 * and YAML config writing. Theme tinting starts in applyToActivity or applyToDialog, which read
 * the saved theme colour from the "ui_theme_preferences" store and hand it to applyToViewGroup;
 * that function walks the view tree depth-first and tints each widget by type. editableTextMap
 * wires a preference click to the editable-map overlay in requestEditTextMap and writes the result
 * back into the bound property. The day helpers all build on calendar(), and startOfMonth relies
 * on startOfDay. The three mutable top-level vars are process-wide state shared by every caller.
 */
@file:JvmName("ExceptionsMergedKt")

package kotlin

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.hardware.Camera
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.TintTypedArray
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.tracing.TraceMerged

import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.design.adapter.EditableTextMapAdapter
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.design.preference.EditableListOverlayResult
import com.belnovo.diodos.design.preference.EditableTextMapImpl
import com.belnovo.diodos.design.preference.PreferenceScreen
import com.belnovo.diodos.design.preference.TextAdapter
import com.belnovo.diodos.design.preference.requestEditableListOverlay
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ActivityRankingData
import com.belnovo.diodos.model.ActivityRankingItem
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.service.usage.UsageRecord
import com.belnovo.diodos.service.util.IPNet
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.PosterPaletteUtil
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.VisualConfigWriter
import com.google.android.material.chip.Chip
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

import kotlin.reflect.KMutableProperty0

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException

@JvmField
var pendingSourceItemId: String? = null

@JvmField
var pendingTargetItemId: String? = null

@JvmField
var show: (() -> Unit)? = null

/**
 * Scales by the display density without rounding, so 8f at density 2.75 gives 22f; callers round
 * if they need whole pixels.
 */
fun dp(context: Context, value: Float): Float {
    return value * context.resources.displayMetrics.density
}

/**
 * Uses scaledDensity, which also includes the user's font-size setting, so the same input can grow
 * when that setting changes.
 */
fun sp(context: Context, value: Float): Float {
    return value * context.resources.displayMetrics.scaledDensity
}

/**
 * Shows the map editor and turns its outcome into a value for the property. Cancel returns the
 * untouched initial map, Apply returns the edited pairs and Reset returns null. The entries are
 * copied into a mutable list of pairs, so edits never change the caller's map.
 */
internal suspend fun requestEditTextMap(
    initial: Map<String, String>?,
    activity: BaseActivity,
    keyAdapter: TextAdapter<String>,
    valueAdapter: TextAdapter<String>,
    title: CharSequence
): Map<String, String>? {
    // A null initial map starts the editor with an empty list rather than failing.
    val editableValue = withContext(Dispatchers.Default) {
        initial?.map { it.key to it.value }?.toMutableList() ?: mutableListOf()
    }
    val adapter = EditableTextMapAdapter(activity, editableValue, keyAdapter, valueAdapter)
    // The trailing lambda is the add-entry action; it asks the adapter to prompt for a new pair
    // under the same title.
    val result = requestEditableListOverlay(activity, adapter, title) {
        adapter.requestNewEntry(activity, title)
    }
    return when (result) {
        EditableListOverlayResult.Cancel -> initial
        // toMap keeps the last pair for a repeated key, so duplicate keys entered in the editor
        // collapse to the later value.
        EditableListOverlayResult.Apply -> adapter.values.toMap()
        EditableListOverlayResult.Reset -> null
    }
}

/**
 * Builds the preference, sets its placeholder, runs the caller's configure block and then
 * registers a click handler. Each click launches a main-thread coroutine that reads the property's
 * current value, waits for the overlay and stores the result. The screen's context must be a
 * BaseActivity, or the cast in the click handler throws ClassCastException.
 */
fun PreferenceScreen.editableTextMap(
    value: KMutableProperty0<Map<String, String>?>,
    title: Int,
    configure: EditableTextMapImpl.() -> Unit = {}
) {
    val preference = EditableTextMapImpl(this, title)
    preference.placeholder = context.getText(R.string.dont_modify)
    // Runs after the placeholder is set, so a configure block can replace the placeholder text.
    configure(preference)
    launch(Dispatchers.Main) {
        preference.clicked {
            launch(Dispatchers.Main) {
                // The property is set on every outcome; on Cancel it receives the same value it
                // already held, and on Reset it becomes null.
                value.set(
                    requestEditTextMap(
                        value.get(),
                        context as BaseActivity,
                        TextAdapter.String,
                        TextAdapter.String,
                        context.getText(title)
                    )
                )
            }
        }
    }
}

/**
 * Uses the device's default time zone, so every day boundary computed from this follows local
 * time, not UTC.
 */
fun calendar(timeMillis: Long): Calendar {
    val instance = Calendar.getInstance(TimeZone.getDefault())
    instance.timeInMillis = timeMillis
    return instance
}

/**
 * Adds calendar days rather than multiples of 24 hours, so month and year rollovers are handled
 * and the wall-clock time stays fixed across daylight-saving shifts.
 */
fun addDays(timeMillis: Long, days: Int): Long {
    val calendar = calendar(timeMillis)
    calendar.add(Calendar.DAY_OF_MONTH, days)
    return calendar.timeInMillis
}

/**
 * Packs the local date into one integer of the form yyyymmdd. MONTH is zero-based, hence the +1:
 * month index 2 becomes 3, so day 5 in year Y gives Y*10000 + 300 + 5. Keys compare in the same
 * order as the days they stand for.
 */
fun dayKey(timeMillis: Long): Int {
    val calendar = calendar(timeMillis)
    val year = calendar.get(Calendar.YEAR) * 10000
    val month = (calendar.get(Calendar.MONTH) + 1) * 100 + year
    return calendar.get(Calendar.DAY_OF_MONTH) + month
}

/**
 * Clears the time fields to get local midnight of the same day as timeMillis.
 */
fun startOfDay(timeMillis: Long): Long {
    val calendar = calendar(timeMillis)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Starting from startOfDay means the result is local midnight on day 1, not the same time of day
 * on day 1.
 */
fun startOfMonth(timeMillis: Long): Long {
    val calendar = calendar(startOfDay(timeMillis))
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    return calendar.timeInMillis
}

/**
 * Attaches exception as suppressed to throwable. Adding a throwable to itself is skipped, since
 * Throwable.addSuppressed rejects that with IllegalArgumentException. Throwable.addSuppressed
 * exists on every API level the app runs on (19 and above).
 */
fun addSuppressed(throwable: Throwable, exception: Throwable) {
    if (throwable !== exception) {
        throwable.addSuppressed(exception)
    }
}

/**
 * Grows the rectangle by tolerance on every side and tests inclusively; with left 0, right 100 and
 * tolerance 8, x = -8 and x = 108 both count as inside.
 */
fun almostContains(rect: RectF, x: Float, y: Float, tolerance: Float): Boolean {
    return x >= rect.left - tolerance && x <= rect.right + tolerance &&
        y >= rect.top - tolerance && y <= rect.bottom + tolerance
}

/**
 * Scales the alpha of overlayColor by overlayAlpha and draws it over backgroundColor. An opaque
 * overlayColor with overlayAlpha = 0.5 gets alpha round(127.5) = 128 before being blended onto
 * the base colour backgroundColor.
 */
fun layer(backgroundColor: Int, overlayAlpha: Float, overlayColor: Int): Int {
    return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)), backgroundColor)
}

/**
 * Multiplies the colour's own alpha by alpha/255 using integer arithmetic, so alpha 200 with 128
 * gives 25600 / 255 = 100; the RGB channels are left as they are.
 */
fun compositeARGBWithAlpha(color: Int, alpha: Int): Int {
    return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255)
}

/**
 * The value 0 is reported as not light without computing luminance; any other colour counts as
 * light only when its relative luminance is above 0.5.
 */
fun isColorLight(color: Int): Boolean {
    return color != 0 && ColorUtils.calculateLuminance(color) > 0.5
}

/**
 * The bound is inclusive, so a font scale of exactly 1.3 returns true.
 */
fun isFontScaleAtLeast1_3(context: Context): Boolean {
    return context.resources.configuration.fontScale >= 1.3f
}

/**
 * Tests bit 38 of the packed style value; isItalics below tests bit 39.
 */
fun isBold(style: Long): Boolean {
    return (style and 0x4000000000L) != 0L
}

fun isItalics(style: Long): Boolean {
    return (style and 0x8000000000L) != 0L
}

/**
 * Accepts 0 through 524287, which is 2^19 − 1, so a valid id fits in 19 bits.
 */
fun checkColorId(id: Int) {
    if (id > 524287 || id < 0) {
        throw IllegalArgumentException("color id must be positive and bit count is less than 19")
    }
}

/**
 * The bounds check comes first, so (2, 5, 4) throws IndexOutOfBoundsException and (3, 1, 4) throws
 * IllegalArgumentException. Equal indexes pass and describe an empty range.
 */
internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * The same reference, including two nulls, gives 0 before any compareTo runs. Null sorts before
 * every non-null value. Otherwise a's compareTo is called with b, so values of unrelated types
 * throw ClassCastException at runtime.
 */
private fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    if (a === b) {
        return 0
    }
    if (a == null) {
        return -1
    }
    if (b == null) {
        return 1
    }
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Returns the last value a progression from start by step actually reaches without passing end.
 * For start 0, end 10, step 3: endMod 1, startMod 0, difference 1, so the result is 9. For start
 * 10, end 0, step −3: startMod 1, endMod 0, difference 1, so the result is 1 (10, 7, 4, 1). If the
 * range is empty or a single value, end is returned unchanged.
 */
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
    var last = end
    if (step > 0) {
        if (start < end) {
            // Kotlin's % keeps the sign of the dividend, so −1 % 3 is −1; adding step maps it to 2
            // so both remainders lie in 0 until step.
            val endMod = (end % step).let { if (it < 0) it + step else it }
            val startMod = (start % step).let { if (it < 0) it + step else it }
            val difference = ((endMod - startMod) % step).let { if (it < 0) it + step else it }
            last -= difference
        }
    } else {
        // In this branch step is already ≤ 0, so this test only catches a step of zero.
        if (step >= 0) {
            throw IllegalArgumentException("Step is zero.")
        }
        if (start > end) {
            val modulus = -step
            val startMod = (start % modulus).let { if (it < 0) it + modulus else it }
            val endMod = (end % modulus).let { if (it < 0) it + modulus else it }
            val difference = ((startMod - endMod) % modulus).let { if (it < 0) it + modulus else it }
            last += difference
        }
    }
    return last
}

/** Number of combinations of [r] items out of [n]. */
fun combins(n: Int, r: Int): Int {
    // Multiplies n down to the larger denominator plus one while dividing by 1, 2, … up to the
    // smaller one. After j steps the running value is a product of j consecutive integers divided
    // by j!, so each division is exact. For n = 5, r = 2: 5/1 = 5, then 5·4/2 = 10, and the loop
    // stops at 3, giving 10.
    var count = n
    var maxDenominator: Int
    var minDenominator: Int
    // Stopping at the larger of r and n − r keeps the number of multiplications, and so the size
    // of the intermediate values, as small as possible.
    if (n - r > r) {
        minDenominator = r
        maxDenominator = n - r
    } else {
        minDenominator = n - r
        maxDenominator = r
    }
    var value = 1
    var j = 1
    while (count > maxDenominator) {
        value *= count
        if (j <= minDenominator) {
            value /= j
            j++
        }
        count--
    }
    // Applies any divisors the first loop did not reach, so the result is divided by the full
    // factorial of the smaller denominator.
    while (j <= minDenominator) {
        value /= j
        j++
    }
    return value
}

/**
 * Ranks a pattern of element widths among all patterns with the same element count and total width
 * n. For each element except the last, it counts the completions that use each smaller width,
 * removes completions where an element would exceed maxWidth, and, with noNarrow, removes those
 * with no width-1 element. For [2, 1] with a large maxWidth: n = 3, and width 1 for the first
 * element leaves C(1, 0) = 1 completion, so the value is 1 and [1, 2] ranks 0.
 */
fun getRSSvalue(widths: IntArray, maxWidth: Int, noNarrow: Boolean): Int {
    var n = 0
    for (width in widths) {
        n += width
    }
    val elements = widths.size
    var value = 0
    var narrowMask = 0
    for (bar in 0 until elements - 1) {
        var elmWidth = 1
        // The current element's bit starts set and is cleared after its first width step. The mask
        // is therefore zero only while no element so far, counting the candidate width, has width
        // 1, and that is when the noNarrow subtraction applies.
        narrowMask = narrowMask or (1 shl bar)
        while (elmWidth < widths[bar]) {
            var subVal = combins(n - elmWidth - 1, elements - bar - 2)
            if (noNarrow && narrowMask == 0 &&
                n - elmWidth - (elements - bar - 1) >= elements - bar - 1
            ) {
                subVal -= combins(n - elmWidth - (elements - bar), elements - bar - 2)
            }
            // With two or more elements left, each remaining element could be the one over
            // maxWidth, hence the multiplication by their count; with one left, a single remainder
            // larger than maxWidth is the only bad case.
            if (elements - bar - 1 > 1) {
                var lessVal = 0
                var mxwElement = n - elmWidth - (elements - bar - 2)
                while (mxwElement > maxWidth) {
                    lessVal += combins(n - elmWidth - mxwElement - 1, elements - bar - 3)
                    mxwElement--
                }
                subVal -= lessVal * (elements - 1 - bar)
            } else if (n - elmWidth > maxWidth) {
                subVal--
            }
            value += subVal
            elmWidth++
            narrowMask = narrowMask and (1 shl bar).inv()
        }
        // After the loop elmWidth equals this element's width (for widths of at least 1), so n
        // becomes the modules left for the remaining elements.
        n -= elmWidth
    }
    return value
}

/**
 * Returns −1 when there are no cameras or when an explicit id is out of range. A negative
 * requestedId means "any", and the first back-facing camera is chosen. If none faces back, the
 * search runs past the end and the result falls back to camera 0.
 */
fun getCameraId(requestedId: Int): Int {
    val numberOfCameras = Camera.getNumberOfCameras()
    if (numberOfCameras == 0) {
        Log.w("com.google.zxing.client.android.camera.open.OpenCameraInterface", "No cameras!")
        return -1
    }
    val explicitRequest = requestedId >= 0
    var cameraId = requestedId
    if (!explicitRequest) {
        // Prefer the first back-facing camera
        cameraId = 0
        while (cameraId < numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break
            }
            cameraId++
        }
    }
    return when {
        cameraId < numberOfCameras -> cameraId
        explicitRequest -> -1
        else -> 0
    }
}

/**
 * Matches case-sensitive substrings and the first matching branch wins, so a name that fits
 * several lists gets the earliest category in this order; names that match nothing map to "all".
 */
fun getCategoryIdFromServiceName(name: String): String {
    return when {
        name.contains("Netflix") || name.contains("Disney+") || name.contains("YouTube") ||
            name.contains("BBC") || name.contains("Hulu") || name.contains("HBO") ||
            name.contains("Paramount") || name.contains("Peacock") -> "mainstream"
        (name.contains("Hulu") && !name.contains("Japan")) || name.contains("Sling") ||
            name.contains("Crackle") || name.contains("Pluto") -> "us"
        name.contains("myTVSuper") || name.contains("Now E") || name.contains("Viu.TV") ||
            name.contains("Bahamut") || name.contains("Bilibili\u6e2f\u6fb3\u53f0") ||
            name.contains("Bilibili\u53f0\u6e7e") -> "hkmctw"
        name.contains("Claude") || name.contains("ChatGPT") || name.contains("Meta AI") ||
            name.contains("Gemini") -> "ai"
        name.contains("Japan") || name.contains("AbemaTV") || name.contains("Lemino") ||
            name.contains("U-NEXT") || name.contains("WOWOW") || name.contains("AnimeFesta") -> "japan"
        name.contains("Princess Connect") || name.contains("Pretty Derby") || name.contains("Gundam") ||
            name.contains("Kancolle") || name.contains("Steam") -> "games"
        else -> "all"
    }
}

fun getColor(view: View, attr: Int): Int {
    return resolveOrThrow(view.context, attr, view.javaClass.canonicalName)
}

/**
 * Returns the resolved TypedValue's raw data field without checking its type; the default is used
 * only when resolve gives null.
 */
fun getColor(context: Context, attr: Int, defaultValue: Int): Int {
    val value = context.resolve(attr)
    if (value != null) {
        return value.data
    }
    return defaultValue
}

/**
 * When the attribute holds a resource id, the list is loaded through ContextCompat. The
 * TypedArray's own getColorStateList is used when there is no value, when the id is 0 (such as an
 * inline colour literal) or when that lookup returns null.
 */
fun getColorStateList(context: Context, attributes: TypedArray, index: Int): ColorStateList? {
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            val colorStateList = ContextCompat.getColorStateList(context, resourceId)
            if (colorStateList != null) {
                return colorStateList
            }
        }
    }
    return attributes.getColorStateList(index)
}

/**
 * Uses the same lookup order as the TypedArray overload, but reads the TintTypedArray's wrapped
 * TypedArray and falls back to the TintTypedArray's own getColorStateList.
 */
fun getColorStateList(context: Context, tintTypedArray: TintTypedArray, index: Int): ColorStateList? {
    val attributes = tintTypedArray.wrappedTypeArray
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            val colorStateList = ContextCompat.getColorStateList(context, resourceId)
            if (colorStateList != null) {
                return colorStateList
            }
        }
    }
    return tintTypedArray.getColorStateList(index)
}

/**
 * A TYPE_ATTRIBUTE value is a ?attr reference whose data is the attribute id, so it is resolved
 * against the context's theme rather than read directly. Plain dimensions go straight through the
 * TypedArray.
 */
fun getDimensionPixelSize(context: Context, attributes: TypedArray, index: Int, defaultValue: Int): Int {
    val value = TypedValue()
    if (attributes.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
        // The value points to a theme attribute, resolve it against the theme
        val styled = context.theme.obtainStyledAttributes(intArrayOf(value.data))
        val dimensionPixelSize = styled.getDimensionPixelSize(0, defaultValue)
        // The styled array must be recycled after it is read and not touched afterwards.
        styled.recycle()
        return dimensionPixelSize
    }
    return attributes.getDimensionPixelSize(index, defaultValue)
}

/**
 * Uses the same order as getColorStateList: a resource id is loaded through
 * AppCompatResources.getDrawable first, and the TypedArray's own getDrawable is the fallback.
 */
fun getDrawable(context: Context, attributes: TypedArray, index: Int): Drawable? {
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            val drawable = AppCompatResources.getDrawable(context, resourceId)
            if (drawable != null) {
                return drawable
            }
        }
    }
    return attributes.getDrawable(index)
}

/**
 * The view is reset to zero scale and alpha before the animators start, so it always grows in from
 * nothing even if it was already visible. The 0.6 overshoot tension lets it pass full size
 * slightly before settling.
 */
fun animateIn(view: ImageView) {
    view.scaleX = 0f
    view.scaleY = 0f
    view.alpha = 0f

    val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1.0f)
    val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1.0f)
    val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f)

    AnimatorSet().apply {
        playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
        duration = 200
        interpolator = OvershootInterpolator(0.6f)
        start()
    }
}

/**
 * Runs two 100 ms phases in sequence, shrinking to 80% and then springing back with a small
 * overshoot. The doOnEnd chaining means onEnd runs only after the scale-up phase ends, about 200
 * ms after the call.
 */
fun animateClick(view: ImageView, onEnd: () -> Unit) {
    val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.8f)
    val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.8f)

    val scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1.0f)
    val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1.0f)

    val scaleDown = AnimatorSet().apply {
        playTogether(scaleDownX, scaleDownY)
        duration = 100
    }

    val scaleUp = AnimatorSet().apply {
        playTogether(scaleUpX, scaleUpY)
        duration = 100
        interpolator = OvershootInterpolator(0.3f)
    }

    scaleDown.doOnEnd { scaleUp.start() }
    scaleUp.doOnEnd { onEnd() }

    scaleDown.start()
}

fun applyToActivity(activity: Activity) {
    try {
        // An activity without a ViewGroup content view is skipped quietly.
        val contentView = activity.findViewById<View>(android.R.id.content) as? ViewGroup
            ?: return

        try {
            ThemeManager.getCurrentIsDarkMode(activity)
        } catch (e: Exception) {
        }
        val prefs = activity.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
        val savedId = prefs.getString("theme_color_id", null)
        // A missing or unknown saved id falls back to BLUE. Only CUSTOM reads a stored custom
        // colour, which defaults to the CUSTOM entry's own light colour.
        val themeColor = (if (savedId != null) ThemeColorManager.ThemeColor.values().firstOrNull { it.id == savedId } else null)
            ?: ThemeColorManager.ThemeColor.BLUE
        val colorInt = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light",
                    themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
        applyToViewGroup(contentView, colorInt)
    } catch (e: Exception) {
        Log.w("ThemeColorApplier", "Failed to apply theme color to activity", e)
    }
}

/**
 * The blur step and the colour step have separate try blocks, so a failed blur still lets the
 * dialog be tinted. Colour selection follows the same rules as applyToActivity, and
 * DialogSkin.apply runs only after the view tree has been tinted.
 */
fun applyToDialog(dialog: Dialog) {
    // Apply theme blur behind to dialog
    try {
        TraceMerged.apply(dialog)
    } catch (e: Exception) {
        Log.w("ThemeColorApplier", "Failed to apply blur behind dialog", e)
    }
    
    try {
        // Find the content view and apply theme color
        val contentView = dialog.findViewById<View>(android.R.id.content) as? ViewGroup
            ?: (dialog.window?.decorView as? ViewGroup)
            ?: return
            
        val context = dialog.context
            
        try {
            ThemeManager.getCurrentIsDarkMode(context)
        } catch (e: Exception) {
        }
        val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val savedId = prefs.getString("theme_color_id", null)
        val themeColor = (if (savedId != null) ThemeColorManager.ThemeColor.values().firstOrNull { it.id == savedId } else null)
            ?: ThemeColorManager.ThemeColor.BLUE
        val colorInt = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light",
                    themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
        
        applyToViewGroup(contentView, colorInt)
        DialogSkin.apply(dialog, colorInt)

    } catch (e: Exception) {
        Log.w("ThemeColorApplier", "Failed to apply theme color to dialog", e)
    }
}

/**
 * Walks the tree depth-first and tints each child by type. The branch order matters because when
 * takes the first match: SwitchCompat, Switch, Chip and RadioButton are all CompoundButtons, Chip
 * is a CheckBox, CompoundButton is a Button and Button is a TextView, so subclasses must come
 * before their parents. Each branch has its own try block, so one failing widget does not stop the
 * walk.
 */
fun applyToViewGroup(group: ViewGroup, color: Int) {
    val childCount = group.childCount
    for (i in 0 until childCount) {
        val child = group.getChildAt(i)
        when (child) {
            is SwitchCompat -> {
                try {
                    // A ColorStateList uses the first state set that matches, so the checked entry
                    // must come before the empty catch-all entry.
                    val thumbStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val thumbColors = intArrayOf(
                        android.graphics.Color.WHITE,
                        android.graphics.Color.WHITE
                    )
                    val thumbStateList = android.content.res.ColorStateList(thumbStates, thumbColors)
                    
                    val trackStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val trackColors = intArrayOf(
                        color,
                        0xFFE5E5EA.toInt()
                    )
                    val trackStateList = android.content.res.ColorStateList(trackStates, trackColors)
                    
                    child.thumbTintList = thumbStateList
                    child.trackTintList = trackStateList
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to SwitchCompat", e)
                }
            }
            is Switch -> {
                try {
                    val thumbStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val thumbColors = intArrayOf(
                        android.graphics.Color.WHITE,
                        android.graphics.Color.WHITE
                    )
                    val thumbStateList = android.content.res.ColorStateList(thumbStates, thumbColors)
                    
                    val trackStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val trackColors = intArrayOf(
                        color,
                        0xFFE5E5EA.toInt()
                    )
                    val trackStateList = android.content.res.ColorStateList(trackStates, trackColors)
                    
                    child.thumbTintList = thumbStateList
                    child.trackTintList = trackStateList
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to Switch", e)
                }
            }
            is Chip -> {
                try {
                    if (child.isCheckable) {
                        val chipBgStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                        // Keeps the theme colour's RGB and sets its alpha to 0x1A (26 of 255,
                        // about 10%), so 0xFF3366CC becomes 0x1A3366CC as the checked background.
                        val chipBgColors = intArrayOf(
                            0x1A000000 or (color and 0x00FFFFFF),
                            android.graphics.Color.TRANSPARENT
                        )
                        val chipBgStateList = android.content.res.ColorStateList(chipBgStates, chipBgColors)
                        
                        val chipTextStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                        // The unchecked text colour is whatever the chip shows at the time of the
                        // call, so calling again keeps the colour captured earlier.
                        val chipTextColors = intArrayOf(
                            color,
                            child.currentTextColor
                        )
                        val chipTextStateList = android.content.res.ColorStateList(chipTextStates, chipTextColors)
                        
                        child.chipBackgroundColor = chipBgStateList
                        child.setTextColor(chipTextStateList)
                        child.chipStrokeColor = android.content.res.ColorStateList.valueOf(color)
                        child.checkedIconTint = android.content.res.ColorStateList.valueOf(
                            color
                        )
                    }
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to Chip", e)
                }
            }
            is RadioButton -> {
                try {
                    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    // Both states get the theme colour, so the radio tint does not change with the
                    // checked state.
                    val colors = intArrayOf(
                        color,
                        color
                    )
                    val stateList = android.content.res.ColorStateList(states, colors)
                    child.buttonTintList = stateList
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to RadioButton", e)
                }
            }
            is CheckBox -> {
                applyToCheckBox(child, color)
            }
            is CompoundButton -> {
                // Reached only by compound buttons that none of the branches above matched.
                applyToCheckBox(child, color)
            }
            is Button -> {
                try {
                    val background = child.background
                    // mutate is called before recolouring so that other views sharing the same
                    // drawable state are not recoloured too. Backgrounds of any other drawable
                    // type are left unchanged.
                    if (background is GradientDrawable) {
                        background.mutate()
                        background.setColor(color)
                    } else if (background is StateListDrawable) {
                        background.mutate()
                        background.setTint(color)
                    }
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to Button", e)
                }
            }
            is TextInputLayout -> {
                try {
                    child.boxStrokeColor = color
                    
                    // Fetch the original default hint color if not already customized
                    val defaultHintColor = child.defaultHintTextColor?.defaultColor
                        ?: child.hintTextColor?.defaultColor
                        ?: child.editText?.currentHintTextColor
                        ?: child.context.getColor(R.color.color_text_hint)
                        
                    val hintStates = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf())
                    val hintColors = intArrayOf(
                        color,
                        defaultHintColor
                    )
                    // The empty state set carries defaultHintColor, which becomes the new list's
                    // default colour, so on a later call the first fallback reads back the same
                    // unfocused colour.
                    child.defaultHintTextColor = android.content.res.ColorStateList(hintStates, hintColors)
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to TextInputLayout", e)
                }
            }
            is Slider -> {
                try {
                    child.isTickVisible = false
                    
                    val activeTrackColor = android.content.res.ColorStateList.valueOf(color)
                    
                    // If the resource lookup throws, a fixed opaque colour is used for the
                    // inactive track.
                    val inactiveTrackColor = try {
                        child.context.getColor(R.color.color_slider_track_inactive)
                    } catch (e: Exception) {
                        0xFFE5E5EA.toInt()
                    }
                    val inactiveTrackTintList = android.content.res.ColorStateList.valueOf(inactiveTrackColor)
                    
                    // Pure white thumb, no stroke
                    val thumbTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
                    
                    child.setTrackActiveTintList(activeTrackColor)
                    child.setTrackInactiveTintList(inactiveTrackTintList)
                    child.thumbTintList = thumbTintList
                    child.thumbStrokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
                    child.thumbStrokeWidth = 0f
                    // A transparent halo removes the touch ring around the thumb.
                    child.haloTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to Slider", e)
                }
            }
            is TextView -> {
                // Only text whose current colour exactly equals the link colour resource is
                // recoloured, so other text keeps its colour; if that resource cannot be read, the
                // TextView is left alone.
                try {
                    val context = child.getContext()
                    val themeColorInt = try {
                        context.getColor(R.color.color_link)
                    } catch (e: Exception) {
                        null
                    }

                    if (themeColorInt != null) {
                        val isDefaultLinkColor = child.getCurrentTextColor() == themeColorInt
                        if (isDefaultLinkColor) {
                            child.setTextColor(color)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("ThemeColorApplier", "Failed to apply theme color to TextView", e)
                }
            }
        }
        // Recursion runs for every ViewGroup child, including ones already tinted above, so views
        // nested inside them are tinted too.
        if (child is ViewGroup) {
            applyToViewGroup(child, color)
        }
    }
}

/**
 * Checked state takes the theme colour, while unchecked uses the button's current text colour, so
 * the empty box matches its label.
 */
fun applyToCheckBox(checkBox: CompoundButton, color: Int) {
    try {
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(
            color,
            checkBox.currentTextColor
        )
        val stateList = android.content.res.ColorStateList(states, colors)
        checkBox.buttonTintList = stateList
    } catch (e: Exception) {
        Log.w("ThemeColorApplier", "Failed to apply theme color to CheckBox", e)
    }
}

/**
 * Blocks the calling thread until the scope's Job has finished cancelling. A scope with no Job in
 * its context returns at once.
 */
fun CoroutineScope.cancelAndJoinBlocking() {
    val scope = this
    runBlocking {
        scope.coroutineContext[Job]?.cancelAndJoin()
    }
}

/**
 * Sorts by traffic in descending order and keeps at most 99 items; the sort is stable, so ties
 * keep their input order. maxTraffic is 0 for an empty list. The connection total sums every item,
 * not only the 99 kept.
 */
fun fromAccumulatedData(items: List<ActivityRankingItem>): ActivityRankingData {
    val top = items.sortedWith(compareByDescending<ActivityRankingItem> { it.totalTraffic }).take(99)
    val maxTraffic = top.maxOfOrNull { it.totalTraffic } ?: 0L
    var totalConnections = 0
    for (item in items) {
        totalConnections += item.connectionCount
    }
    return ActivityRankingData(top, totalConnections, maxTraffic)
}

/**
 * Stamps each change with a generation number saved in "dashboard_ip_refresh" and broadcasts it
 * inside the app's own package to receivers holding the permission.
 */
fun notifyProxySelectionChanged(context: Context, groupName: String, proxyName: String) {
    val appContext = context.applicationContext
    val prefs = appContext.applicationContext
        .getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
    val lastGeneration = prefs.getLong("generation", 0L)
    // elapsedRealtime restarts from zero at boot, so a new reading can be lower than the stored
    // one. For example, stored 5000000 and a reading of 12000 yield 5000001.
    var generation = SystemClock.elapsedRealtime()
    // Keep the generation strictly increasing
    if (generation <= lastGeneration) {
        generation = lastGeneration + 1
    }
    // apply updates the in-memory preferences at once and writes to disk later, so receivers
    // reading the preference see the new generation.
    prefs.edit().putLong("generation", generation).apply()
    appContext.sendBroadcast(
        Intent(Intents.ACTION_PROXY_SELECTION_CHANGED)
            .setPackage(appContext.packageName)
            .putExtra("proxy_group", groupName)
            .putExtra("proxy_name", proxyName)
            .putExtra("refresh_generation", generation),
        Permissions.RECEIVE_SELF_BROADCASTS
    )
}

/**
 * Empty, "null" and "[]" input return an empty list without parsing. Other malformed text, or an
 * element that is not an object, throws JSONException. Missing fields default to an empty string,
 * false or 0 through the opt getters.
 */
@Throws(JSONException::class)
fun parse(json: String): List<UsageRecord> {
    val trimmed = json.trim()
    if (trimmed.isEmpty() || trimmed == "null" || trimmed == "[]") {
        return emptyList()
    }
    val array = JSONArray(trimmed)
    return (0 until array.length()).map { index ->
        val jsonObject = array.getJSONObject(index)
        UsageRecord(
            jsonObject.optString("host"),
            jsonObject.optString("app"),
            jsonObject.optString("node"),
            jsonObject.optString("via"),
            jsonObject.optString("group"),
            jsonObject.optString("rule"),
            jsonObject.optBoolean("proxy"),
            jsonObject.optLong("up"),
            jsonObject.optLong("down"),
            jsonObject.optLong("conns")
        )
    }
}

/**
 * Splits only at the first "/", so "x/24" gives prefix 24. Input without a slash throws
 * IllegalArgumentException, a non-numeric prefix throws NumberFormatException, and the address
 * part is not checked here.
 */
fun parseCIDR(cidr: String): IPNet {
    val parts = cidr.split("/", limit = 2)
    if (parts.size != 2) {
        throw IllegalArgumentException("Invalid address")
    }
    val ip = parts[0]
    val prefix = parts[1].toInt()
    return IPNet(ip, prefix)
}

/**
 * Doubles the sample size while dividing by the next power of two would still leave the longest
 * side at or above maxSize. For 4000 and 1000, the steps 2 (2000) and 4 (1000) pass and 8 (500)
 * stops, giving 4; for 4500 the result is also 4, leaving 1125. Non-positive sizes give 1.
 */
fun sampleSizeFor(width: Int, height: Int, maxSize: Int): Int {
    val largest = maxOf(width, height)
    var sampleSize = 1
    if (largest > 0 && maxSize > 0) {
        while (true) {
            val next = sampleSize * 2
            if (largest / next < maxSize) {
                return sampleSize
            }
            sampleSize = next
        }
    }
    return sampleSize
}

/**
 * Caches a small JPEG preview and the palette colours for the poster theme image. Work is skipped
 * for an empty URI or one that no longer matches the stored image, so results for an older
 * selection are ignored. A null bitmap records the colours and deletes any old preview.
 */
fun saveSnapshot(
    context: Context,
    sourceUri: String,
    bitmap: Bitmap?,
    colors: PosterPaletteUtil.PosterColors
) {
    if (sourceUri.isEmpty()) {
        return
    }
    val appContext = context.applicationContext
    val store = UiStore(appContext)
    if (store.posterThemeImageUri != sourceUri) {
        return
    }
    store.posterThemePreviewSourceUri = sourceUri
    store.posterThemeCachedThemeColor = colors.theme
    store.posterThemeCachedAccentColor = colors.accent
    if (bitmap == null) {
        try {
            File(File(appContext.applicationContext.filesDir, "poster_theme"), "dashboard_preview.jpg").delete()
        } catch (e: Exception) {
        }
        return
    }
    val previewStore = UiStore(appContext)
    val dir = File(appContext.filesDir, "poster_theme")
    if (!dir.exists() && !dir.mkdirs()) {
        return
    }
    val file = File(dir, "dashboard_preview.jpg")
    // Downscale so the longest side is at most 420 px
    val preview = if (bitmap.width > 0 && bitmap.height > 0) {
        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest <= 420) {
            bitmap
        } else {
            val scale = 420.0f / largest
            val scaledWidth = (bitmap.width * scale).toInt()
            val scaledHeight = (bitmap.height * scale).toInt()
            Bitmap.createScaledBitmap(
                bitmap,
                if (scaledWidth < 1) 1 else scaledWidth,
                if (scaledHeight < 1) 1 else scaledHeight,
                true
            )
        }
    } else {
        null
    }
    if (preview == null) {
        try {
            file.delete()
        } catch (e: Exception) {
        }
        return
    }
    try {
        if (file.exists()) {
            file.delete()
        }
        // Writes the preview as JPEG at quality 82, replacing any earlier file.
        FileOutputStream(file).use { stream ->
            preview.compress(Bitmap.CompressFormat.JPEG, 82, stream)
        }
        // The store is read again after writing, and the preview source is recorded only if the
        // chosen image is still the same one.
        if (previewStore.posterThemeImageUri == sourceUri) {
            previewStore.posterThemePreviewSourceUri = sourceUri
        }
    } catch (e: Exception) {
        // A failed write deletes the partial file, so a half-written preview is never left behind.
        try {
            file.delete()
        } catch (e: Exception) {
        }
    } finally {
        // Recycles only the scaled copy, never the caller's bitmap, and runs on both success and
        // failure.
        if (preview !== bitmap && !preview.isRecycled) {
            preview.recycle()
        }
    }
}

/**
 * A key containing '#' reads its own "variant@key" entry, while other keys share "variant". Any
 * stored value other than 1 maps to 0, so the result is always 0 or 1.
 */
fun savedNetworkDetailVariant(context: Context, key: String): Int {
    return if (context.getSharedPreferences("network_detail_card_prefs", Context.MODE_PRIVATE)
            .getInt(if (key.contains('#')) "variant@$key" else "variant", 0) == 1
    ) 1 else 0
}

/**
 * Uses the same key rule as savedVariant but returns the stored integer as it is, not limited to 0
 * or 1.
 */
fun savedTraceVariant(context: Context, key: String): Int {
    return context.getSharedPreferences("route_trace_card_prefs", Context.MODE_PRIVATE)
        .getInt(if (key.contains('#')) "variant@$key" else "variant", 0)
}

/**
 * Checks the YAML before anything is written. Blank text, or a document whose top level is not a
 * mapping (a list or a scalar), throws InvalidConfigException, and parser errors are wrapped in
 * the same type. Only valid text reaches writeConfig, which runs on the IO dispatcher; the check
 * itself runs on the caller's dispatcher.
 */
suspend fun write(manager: ProfileManager, uuid: UUID, profile: Profile, yaml: String) {
    val error = if (yaml.isBlank()) {
        VisualConfigWriter.InvalidConfigException("Generated config is not a valid YAML mapping", null)
    } else {
        try {
            if (ConfigAst.newLoader().load<Any?>(yaml) !is Map<*, *>) {
                VisualConfigWriter.InvalidConfigException("Generated config is not a valid YAML mapping", null)
            } else {
                null
            }
        } catch (e: Exception) {
            VisualConfigWriter.InvalidConfigException(e)
        }
    }
    if (error != null) {
        throw error
    }
    return withContext(Dispatchers.IO) {
        manager.write(uuid, profile, yaml)
    }
}
