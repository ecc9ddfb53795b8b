/*
 * Collects top-level helpers for a proxy client app: spring motion, grouping settings rows into
 * cards, locale and UI-scale context wrapping, window snapshots with a box blur, stream copying,
 * bidi runs for an editor, line-based editing of top-level YAML keys, theme easing, QR grid
 * sampling, in-app broadcasts, and Binder calls that suspend with retry wrappers.
 * shouldRecreateForScaleChange shares the two volatile last-applied scale fields with no other
 * function, while applyUiScaleCompatible, getScaleFactor and it all read the same
 * "ui_scale_settings" preferences. The YAML helpers chain findTopLevel, topLevelBlockEnd and
 * replaceTopLevel, and renderEntry and renderScalar build the replacement lines. suspendTransact
 * is the caller side of suspendTransaction: the callback binder travels in the request, and the
 * cancel binder comes back in the reply.
 */
@file:JvmName("ByteStreamsMergedKt")

package kotlin.io

import android.animation.TimeInterpolator
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.PathParser
import androidx.core.view.ViewCompat
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.common.log.Log
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.design.databinding.PreferenceSwitchBinding
import com.belnovo.diodos.design.preference.Preference
import com.belnovo.diodos.design.preference.PreferenceScreen
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.BaseService
import com.belnovo.diodos.service.RemoteService
import com.belnovo.diodos.service.ServiceControlReceiver
import com.belnovo.diodos.service.data.Database
import com.belnovo.diodos.service.remote.IClashManager
import com.belnovo.diodos.service.remote.IProfileManager
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.github.kr328.kaidl.KaidlScope
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform

import io.github.rosemoe.sora.lang.styling.Span
import io.github.rosemoe.sora.text.ContentLine
import io.github.rosemoe.sora.text.bidi.Directions
import io.github.rosemoe.sora.util.IntPair
import io.github.rosemoe.sora.util.TemporaryCharBuffer

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.Bidi
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.reflect.KMutableProperty0

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext


import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Enabled flag last recorded by shouldRecreateForScaleChange; null until its first call, which
 * only records and never reports a change.
 */
@Volatile
var lastAppliedScaleEnabled: Boolean? = null

/**
 * Factor last recorded by shouldRecreateForScaleChange, already clamped by getScaleFactor and
 * compared by exact float equality.
 */
@Volatile
var lastAppliedScaleFactor: Float? = null

/**
 * Each of these three accessors asks Database.getDatabase() for a fresh DAO on every call and
 * keeps no reference; generateProfileUUID uses the imported and pending ones to test for UUID
 * clashes.
 */
fun ImportedDao(): com.belnovo.diodos.service.data.ImportedDao {
    return Database.getDatabase().openImportedDao()
}

fun PendingDao(): com.belnovo.diodos.service.data.PendingDao {
    return Database.getDatabase().openPendingDao()
}

fun SelectionDao(): com.belnovo.diodos.service.data.SelectionDao {
    return Database.getDatabase().openSelectionProxyDao()
}

// Advances a damped spring by deltaTime; writes the new position to out[0] and the new velocity to out[1]
fun springStep(
    position: Float,
    velocity: Float,
    target: Float,
    stiffness: Float,
    dampingRatio: Float,
    deltaTime: Float,
    out: FloatArray,
) {
    // A zero or negative step leaves the state unchanged, copying the inputs straight to out.
    if (deltaTime <= 0f) {
        out[0] = position
        out[1] = velocity
        return
    }

    // Works in offset from the target, in double precision; omega is the natural frequency
    // sqrt(stiffness), and a negative stiffness is clamped to 0.
    val displacement = (position - target).toDouble()
    val initialVelocity = velocity.toDouble()
    val omega = sqrt(stiffness.toDouble().coerceAtLeast(0.0))
    // With no stiffness there is no restoring force, so the code snaps straight to the target with
    // zero velocity instead of coasting.
    if (omega == 0.0) {
        out[0] = target
        out[1] = 0f
        return
    }

    val zeta = dampingRatio.toDouble()
    val time = deltaTime.toDouble()
    val newPosition: Double
    val newVelocity: Double

    if (zeta >= 1.0) {
        // Critically damped and overdamped springs use the critically damped solution
        val coefficient = omega * displacement + initialVelocity
        val decayRate = -omega
        val decay = exp(decayRate * time)
        newPosition = (time * coefficient + displacement) * decay
        newVelocity = coefficient * decay + decayRate * newPosition
    } else {
        // Damped frequency ω_d = ω·√(1−ζ²). A ratio below −1 makes 1−ζ² negative; the clamp then
        // turns ω_d into 0, and the branch below reuses the critically damped formula.
        val dampedOmega = sqrt((1.0 - zeta * zeta).coerceAtLeast(0.0)) * omega
        if (dampedOmega == 0.0) {
            val coefficient = omega * displacement + initialVelocity
            val decayRate = -omega
            val decay = exp(decayRate * time)
            newPosition = (time * coefficient + displacement) * decay
            newVelocity = coefficient * decay + decayRate * newPosition
        } else {
            // Underdamped case: x(t) = e^(−ζωt)·(x0·cos ω_d t + ((ζω·x0 + v0)/ω_d)·sin ω_d t). The
            // velocity line differentiates it, and its last term −ζω·x(t) comes from the decaying
            // envelope.
            val coefficient = (zeta * omega * displacement + initialVelocity) * (1.0 / dampedOmega)
            val decay = exp(-zeta * omega * time)
            val angle = time * dampedOmega
            val cosine = cos(angle)
            val sine = sin(angle)
            newPosition = (coefficient * sine + displacement * cosine) * decay
            newVelocity = (dampedOmega * coefficient * cosine + -dampedOmega * displacement * sine) * decay +
                    -omega * newPosition * zeta
        }
    }

    // Shifts the offset back to an absolute position; both results are narrowed from double to
    // Float.
    out[0] = (newPosition + target).toFloat()
    out[1] = newVelocity.toFloat()
}

