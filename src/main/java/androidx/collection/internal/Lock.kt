/*
 * Groups several unrelated Android callbacks and static helpers behind one class, where the
 * classId given at construction picks the behaviour of the ViewModel factory and the
 * profile-installer result callback. The companion object holds stateless helpers. The update
 * check fetches the latest release JSON through AboutActivity's shared OkHttp client, then ranks
 * its tag with compareVersionsStatic, which parses both strings with parseVersionStatic. The
 * emoji-aware delete widens a deletion range to whole TypefaceEmojiSpans before editing. newIntent
 * packs an OperatorChain as JSON for OperatorChainEditActivity. The only shared mutable state is
 * the static DEFAULT slot.
 */
package androidx.collection.internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.inputmethod.InputConnection

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter.Callback
import androidx.cardview.widget.CardView
import androidx.core.app.LibraryInternals
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.profileinstaller.ProfileInstaller
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback

import com.belnovo.diodos.activity.AboutActivity
import com.belnovo.diodos.activity.AboutActivity.UpdateCheckResult
import com.belnovo.diodos.activity.AboutActivity.UpdateCheckResult.Error
import com.belnovo.diodos.activity.AboutActivity.UpdateCheckResult.UpToDate
import com.belnovo.diodos.activity.AboutActivity.UpdateCheckResult.UpdateAvailable
import com.belnovo.diodos.activity.AboutActivity.Version
import com.belnovo.diodos.activity.OperatorChainEditActivity
import com.belnovo.diodos.converter.OperatorChain
import com.google.android.material.shape.MarkerEdgeTreatment
import com.google.android.material.shape.ShapePath

import java.io.Serializable

import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil

import okhttp3.Request
import org.json.JSONObject

/**
 * One instance can stand in for a menu presenter callback, ViewModel factory, profile-installer
 * diagnostics callback and coroutine-context key at once, with classId selecting the branch taken
 * by create and onResultReceived.
 */
