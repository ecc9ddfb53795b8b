/*
 * UsageCardContent is the base for one page of the usage card. A subclass gives its width flag,
 * resource ids and sample data, and implements build, load and render. load fetches data in a
 * coroutine and render draws whatever it returned, which is typed Any?. The view helpers get their
 * context through host, which is cast to UsageCardHolder, so host must be set before any of them
 * is called. bigValue shows a byte count as a bold number and unit with separate sizes.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageFormat

/**
 * Kaydırmalı istatistik kartının tek sayfasının içeriği.
 * Yeni bir veri türü eklemek = bu sınıfı yazıp PAGES'e eklemek.
 */
abstract class UsageCardContent {
    /** half==true → yarı genişlik. */
    abstract val half: Boolean
    /**
     * icon and title are resource ids; UsageCard resolves title with getString.
     */
    abstract val icon: Int
    abstract val title: Int

    open val standardFull: Boolean
        get() = false

    /**
     * Reading context or calling dp, text or setMeta before host is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: UsageHost
        internal set

    open val switchableRange: Boolean
        get() = false
    var range: UsageRange = UsageRange.DAY

    /** Örnek veri seti. */
    abstract fun sample(): Any?

    abstract fun build(parent: FrameLayout)
    /**
     * Data from load or sample arrives as Any?, so the subclass must cast it.
     */
    abstract fun render(data: Any?)
    abstract suspend fun load(repo: UsageRepository, uid: Long): Any?

    open fun playEnter() {}

    // ---- View yardımcıları ----
    val context: Context get() = (host as UsageCardHolder).context
    /**
     * The result is truncated: 1.5 at density 2.0 gives 3, and 0.3 at density 1.0 gives 0.
     */
    fun dp(value: Float) = (value * context.resources.displayMetrics.density).toInt()
    fun setMeta(t: String?) { (host as UsageCardHolder).showMeta(t) }

    fun text(
        sp: Float,
        bold: Boolean = false,
        alpha: Int = 255,
        mono: Boolean = false,
    ) = TextView(context).apply {
        textSize = sp
        includeFontPadding = false
        if (bold) typeface = Typeface.DEFAULT_BOLD
        // Tabular figures keep the digits of stacked amounts aligned.
        if (mono) fontFeatureSettings = "tnum"
        // alpha goes into the top byte over white, so alpha 128 gives 0x80FFFFFF.
        setTextColor((alpha shl 24) or 0xFFFFFF)
        maxLines = 1
    }

    fun vertical() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun string(res: Int, vararg args: Any) = context.getString(res, *args)

    /**
     * The view gets full width, the given height and a top margin in dp.
     */
    fun lp(topDp: Float, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height
        ).apply { topMargin = dp(topDp) }

    companion object {
        /** Ana değeri "sayı birim" biçiminde, ayrı boyutlarda ve kalın göster. */
        @JvmStatic
        fun bigValue(
            bytes: Long,
            numSp: Int,
            unitSp: Int
        ): SpannableStringBuilder {
            // split returns the formatted number and its unit as separate strings.
            val (s, unit) = UsageFormat.split(bytes)
            return SpannableStringBuilder(s).apply {
                // Only the number gets numSp. The space appended next lies outside both size
                // spans.
                setSpan(AbsoluteSizeSpan(numSp, true), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(" ")
                val st = length
                append(unit)
                setSpan(AbsoluteSizeSpan(unitSp, true), st, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Bold is applied last so that it covers the number, the space and the unit.
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