/**
 * Groups rows into cards through the screen's currentCard and currentCardContainer, so call order
 * decides grouping. A view tagged exactly "category" closes the open card and goes straight into
 * root; any other view joins the open card, and a new card is made on first use or after a
 * category. Example: category, A, B, category, C gives header, card[A, B], header, card[C].
 */
fun PreferenceScreen.addElement(pref: Preference) {
    val isCategory = (pref.view.tag == "category")
    if (isCategory) {
        currentCard = null
        currentCardContainer = null
        root.addView(pref.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    } else {
        if (currentCard == null) {
            currentCard = MaterialCardView(context).apply {
                cardElevation = 0f
                // Corner radius and bottom margin are 12 dp converted to pixels by density; zero
                // elevation keeps the card flat.
                radius = 12 * resources.displayMetrics.density
                setCardBackgroundColor(ContextCompat.getColor(context, R.color.settings_card_background))
                
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = (12 * resources.displayMetrics.density).toInt()
                }
            }
            
            currentCardContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            
            // The vertical container goes inside the card before the card joins root, so later
            // rows added below land inside that card.
            currentCard?.addView(currentCardContainer)
            root.addView(currentCard)
        }
        
        currentCardContainer?.addView(pref.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("applyLanguageOf") fun applyLanguage(context: Context): Context = context.applyLanguage()

/**
 * Reads "selected_language" from "language_settings" and falls back to "zh" when it is missing.
 * "system" returns this unchanged; any other code goes to createLanguageContext, which also
 * changes the process default locale.
 */
fun Context.applyLanguage(): Context {
    val prefs = getSharedPreferences("language_settings", Context.MODE_PRIVATE)
    val language = prefs.getString("selected_language", "zh") ?: "zh"
    if (language == "system") {
        return this
    }
    return createLanguageContext(language)
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("applyLanguageCompatibleOf") fun applyLanguageCompatible(context: Context): Context = context.applyLanguageCompatible()

/**
 * Same lookup as applyLanguage, but it also returns this when the configuration's primary locale
 * already has the stored language code. Only the language is compared, so stored "en" with a
 * configuration of en_US skips rewrapping even if the region differs.
 */
fun Context.applyLanguageCompatible(): Context {
    val prefs = getSharedPreferences("language_settings", Context.MODE_PRIVATE)
    val language = prefs.getString("selected_language", "zh") ?: "zh"
    if (language == "system") {
        return this
    }
    
    // From N on, the first entry of the locale list counts as primary; older releases expose only
    // the single deprecated locale field.
    val currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales.get(0)
    } else {
        @Suppress("DEPRECATION")
        resources.configuration.locale
    }
    if (currentLocale.language == language) {
        return this
    }

    return createLanguageContext(language)
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("applyUiScaleCompatibleOf") fun applyUiScaleCompatible(context: Context): Context = context.applyUiScaleCompatible()

/**
 * Returns a context whose density is scaled by the stored factor. When scaling is off, or the
 * clamped factor is exactly 1.0, this is returned untouched.
 */
fun Context.applyUiScaleCompatible(): Context {
    val prefs = getSharedPreferences("ui_scale_settings", Context.MODE_PRIVATE)
    val enabled = prefs.getBoolean("ui_scale_enabled", false)
    if (!enabled) {
        return this
    }
    
    val scaleFactor = getScaleFactor()
    if (scaleFactor == 1.0f) {
        return this
    }

    val baseResources = resources
    val baseMetrics = baseResources.displayMetrics
    // Example: density 2.75 with factor 1.1 gives 2.75 × 1.1 × 160 ≈ 484 dpi; toInt truncates any
    // fraction.
    val targetDensityDpi = (baseMetrics.density * scaleFactor * 160).toInt()

    // From N on, only the locales and densityDpi are set on an empty Configuration, and
    // createConfigurationContext applies them to a new context. Older releases mutate the shared
    // Resources in place and return this, so every user of those Resources sees the new density.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val config = Configuration()
        config.setLocales(baseResources.configuration.locales)
        config.densityDpi = targetDensityDpi
        return createConfigurationContext(config)
    } else {
        @Suppress("DEPRECATION")
        val config = Configuration(baseResources.configuration)
        config.densityDpi = targetDensityDpi
        @Suppress("DEPRECATION")
        baseResources.updateConfiguration(config, baseMetrics)
        return this
    }
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("getScaleFactorOf") fun getScaleFactor(context: Context): Float = context.getScaleFactor()

/**
 * Clamps the stored factor to [0.85, 1.15]: a stored 2.0 becomes 1.15, and a missing value gives
 * 1.0.
 */
fun Context.getScaleFactor(): Float {
    val prefs = getSharedPreferences("ui_scale_settings", Context.MODE_PRIVATE)
    return prefs.getFloat("ui_scale_factor", 1.0f).coerceIn(0.85f, 1.15f)
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("shouldRecreateForScaleChangeOf") fun shouldRecreateForScaleChange(context: Context): Boolean = context.shouldRecreateForScaleChange()

/**
 * Reports true once per change of the scale settings across the process, comparing them with the
 * volatile last-applied fields and then recording the new values. Example: recorded (true, 1.0)
 * with current (true, 1.1) returns true and records 1.1, and the next call returns false.
 */
fun Context.shouldRecreateForScaleChange(): Boolean {
    // A child activity always gets false and never touches the recorded values, so only top-level
    // contexts consume a change.
    if (this is Activity && parent != null) {
        return false
    }

    val prefs = getSharedPreferences("ui_scale_settings", Context.MODE_PRIVATE)
    val currentEnabled = prefs.getBoolean("ui_scale_enabled", false)
    val currentFactor = getScaleFactor()

    val previousEnabled = lastAppliedScaleEnabled
    val previousFactor = lastAppliedScaleFactor
    
    var changed = false

    // The first call only records the current state, so it never asks for a recreate.
    if (previousEnabled == null || previousFactor == null) {
        lastAppliedScaleEnabled = currentEnabled
        lastAppliedScaleFactor = currentFactor
    } else {
        // A change in either the enabled flag or the clamped factor counts; values outside the
        // clamp range that clamp to the same bound do not.
        changed = (currentEnabled != previousEnabled) || (currentFactor != previousFactor)

        if (changed) {
            lastAppliedScaleEnabled = currentEnabled
            lastAppliedScaleFactor = currentFactor
        }
    }

    return changed
}

/**
 * Locale(language) treats the string as a bare language code. setDefault changes the JVM-wide
 * default, which affects all later locale-dependent formatting, not just the returned context.
 * From N on, a new context with only the locale overridden is returned; older releases update the
 * existing Resources and return this.
 */
fun Context.createLanguageContext(language: String): Context {
    val locale = Locale(language)
    Locale.setDefault(locale)

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val config = Configuration()
        config.setLocale(locale)
        createConfigurationContext(config)
    } else {
        @Suppress("DEPRECATION")
        val config = Configuration(resources.configuration)
        @Suppress("DEPRECATION")
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        this
    }
}

/**
 * Sends the configured user agent to the native bridge. It does nothing when none is configured,
 * and runCatching swallows any exception from the native call.
 */
fun Context.applyToCore() {
    val ua = configured() ?: return
    runCatching { Bridge.nativeSetUserAgent(ua) }
}

/**
 * The ServiceStore user agent comes first, then "user_agent" in the "ui" preferences. A source
 * that throws or gives a blank string is skipped, and null means both failed. Example:
 * ServiceStore returns "  ", so the preferences value is used.
 */
fun Context.configured(): String? {
    return runCatching {
        ServiceStore(this).userAgent
    }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: runCatching {
            getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getString("user_agent", null)
        }.getOrNull()?.takeIf { it.isNotBlank() }
}

/**
 * Takes a snapshot of the window at one-eighth size and passes it to the callback, or null. Below
 * API 26, and for a window not yet laid out, the callback runs synchronously; otherwise it runs
 * later on the main looper. On success the caller owns the bitmap; on failure it is recycled
 * before null is delivered.
 */
fun Activity.capture(called: (Bitmap?) -> Unit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        called(null)

        return
    }

    val decor = window.decorView
    // Example: a 1080×2400 decor gives a 135×300 bitmap; sizes under 8 px are clamped to 1.
    val width = (decor.width / 8).coerceAtLeast(1)
    val height = (decor.height / 8).coerceAtLeast(1)
    // A decor with zero width or height has not been laid out, so no bitmap is created and null is
    // delivered at once.
    if (decor.width == 0 || decor.height == 0) {
        called(null)

        return
    }

    val dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    try {
        PixelCopy.request(window, dest, { result ->
            if (result == PixelCopy.SUCCESS) {
                called(dest)
            } else {
                dest.recycle()

                called(null)
            }
        }, Handler(Looper.getMainLooper()))
    } catch (e: IllegalArgumentException) {
        dest.recycle()

        called(null)
    }

}

/**
 * Blurs this bitmap in place: a horizontal box pass writes into temp, then a vertical pass writes
 * back into pixels, approximating a 9×9 box filter. setPixels requires a mutable bitmap. Two int
 * arrays of width × height are allocated on each call.
 */
fun Bitmap.blur() {
    val width = this.width
    val height = this.height
    val pixels = IntArray(width * height)
    val temp = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    boxPass(pixels, temp, width, height, horizontal = true)
    boxPass(temp, pixels, width, height, horizontal = false)
    setPixels(pixels, 0, width, 0, 0, width, height)
}

/**
 * Averages a 9-sample window (radius 4) along each row when horizontal, or each column otherwise.
 * Channel sums slide by adding the entering sample and removing the leaving one, so each line
 * costs linear time. Indexes are clamped, so edge pixels repeat: for position 0 the first window
 * covers indexes 0,0,0,0,0,1,2,3,4.
 */
fun boxPass(src: IntArray, dst: IntArray, width: Int, height: Int, horizontal: Boolean) {
    val outer = if (horizontal) height else width
    val inner = if (horizontal) width else height
    val radius = 4

    // Index of a sample along the pass direction, clamped to the edges
    fun index(row: Int, offset: Int): Int {
        val sample = offset.coerceIn(0, inner - 1)

        return if (horizontal) {
            // For a horizontal pass the outer index is a row and the sample is a column; for a
            // vertical pass the outer index is a column and the sample selects the row.
            row * width + sample
        } else {
            row + sample * width
        }
    }

    for (y in 0 until outer) {
        var aSum = 0
        var rSum = 0
        var gSum = 0
        var bSum = 0

        for (x in -radius..radius) {
            val pixel = src[index(y, x)]
            // Alpha uses ushr because any pixel with alpha of 128 or more is a negative Int, and
            // shr would sign-extend it.
            aSum += pixel ushr 24
            rSum += pixel shr 16 and 0xff
            gSum += pixel shr 8 and 0xff
            bSum += pixel and 0xff
        }

        for (x in 0 until inner) {
            // Each channel is the integer average over 9 samples, truncated. It stays within
            // 0..255, so shifting it back cannot spill into the neighbouring channel.
            dst[index(y, x)] =
                (aSum / (radius * 2 + 1) shl 24) or
                        (rSum / (radius * 2 + 1) shl 16) or
                        (gSum / (radius * 2 + 1) shl 8) or
                        (bSum / (radius * 2 + 1))

            // Slides the window from x to x+1 by adding the sample at x+radius+1 and removing the
            // one at x−radius, both clamped at the edges.
            val addPixel = src[index(y, x + radius + 1)]
            val removePixel = src[index(y, x - radius)]
            aSum += (addPixel ushr 24) - (removePixel ushr 24)
            rSum += (addPixel shr 16 and 0xff) - (removePixel shr 16 and 0xff)
            gSum += (addPixel shr 8 and 0xff) - (removePixel shr 8 and 0xff)
            bSum += (addPixel and 0xff) - (removePixel and 0xff)
        }
    }
}

/**
 * Throws only when toIndex exceeds size; toIndex equal to size is allowed as an exclusive end.
 */
fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

/**
 * Copies until read returns −1; a zero-length read writes nothing and the loop continues. Neither
 * stream is flushed or closed.
 */
private fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE) {
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytes = read(buffer)
    }
}

/**
 * Presizes the buffer to at least 8192 bytes, or to available() if that is larger, then reads to
 * end of stream.
 */
private fun InputStream.readBytes(): ByteArray {
    val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyTo(buffer)
    return buffer.toByteArray()
}

/**
 * Conservative pre-filter for getDirections: true for code units in right-to-left script blocks,
 * the LRM/RLM marks, embedding, override and isolate controls, any surrogate half, and the
 * presentation-form blocks. A false positive only means running Bidi needlessly.
 */
fun couldAffectRtl(c: Char): Boolean {
    return c in '\u0590'..'\u08ff' || c == '\u200e' || c == '\u200f' || c in '\u202a'..'\u202e' ||
            c in '\u2066'..'\u2069' || c in '\ud800'..'\udfff' || c in '\ufb1d'..'\ufdff' ||
            c in '\ufe70'..'\ufefe'
}

/**
 * Returns bidi runs packed as (start, level) longs. A ContentLine supplies its own count of
 * RTL-affecting characters, and other text is scanned with couldAffectRtl; with none, the whole
 * text is one run starting at 0 with level 0.
 */
fun getDirections(text: CharSequence): Directions {
    val length = text.length
    val noRtl = if (text is ContentLine) {
        !text.mayNeedBidi()
    } else {
        text.none { couldAffectRtl(it) }
    }

    if (noRtl) {
        return Directions(longArrayOf(IntPair.pack(0, 0)), length)
    }

    val chars = TemporaryCharBuffer.obtain(length)
    TextUtils.getChars(text, 0, length, chars, 0)
    // Flags 0 make left-to-right the base direction, and no embedding levels are supplied.
    val bidi = Bidi(chars, 0, null, 0, text.length, 0)
    val runCount = bidi.runCount
    val runs = LongArray(runCount)
    for (i in 0 until runCount) {
        // Each run packs its start offset with its embedding level; odd levels are right-to-left.
        runs[i] = IntPair.pack(bidi.getRunStart(i), bidi.getRunLevel(i))
    }

    // Keep small buffers for reuse; recycle keeps a buffer of at most 1000 chars.
    TemporaryCharBuffer.recycle(chars)

    return Directions(runs, length)
}

/**
 * Scans forward from startIndex for the first span whose column is at or after column, in list
 * order, and returns −1 if none is found. Example: columns [0, 4, 9] with column 5 from index 0
 * gives 2.
 */
fun findSpanIndexFor(startIndex: Int, column: Int, spans: List<Span>): Int {
    var index = startIndex
    while (index < spans.size) {
        if (spans[index].column >= column) {
            return index
        }
        index++
    }
    return -1
}

/**
 * Counts leading tabs and spaces, each as one: "\t  x" gives 3, and an empty or all-blank line
 * gives its full length.
 */
fun countIndent(line: String): Int {
    var count = 0
    for (c in line) {
        if (c != '\t' && c != ' ') {
            break
        }
        count++
    }
    return count
}

// Returns the key of a top-level "key:" line, or null for comments, list items and other lines
fun keyOf(line: String): String? {
    val trimmed = line.trimStart()
    if (trimmed.startsWith("#") || trimmed.startsWith("-")) {
        return null
    }

    val colon = trimmed.indexOf(':')
    // A line with no colon, or one that starts with a colon, is not a key line.
    if (colon <= 0) {
        return null
    }

    // The colon must be followed by whitespace or end the line: "a: b" and "a:" give "a", while
    // "url:http" gives null.
    val next = trimmed.getOrNull(colon + 1)
    if (next != null && next != ' ' && next != '\t') {
        return null
    }

    // Quotes around the key are stripped, so "\"port\": 1" yields port.
    return trimmed.substring(0, colon).trim().trim('"', '\'')
}

/**
 * Returns the index of the first unindented line whose key matches; for duplicate keys the first
 * one wins, and −1 means absent.
 */
fun findTopLevel(key: String, lines: ArrayList<String>): Int {
    var index = 0
    for (line in lines) {
        if (countIndent(line) == 0 && keyOf(line) == key) {
            return index
        }
        index++
    }
    return -1
}

// Index just after the last content line of the block starting at start; trailing blank and comment lines are excluded
fun topLevelBlockEnd(lines: ArrayList<String>, start: Int): Int {
    var lastContent = start
    var index = start + 1
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trim()
        // Blank and comment lines are passed over without moving lastContent, so any that trail a
        // block stay outside it.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            index++
            continue
        }
        // The block ends at the next unindented line that is not a list item; unindented "- "
        // lines still count as part of the block. Example: ["a:", "  - x", "", "# c", "b: 1"] from
        // 0 returns 2.
        if (countIndent(line) == 0 && !trimmed.startsWith("-")) {
            break
        }
        lastContent = index
        index++
    }
    return lastContent + 1
}