open class Lock : Callback, Factory, DiagnosticsCallback, CoroutineContext.Key<Nothing> {
    /**
     * Fixed at construction; the code below tests it only for the values 19 and 21, so every other
     * value takes the default branches.
     */
    @JvmField
    val classId: Int

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never consulted: id 19 always yields a FragmentManagerViewModel and every
        // other id a LoaderViewModel, so the caller's T must match that class or the unchecked
        // cast fails where the result is used.
        return when (classId) {
            19 -> LibraryInternals.create(
                "androidx.fragment.app.FragmentManagerViewModel", arrayOf(Boolean::class.javaPrimitiveType!!), true
            )

            else -> LibraryInternals.create("androidx.loader.app.LoaderManagerImpl\$LoaderViewModel", arrayOf())

        } as T
    }

    constructor(i: Int) : super() {
        classId = i
    }

    /**
     * Lock is open, so this is true only for an instance of a subclass that is also a
     * MarkerEdgeTreatment.
     */
    fun forceIntersection(): Boolean {
        return (this as Any) is MarkerEdgeTreatment
    }

    fun getEdgePath(length: Float, center: Float, interpolation: Float, shapePath: ShapePath) {
        // Only length is used: the edge is drawn as a straight segment from the path's current
        // point to (length, 0), and the other two arguments are ignored.
        shapePath.lineTo(length, 0f)
    }

    override fun onCloseMenu(menuBuilder: MenuBuilder, allMenusAreClosing: Boolean) {
    }

    /**
     * Returning false reports that this callback did not take over opening the submenu.
     */
    override fun onOpenSubMenu(subMenuBuilder: MenuBuilder): Boolean {
        return false
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        // Throws NameNotFoundException when no package with that name is installed; the result is
        // the signatures array from the returned PackageInfo.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    override fun onDiagnosticReceived(code: Int, data: Any?) {
    }

    override fun onResultReceived(code: Int, data: Any?) {
        // Id 21 ignores every result; all other ids log only the failure codes.
        when (classId) {
            21 -> {}
            else -> {
                var str = ""
                // Codes missing from the table, such as 9, map to an empty message string.
                str = when (code) {
                    ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
                    ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
                    ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
                    ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
                    ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
                    ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
                    ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Only the missing-profile, I/O and parse results are logged, with data passed on
                // as the Throwable that caused them; success codes produce no output.
                if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ||
                    code == ProfileInstaller.RESULT_IO_EXCEPTION ||
                    code == ProfileInstaller.RESULT_PARSE_EXCEPTION
                ) {
                    Log.e("ProfileInstaller", str, data as Throwable?)
                }
            }
        }
    }

    /**
     * cardViewDelegate is a CardView's CardViewDelegate; its background is the card's
     * RoundRectDrawable. Both are package-private in the cardview library, so their members are
     * reached through LibraryInternals.
     */
    fun setMaxElevation(cardViewDelegate: Any, maxElevation: Float) {
        val delegateClass = Class.forName("androidx.cardview.widget.CardViewDelegate")
        val drawableClass = Class.forName("androidx.cardview.widget.RoundRectDrawable")
        val shadowClass = Class.forName("androidx.cardview.widget.RoundRectDrawableWithShadow")
        val roundRectDrawable = LibraryInternals.call(cardViewDelegate, delegateClass, "getCardBackground", arrayOf()) as android.graphics.drawable.Drawable
        val cardView: CardView = LibraryInternals.call(cardViewDelegate, delegateClass, "getCardView", arrayOf()) as CardView
        val useCompatPadding: Boolean = cardView.getUseCompatPadding()
        val preventCornerOverlap: Boolean = cardView.getPreventCornerOverlap()
        val setShadowPadding = { l: Int, t: Int, r: Int, b: Int ->
            val int = Int::class.javaPrimitiveType!!
            LibraryInternals.call(cardViewDelegate, delegateClass, "setShadowPadding", arrayOf(int, int, int, int), l, t, r, b)
        }
        // The drawable is touched only when the padding or either inset flag differs, so an
        // unchanged card skips the bounds recomputation and redraw.
        if (maxElevation != LibraryInternals.get(roundRectDrawable, drawableClass, "mPadding") as Float ||
            LibraryInternals.get(roundRectDrawable, drawableClass, "mInsetForPadding") as Boolean != useCompatPadding ||
            LibraryInternals.get(roundRectDrawable, drawableClass, "mInsetForRadius") as Boolean != preventCornerOverlap
        ) {
            LibraryInternals.set(roundRectDrawable, drawableClass, "mPadding", maxElevation)
            LibraryInternals.set(roundRectDrawable, drawableClass, "mInsetForPadding", useCompatPadding)
            LibraryInternals.set(roundRectDrawable, drawableClass, "mInsetForRadius", preventCornerOverlap)
            LibraryInternals.call(roundRectDrawable, drawableClass, "updateBounds", arrayOf(android.graphics.Rect::class.java), null)
            roundRectDrawable.invalidateSelf()
        }
        // Without compat padding the card reserves no space for the shadow, so all four sides go
        // to zero.
        if (!cardView.getUseCompatPadding()) {
            setShadowPadding(0, 0, 0, 0)
            return
        }
        val padding: Float = LibraryInternals.get(roundRectDrawable, drawableClass, "mPadding") as Float
        val radius: Float = LibraryInternals.get(roundRectDrawable, drawableClass, "mRadius") as Float
        val paddingTypes = arrayOf(Float::class.javaPrimitiveType!!, Float::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
        // Rounding up keeps the integer padding at least as large as the computed float, e.g. 3.2
        // becomes 4, so the shadow is not clipped; horizontal padding is used for left and right
        // and vertical for top and bottom.
        val ceil: Int = ceil(
            (LibraryInternals.call(
                null, shadowClass, "calculateHorizontalPadding", paddingTypes,
                padding,
                radius,
                cardView.getPreventCornerOverlap()
            ) as Float).toDouble()
        ).toInt()
        val ceil2: Int = ceil(
            (LibraryInternals.call(
                null, shadowClass, "calculateVerticalPadding", paddingTypes,
                padding,
                radius,
                cardView.getPreventCornerOverlap()
            ) as Float).toDouble()
        ).toInt()
        setShadowPadding(ceil, ceil2, ceil, ceil2)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, creationExtras: CreationExtras): T {
        when (classId) {
            19 -> return create(modelClass)
            else -> return LibraryInternals.create("androidx.loader.app.LoaderManagerImpl\$LoaderViewModel", arrayOf()) as T
        }
    }

    companion object {
        @JvmField
        var DEFAULT: Lock? = null

        @JvmStatic
        internal fun queryLatestReleaseStatic(currentVersion: String): UpdateCheckResult {
            // Blocking call: execute runs the request on the calling thread, so on Android this
            // must not be invoked from the main thread. Any exception, including malformed JSON,
            // becomes an Error result rather than propagating.
            return try {
                val request: Request = Request.Builder()
                    .url("https://api.github.com/repos/example-dev/Diodos-Android/releases/latest")
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "Diodos-Android")
                    .build()
                // use closes the response and its body whichever branch returns.
                AboutActivity.okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use Error("HTTP " + response.code)
                    }
                    // A missing body is treated like an empty one and reported as "Empty
                    // response".
                    val content: String = response.body?.string() ?: ""
                    if (content.isBlank()) {
                        return@use Error("Empty response")
                    }
                    val jsonObject = JSONObject(content)
                    // optString yields an empty string for a missing key, so a response without
                    // tag_name ends in the "Invalid data" branch.
                    val tagName: String? = jsonObject.optString("tag_name")
                    if (tagName == null || tagName.isBlank()) {
                        return@use Error("Invalid data")
                    }
                    val htmlUrl: String = jsonObject.optString("html_url")
                    // Falls back to the general releases page when the release has no html_url.
                    val releaseUrl: String =
                        if (htmlUrl.isBlank()) "https://github.com/example-dev/Diodos-Android/releases" else htmlUrl
                    val releaseNotes: String = jsonObject.optString("body", "")
                    // Only a strictly newer remote tag counts as an update; e.g. tag "v1.3.0"
                    // against current "1.2.9" compares 3 - 2 = 1 at the second part. An equal or
                    // older tag reports UpToDate with the remote tag.
                    if (compareVersionsStatic(tagName, currentVersion) > 0) {
                        UpdateAvailable(tagName, releaseUrl, releaseNotes)
                    } else {
                        UpToDate(tagName)
                    }
                }
            } catch (e: Exception) {
                Error(e.localizedMessage ?: "Unknown error")
            }
        }

        // Numeric parts are compared first (missing parts count as 0); a release ranks above a pre-release
        @JvmStatic
        fun compareVersionsStatic(s: String, s1: String): Int {
            // The result is the raw difference of the first unequal part, not just its sign: "2.5"
            // against "2.1" returns 4. "1.2" against "1.2.0" returns 0 because the missing third
            // part counts as 0.
            val version: Version = parseVersionStatic(s)
            val version1: Version = parseVersionStatic(s1)
            val numbers = version.numbers
            val numbers1 = version1.numbers
            val max: Int = Math.max(numbers.size, numbers1.size)
            for (i in 0 until max) {
                val diff: Int = numbers.getOrElse(i) { 0 } - numbers1.getOrElse(i) { 0 }
                if (diff != 0) {
                    return diff
                }
            }
            val preRelease: String = version.preRelease
            val preRelease1: String = version1.preRelease
            // With equal numbers, "1.2.0" against "1.2.0-beta" returns 1 and the reverse returns
            // -1; two pre-release strings are ordered by plain string comparison.
            if (preRelease.isEmpty() && preRelease1.isEmpty()) {
                return 0
            }
            if (preRelease.isEmpty()) {
                return 1
            }
            if (preRelease1.isEmpty()) {
                return -1
            }
            return preRelease.compareTo(preRelease1)
        }

        @JvmStatic
        internal fun parseVersionStatic(s: String): Version {
            // Splits only at the first hyphen, so "v2.0.1-rc-1" gives numbers 2, 0, 1 and
            // pre-release "rc-1".
            val parts: List<String> = s.trim().removePrefix("v").removePrefix("V").split("-", limit = 2)
            val numberPart: String = parts[0]
            val preRelease: String = if (parts.size > 1) parts[1] else ""
            val numbers = ArrayList<Int>()
            for (part in numberPart.split(".")) {
                // Non-numeric parts are dropped, not zeroed, so "1.x.3" yields the numbers 1 and
                // 3, and the 3 is compared in the second position.
                val number: Int? = part.toIntOrNull()
                if (number != null) {
                    numbers.add(number)
                }
            }
            return Version(numbers, preRelease)
        }

        @JvmStatic
        fun handleDeleteSurroundingText(
            inputConnection: InputConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // start and end bound the range to delete; -1 marks a walk that
            // stopped on a broken surrogate pair.
            var end: Int = -1
            var start: Int = -1
            if (editable == null || beforeLength < 0 || afterLength < 0) {
                return false
            }
            var selectionStart: Int = Selection.getSelectionStart(editable)
            var selectionEnd: Int = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled; a selection or a missing cursor returns false
            // without editing.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }
            if (inCodePoints) {
                // Step back over beforeLength code points; a surrogate pair counts as one, a broken pair aborts
                var max: Int = Integer.max(beforeLength, 0)
                val length: Int = editable.length
                var waitingHighSurrogate: Boolean = false
                if (selectionStart >= 0 && length >= selectionStart && max >= 0) {
                    while (true) {
                        if (max == 0) {
                            start = selectionStart
                            break
                        }
                        selectionStart--
                        if (selectionStart < 0) {
                            // Reaching the start of the text leaves the range starting at 0,
                            // unless a low surrogate is still waiting for its pair.
                            start = if (waitingHighSurrogate) -1 else 0
                            break
                        }
                        val charAt: Char = editable.get(selectionStart)
                        if (waitingHighSurrogate) {
                            if (!charAt.isHighSurrogate()) {
                                break
                            }
                            max--
                            waitingHighSurrogate = false
                        } else if (!charAt.isSurrogate()) {
                            max--
                        } else if (charAt.isHighSurrogate()) {
                            break
                        } else {
                            waitingHighSurrogate = true
                        }
                    }
                }
                // Step forward over afterLength code points in the same way
                var max2: Int = Integer.max(afterLength, 0)
                // waitingLowSurrogate is set after a high surrogate while its low surrogate is still expected;
                // running off the end with one pending gives -1.
                val length2: Int = editable.length
                var waitingLowSurrogate: Boolean = false
                if (selectionEnd >= 0 && length2 >= selectionEnd && max2 >= 0) {
                    while (true) {
                        if (max2 == 0) {
                            end = selectionEnd
                            break
                        }
                        if (selectionEnd >= length2) {
                            end = if (waitingLowSurrogate) -1 else length2
                            break
                        }
                        val charAt2: Char = editable.get(selectionEnd)
                        if (waitingLowSurrogate) {
                            if (!charAt2.isLowSurrogate()) {
                                break
                            }
                            max2--
                            selectionEnd++
                            waitingLowSurrogate = false
                        } else if (!charAt2.isSurrogate()) {
                            max2--
                            selectionEnd++
                        } else if (charAt2.isLowSurrogate()) {
                            break
                        } else {
                            selectionEnd++
                            waitingLowSurrogate = true
                        }
                    }
                }
                // A walk that stopped on an unpaired surrogate, leaving -1, aborts the whole
                // delete.
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // Without the code-point mode, the counts are plain char offsets, clamped to the
                // text bounds.
                start = Integer.max(selectionStart - beforeLength, 0)
                end = Integer.min(editable.length, selectionEnd + afterLength)
            }
            val spans: Array<TypefaceEmojiSpan>? = editable.getSpans(
                start,
                end,
                TypefaceEmojiSpan::class.java
            )
            // If no emoji span overlaps the range, nothing is deleted and false is returned.
            if (spans == null || spans.size <= 0) {
                return false
            }
            // Widens the range to cover every overlapping span completely. Example: a span over
            // 2..5 with the range 4..5 deletes 2..5, so no part of an emoji is left behind.
            for (typefaceEmojiSpan in spans) {
                val spanStart: Int = editable.getSpanStart(typefaceEmojiSpan)
                val spanEnd: Int = editable.getSpanEnd(typefaceEmojiSpan)
                if (spanStart < start) {
                    start = spanStart
                }
                if (spanEnd > end) {
                    end = spanEnd
                }
            }
            val max3: Int = Integer.max(start, 0)
            val min: Int = Integer.min(end, editable.length)
            // The delete is wrapped in a batch edit on the connection.
            inputConnection.beginBatchEdit()
            editable.delete(max3, min)
            inputConnection.endBatchEdit()
            return true
        }

        /**
         * Java callers see all four parameters, since the defaults are not exported as overloads.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            chain: OperatorChain,
            previewSourceUrl: String? = null,
            previewSourceContent: String? = null
        ): Intent {
            val intent: Intent = Intent(context, OperatorChainEditActivity::class.java)
            // The chain goes across as the string form of its JSON array, under the key
            // chain_json.
            intent.putExtra("chain_json", chain.toJsonArray().toString())
            // The preview extras are added only when non-null, so a receiver can tell an absent
            // value from an empty one.
            if (previewSourceUrl != null) {
                intent.putExtra("preview_source_url", previewSourceUrl)
            }
            if (previewSourceContent != null) {
                intent.putExtra("preview_source_content", previewSourceContent)
            }
            return intent
        }
    }
}
