/*
 * A titled bottom sheet whose body is a GroupedSheet: callers add headers and cards of rows to
 * groupedSheet, may add a primary button under them, then show it.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.sheet.GroupedSheet
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

class GroupedSheetDialog private constructor(
    /** The context every view of the sheet is inflated with, in the app's light or dark theme. */
    @JvmField val themedContext: ContextThemeWrapper,
    title: String,
) : BottomSheetDialog(themedContext, R.style.BottomSheetDialogTheme) {
    constructor(context: Context, title: String) : this(
        ContextThemeWrapper(
            context,
            if (ThemeManager.getCurrentIsDarkMode(context)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
        ),
        title
    )

    private val root = LinearLayout(themedContext).apply { orientation = LinearLayout.VERTICAL }
    private val content = LinearLayout(themedContext).apply { orientation = LinearLayout.VERTICAL }

    /** The grouped list the callers fill. */
    @JvmField
    val groupedSheet: GroupedSheet = GroupedSheet(content)

    init {
        val ctx = themedContext
        root.setPadding(dp(16f), dp(12f), dp(16f), dp(24f))
        root.setBackgroundColor(ContextCompat.getColor(ctx, R.color.fly_background))
        root.addView(TextView(ctx).apply {
            text = title
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(ContextCompat.getColor(ctx, R.color.fly_text_primary))
            setPadding(dp(4f), dp(8f), dp(4f), dp(8f))
        })
        root.addView(NestedScrollView(ctx).apply { addView(content) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
        setOnShowListener(WindowStyleOnShowListener(this, themedContext, 0))
    }

    /** dp to whole pixels for this sheet's screen. */
    fun dp(value: Float): Int = (value * themedContext.resources.displayMetrics.density).toInt()

    /** A full-width button under the list; the action decides itself whether the sheet closes. */
    fun primaryButton(text: String, action: () -> Any?) {
        root.addView(MaterialButton(themedContext).apply {
            this.text = text
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(22f) })
    }
}