/**
 * Replaces the existing block for key with block, or inserts block at fallbackIndex clamped to
 * 0..size when the key is absent. It returns the index of the last inserted line; an empty block
 * returns index − 1.
 */
fun replaceTopLevel(lines: ArrayList<String>, key: String, block: List<String>, fallbackIndex: Int): Int {
    var index = findTopLevel(key, lines)
    if (index >= 0) {
        // Clearing the subList removes that range from lines in place before the new block goes in
        // at the same index.
        lines.subList(index, topLevelBlockEnd(lines, index)).clear()
        lines.addAll(index, block)
    } else {
        index = fallbackIndex.coerceIn(0, lines.size)
        lines.addAll(index, block)
    }
    return block.size + index - 1
}

/**
 * Renders one YAML entry as lines: an empty list becomes flow "[]", a non-empty list becomes block
 * items indented two more spaces, and anything else becomes an inline scalar. Example: ("dns",
 * listOf("a", "b"), "  ") gives "  dns:", "    - a", "    - b".
 */
fun renderEntry(key: String, value: Any?, indent: String): List<String> {
    return if (value is List<*>) {
        if (value.isEmpty()) {
            listOf("$indent$key: []")
        } else {
            listOf("$indent$key:") + value.map { "$indent  - ${renderScalar(it)}" }
        }
    } else {
        listOf("$indent$key: ${renderScalar(value)}")
    }
}

/**
 * Booleans and numbers are written bare and null as "null". Anything else is passed through
 * toString and dumped by SnakeYAML as a string, so it comes back as a string when read.
 */
fun renderScalar(value: Any?): String {
    return when (value) {
        is Boolean, is Number -> value.toString()
        null -> "null"
        else -> {
            val options = DumperOptions()
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW)
            options.setWidth(Int.MAX_VALUE)
            options.setSplitLines(false)
            // Unlimited width with split lines turned off keeps the scalar on one line; the
            // trailing newline and any "..." document-end marker are then removed.
            Yaml(options).dump(value.toString()).trimEnd('\n').removeSuffix("\n...").trimEnd()
        }
    }
}

/**
 * Family 0 is rounded and 1 is cut; any other value falls back to rounded.
 */
fun createCornerTreatment(family: Int): CornerTreatment {
    return when (family) {
        0 -> RoundedCornerTreatment()
        1 -> CutCornerTreatment()
        else -> RoundedCornerTreatment()
    }
}

/**
 * Truncates toward zero: 12f at density 2.75 gives 33.
 */
fun Context.dp(value: Float): Int {
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * Only the night bits of uiMode count; both undefined and explicitly not-night give false.
 */
fun Context.isDark(): Boolean {
    return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/**
 * Uses 1024-based units with integer division: 1536 gives "1 KB" and 1048575 gives "1023 KB";
 * negative values stay in bytes.
 */
fun formatTraffic(bytes: Long): String {
    return when {
        bytes < 1024L -> "$bytes B"
        bytes < 1048576L -> "${bytes / 1024} KB"
        bytes < 1073741824L -> "${bytes / 1048576} MB"
        else -> "${bytes / 1073741824} GB"
    }
}

fun getDisplayAddress(info: ConnectionInfo): String {
    return if (info.metadata.host.isNotEmpty()) {
        "${info.metadata.network}://${info.metadata.host}:${info.metadata.destinationPort}"
    } else {
        "${info.metadata.network}://${info.metadata.destinationIP}:${info.metadata.destinationPort}"
    }
}

/**
 * Maps each thread-safety mode to its implementation; the when covers every enum value.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
private fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> {
    return when (mode) {
        LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
        LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
        LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
    }
}

/**
 * Merges contexts with elements from the right overriding same-key elements on the left: each
 * element's key is removed from the accumulator before the element is appended. Example: [A(k1),
 * B(k2)] plus [A'(k1)] gives [B, A']; an empty right side returns this.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
fun CoroutineContext.plus(context: CoroutineContext): CoroutineContext {
    return if (context === EmptyCoroutineContext) {
        this
    } else {
        context.fold(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyCoroutineContext) element else kotlin.coroutines.CombinedContext(removed, element)
        }
    }
}

/**
 * toFloat throws NumberFormatException for text that is not a number, and any value outside [0, 1]
 * is rejected, including the y coordinates.
 */
fun getControlPoint(parts: Array<String>, index: Int): Float {
    val value = parts[index].toFloat()
    if (value < 0f || value > 1f) {
        throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $value")
    }
    return value
}

/**
 * Example: "cubic-bezier(0.2, 0, 0, 1)" matches type "cubic-bezier".
 */
fun isEasingType(value: String, type: String): Boolean {
    return value.startsWith("$type(") && value.endsWith(")")
}

/**
 * When the theme defines motionEasingStandard, it must be a string in cubic-bezier(...) or
 * path(...) form, or this throws; without the attribute the default interpolator is returned.
 */
fun resolveThemeInterpolator(context: Context, defaultInterpolator: FastOutSlowInInterpolator): TimeInterpolator {
    val value = TypedValue()
    if (context.theme.resolveAttribute(R.attr.motionEasingStandard, value, true)) {
        if (value.type != TypedValue.TYPE_STRING) {
            throw IllegalArgumentException("Motion easing theme attribute must be a string")
        }

        val easing = value.string.toString()
        if (isEasingType(easing, "cubic-bezier")) {
            // 13 is the length of "cubic-bezier(", and the last character is the closing
            // parenthesis. The inner text is split on commas, and Float parsing tolerates the
            // spaces around each number.
            val points = Pattern.compile(",").split(easing.substring(13, easing.length - 1))
            if (points.size != 4) {
                throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: ${points.size}")
            }
            return PathInterpolatorCompat.create(
                getControlPoint(points, 0),
                getControlPoint(points, 1),
                getControlPoint(points, 2),
                getControlPoint(points, 3)
            )
        }

        if (!isEasingType(easing, "path")) {
            throw IllegalArgumentException("Invalid motion easing type: $easing")
        }

        // 5 is the length of "path("; the inner text is SVG path data passed to PathParser.
        return PathInterpolatorCompat.create(PathParser.createPathFromPathData(easing.substring(5, easing.length - 1)))
    }
    return defaultInterpolator
}

/**
 * Samples a dimensionX × dimensionY grid: the centre (x+0.5, y+0.5) of each cell is mapped through
 * the perspective transform, and a set pixel there sets the cell's bit. Points up to one pixel off
 * the image are pulled onto its edge, and anything further out throws NotFoundException. The
 * points array is reused for every row.
 */
@Throws(NotFoundException::class)
fun sampleGrid(image: BitMatrix, dimensionX: Int, dimensionY: Int, transform: PerspectiveTransform): BitMatrix {
    if (dimensionX <= 0 || dimensionY <= 0) {
        throw NotFoundException.getNotFoundInstance()
    }

    val bits = BitMatrix(dimensionX, dimensionY)
    // Points hold interleaved x, y pairs, so a row needs 2 × dimensionX floats.
    val max = dimensionX * 2
    val points = FloatArray(max)

    for (y in 0 until dimensionY) {
        val rowValue = y + 0.5f
        var x = 0
        while (x < max) {
            // x/2 is the column index, so x=4 yields 2.5.
            points[x] = x / 2 + 0.5f
            points[x + 1] = rowValue
            x += 2
        }

        // Map the grid points through the perspective transform. Homogeneous projection: each
        // point is divided by a13·x + a23·y + a33.
        transform.transformPoints(points)
        val last = max - 1

        // Pull points lying one pixel outside the image back onto its edge, from both ends
        val width = image.width
        val height = image.height
        var nudged = true
        var offset = 0
        // The forward scan stops at the first point that needed no nudge. toInt truncates toward
        // zero, so −0.5 becomes 0 and is never nudged, while values from −1.0 to −1.99 become −1
        // and are pulled to 0.
        while (offset < last && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            if (px < -1 || px > width || py < -1 || py > height) {
                throw NotFoundException.getNotFoundInstance()
            }
            nudged = false
            if (px == -1) {
                points[offset] = 0f
                nudged = true
            } else if (px == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0f
                nudged = true
            } else if (py == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset += 2
        }

        // The same nudging runs backward from the last pair, covering the other end of the row.
        nudged = true
        offset = max - 2
        while (offset >= 0 && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            if (px < -1 || px > width || py < -1 || py > height) {
                throw NotFoundException.getNotFoundInstance()
            }
            nudged = false
            if (px == -1) {
                points[offset] = 0f
                nudged = true
            } else if (px == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0f
                nudged = true
            } else if (py == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset -= 2
        }

        // An image lookup that throws ArrayIndexOutOfBoundsException is reported as
        // NotFoundException.
        try {
            x = 0
            while (x < max) {
                if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                    bits.set(x / 2, y)
                }
                x += 2
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            throw NotFoundException.getNotFoundInstance()
        }
    }

    return bits
}

/**
 * A key containing '#' gets its own "variant@key" entry, while every other key shares "variant";
 * the default is 0. Example: "group#1" reads "variant@group#1".
 */
fun savedVariant(context: Context, key: String): Int {
    return context.getSharedPreferences("outbound_mode_card_prefs", Context.MODE_PRIVATE)
        .getInt(if (key.contains('#')) "variant@$key" else "variant", 0)
}

/**
 * Same keying as savedVariant, stored in a separate preferences file.
 */
fun savedSubscriptionVariant(context: Context, key: String): Int {
    return context.getSharedPreferences("subscription_card_prefs", Context.MODE_PRIVATE)
        .getInt(if (key.contains('#')) "variant@$key" else "variant", 0)
}

/**
 * Does anything only when the drawable's elevation overlay is enabled. It sums the elevation of
 * every View ancestor and stops at the first parent that is not a View; updateZ runs only when the
 * total has changed.
 */
fun setParentAbsoluteElevation(view: View, drawable: MaterialShapeDrawable) {
    if (drawable.isElevationOverlayEnabled) {
        // Sum the elevations of all ancestor views
        var absoluteElevation = 0f
        var parent = view.parent
        while (parent is View) {
            absoluteElevation += ViewCompat.getElevation(parent)
            parent = parent.parent
        }

        // setParentAbsoluteElevation runs updateZ only when the total has changed.
        if (drawable.parentAbsoluteElevation != absoluteElevation) {
            drawable.parentAbsoluteElevation = absoluteElevation
        }
    }
}

/**
 * Compares loopers by identity, so a thread without a looper also fails.
 */
fun validateMainThread() {
    if (Looper.getMainLooper() !== Looper.myLooper()) {
        throw IllegalStateException("Must be called from the main thread.")
    }
}

/**
 * Draws random UUIDs until one is used in neither the imported nor the pending store.
 */
suspend fun generateProfileUUID(): UUID {
    while (true) {
        val uuid = UUID.randomUUID()

        if (!ImportedDao().exists(uuid) && !PendingDao().exists(uuid)) {
            return uuid
        }
    }
}

/**
 * Each of these sends the UUID as a string "uuid" extra, restricted to this package by
 * sendBroadcastSelf; they differ only in action and in the context type they accept.
 */
fun sendProfileChanged(context: Context, uuid: UUID) {
    context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED).putExtra("uuid", uuid.toString()))
}

fun sendProfileUpdateStarted(context: RemoteService, uuid: UUID) {
    context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_UPDATE_STARTED).putExtra("uuid", uuid.toString()))
}

fun sendProfileUpdateCompleted(context: BaseService, uuid: UUID) {
    context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_UPDATE_COMPLETED).putExtra("uuid", uuid.toString()))
}

/**
 * Delay and alive are always present; group, name and url are added only when non-blank, and the
 * time only when positive, so receivers must treat a missing extra as unknown.
 */
fun sendProxyDelayUpdated(context: Service, group: String?, name: String?, delay: Int, alive: Boolean, url: String?, occurredAtEpochMillis: Long) {
    val intent = Intent(Intents.ACTION_PROXY_DELAY_UPDATED)
        .putExtra("proxy_delay", delay)
        .putExtra("proxy_alive", alive)

    if (!group.isNullOrBlank()) {
        intent.putExtra("proxy_group", group)
    }

    if (!name.isNullOrBlank()) {
        intent.putExtra("proxy_name", name)
    }

    if (!url.isNullOrBlank()) {
        intent.putExtra("proxy_url", url)
    }

    if (occurredAtEpochMillis > 0) {
        intent.putExtra("proxy_event_time", occurredAtEpochMillis)
    }

    context.sendBroadcastSelf(intent)
}

/**
 * The default time of 0 leaves out "proxy_event_time".
 */
fun sendProxyGroupsUpdated(context: Context, group: String?, occurredAtEpochMillis: Long = 0) {
    val intent = Intent(Intents.ACTION_PROXY_GROUPS_UPDATED)

    if (!group.isNullOrBlank()) {
        intent.putExtra("proxy_group", group)
    }

    if (occurredAtEpochMillis > 0) {
        intent.putExtra("proxy_event_time", occurredAtEpochMillis)
    }

    context.sendBroadcastSelf(intent)
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("startClashServiceOf") fun startClashService(context: Context): Intent? = context.startClashService()

/**
 * With VPN enabled, VpnService.prepare returns an Intent when user consent is still needed; that
 * Intent is returned for the caller to launch, and nothing is started. Otherwise a start request
 * with mode "tun" or "clash" is broadcast, and null means the request was sent.
 */
fun Context.startClashService(): Intent? {
    val vpnRequest = UiStore(this).enableVpn
    val serviceMode: String

    if (!vpnRequest) {
        serviceMode = "clash"
    } else {
        val intent = VpnService.prepare(this)

        if (intent != null) {
            return intent
        } else {
            serviceMode = "tun"
        }
    }

    // An explicit broadcast to ServiceControlReceiver, carrying the chosen mode in "service_mode".
    sendBroadcast(Intent(this, ServiceControlReceiver::class.java).setAction(Intents.ACTION_CLASH_REQUEST_START).putExtra("service_mode", serviceMode))

    return null
}

/** Plain form of the extension below, as most activities call it. */
@JvmName("stopClashServiceOf") fun stopClashService(context: Context) = context.stopClashService()

fun Context.stopClashService() {
    sendBroadcast(Intent(this, ServiceControlReceiver::class.java).setAction(Intents.ACTION_CLASH_REQUEST_STOP))
}

/**
 * Limits delivery to this package and to receivers holding RECEIVE_SELF_BROADCASTS.
 */
fun Context.sendBroadcastSelf(intent: Intent) {
    sendBroadcast(intent.setPackage(packageName), Permissions.RECEIVE_SELF_BROADCASTS)
}

/**
 * Caller side of an asynchronous Binder call. A callback binder is written into data, and the
 * synchronous transact returns the remote's cancel binder. The coroutine resumes with true when
 * the callback arrives, and with DeadObjectException if the remote dies. Cancellation signals the
 * remote through the cancel binder.
 */
suspend fun IBinder.suspendTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
    // Starts as a no-op, so nothing needs undoing when transact fails before any death link
    // exists.
    var finalizer: () -> Unit = {}

    try {
        return suspendCancellableCoroutine { continuation ->
            // Receives the result of the remote call
            val completable = object : Binder() {
                override fun onTransact(transactCode: Int, transactData: Parcel, transactReply: Parcel?, flags: Int): Boolean {
                    // Copies the unread rest of the incoming parcel into the caller's reply, then
                    // rewinds it so the caller reads from the start.
                    reply.appendFrom(transactData, transactData.dataPosition(), transactData.dataAvail())
                    reply.setDataPosition(0)

                    continuation.resume(true)

                    return true
                }
            }
            val result = Parcel.obtain()

            // suspendTransaction on the remote side reads this callback with readStrongBinder.
            data.writeStrongBinder(completable)

            val remote = try {
                transact(code, data, result, 0)

                // readException rethrows an exception written by the remote; the catch delivers it
                // to the continuation, and result is recycled on every path.
                result.readException()

                // The binder returned here is the cancel binder that suspendTransaction writes
                // after writeNoException.
                result.readStrongBinder()
            } catch (e: Exception) {
                continuation.resumeWithException(e)

                return@suspendCancellableCoroutine
            } finally {
                result.recycle()
            }

            val link = object : IBinder.DeathRecipient {
                override fun binderDied() {
                    continuation.resumeWithException(DeadObjectException())
                }
            }

            finalizer = { remote.unlinkToDeath(link, 0) }

            remote.linkToDeath(link, 0)

            // On cancellation an empty one-way FIRST_CALL_TRANSACTION goes to the cancel binder,
            // which cancels the remote job; any failure is ignored.
            continuation.invokeOnCancellation {
                runCatching {
                    val cancel = Parcel.obtain()

                    try {
                        remote.transact(IBinder.FIRST_CALL_TRANSACTION, cancel, null, IBinder.FLAG_ONEWAY)
                    } finally {
                        cancel.recycle()
                    }
                }
            }
        }
    } finally {
        // NonCancellable lets the unlink run even after the coroutine has been cancelled.
        withContext(NonCancellable) {
            finalizer()
        }
    }
}

@Throws(RemoteException::class)
fun suspendTransaction(data: Parcel, reply: Parcel, block: suspend Parcel.() -> Unit) {
    val binder = data.readStrongBinder()
    var finalizer: () -> Unit = {}

    val job = KaidlScope.launch {
        val result = Parcel.obtain()

        try {
            block(result)

            // The result is sent only when block returns normally; on an exception or cancellation
            // the callback is not called.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, result, null, IBinder.FLAG_ONEWAY)
        } finally {
            result.recycle()

            finalizer()
        }
    }

    // Lets the caller cancel the running job
    val cancel = object : Binder() {
        // Any transaction on this binder, whatever its code, cancels the job.
        override fun onTransact(transactCode: Int, transactData: Parcel, transactReply: Parcel?, flags: Int): Boolean {
            job.cancel()

            return true
        }
    }

    val recipient = IBinder.DeathRecipient { job.cancel() }

    // The finalizer unlinks the death recipient once the job ends, so a finished job is no longer
    // cancelled by the caller dying.
    finalizer = { binder.unlinkToDeath(recipient, 0) }

    binder.linkToDeath(recipient, 0)

    // The reply layout, a no-exception header followed by the cancel binder, matches readException
    // and then readStrongBinder in suspendTransact.
    reply.writeNoException()
    reply.writeStrongBinder(cancel)
}

/**
 * Builds a switch row bound to a Boolean property and adds it through addElement, so it joins the
 * open card. The initial value is read on IO, and the click listener is installed only after that,
 * so taps before loading do nothing. A tap flips the switch at once and writes the property on IO
 * without waiting for the write.
 */
fun PreferenceScreen.switch(
    value: KMutableProperty0<Boolean>,
    title: Int?,
    summary: Int?,
    configure: Preference.() -> Unit = {},
): Preference {
    val binding = PreferenceSwitchBinding.inflate(LayoutInflater.from(context), root, false)

    val impl = object : Preference {
        override val view: View
            get() = binding.root
    }

    // Passing a null title or summary throws NullPointerException.
    binding.titleView.text = context.getString(title!!)
    binding.summaryView.text = context.getString(summary!!)

    impl.configure()

    addElement(impl)

    launch(Dispatchers.Main) {
        binding.switchView.isChecked = withContext(Dispatchers.IO) { value.get() }

        binding.root.setOnClickListener {
            val checked = !binding.switchView.isChecked

            binding.switchView.isChecked = checked

            launch(Dispatchers.IO) {
                value.set(checked)
            }
        }
    }

    return impl
}

/**
 * Runs block on the remote clash manager in context. On DeadObjectException it resets the cached
 * remote, waits 300, 600 and then 900 ms, and tries again; a fourth failure is rethrown, so there
 * are at most four attempts. Other exceptions propagate at once, and block may run partly more
 * than once.
 */
suspend fun <T> withClash(
    context: CoroutineContext = Dispatchers.IO,
    block: suspend IClashManager.() -> T
): T {
    var retries = 0

    while (true) {
        val remote = Remote.service.remote.get()
        val client = remote.clash()

        try {
            return withContext(context) { client.block() }
        } catch (e: DeadObjectException) {
            retries += 1

            if (retries > 3) {
                Log.w("Remote services panic (giving up after 3 retries)")

                throw e
            }

            Log.w("Remote services panic (attempt $retries/3)")

            // Passes the instance that failed to reset before the next attempt gets a remote
            // again.
            Remote.service.remote.reset(remote)

            delay(retries * 300L)
        }
    }
}

/**
 * Same retry scheme as withClash, applied to the profile manager.
 */
suspend fun <T> withProfile(
    context: CoroutineContext = Dispatchers.IO,
    block: suspend IProfileManager.() -> T
): T {
    var retries = 0

    while (true) {
        val remote = Remote.service.remote.get()
        val client = remote.profile()

        try {
            return withContext(context) { client.block() }
        } catch (e: DeadObjectException) {
            retries += 1

            if (retries > 3) {
                Log.w("Remote profile panic (giving up after 3 retries)")

                throw e
            }

            Log.w("Remote profile panic (attempt $retries/3)")

            Remote.service.remote.reset(remote)

            delay(retries * 300L)
        }
    }
}
