/*
 * Builds the look of the app's dialogs: window sizing with an entry animation, rounded surface,
 * pill, error, code-slot and card drawables, and a theme-tinted primary button that scales on
 * press. Base colors come from the dialog_background and text_secondary resources, and the accent
 * comes from the theme choice stored in the ui_theme_preferences SharedPreferences. The show
 * overloads and showError only construct a concrete dialog from their arguments and show it at
 * once.
 */
package com.belnovo.diodos.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.tracing.TraceMerged
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

internal object LanBackupDialogStyler {
    /**
     * Width is the smaller of widthDp in pixels and 90% of the screen width. For example, a 1080
     * px screen at density 2.75 gives min(972, 1540) = 972 px. Nothing happens when the dialog has
     * no window.
     */
    fun styleWindow(dialog: Dialog, contentRoot: View, widthDp: Int = 560) {
        val window = dialog.window ?: return
        val metrics = dialog.context.resources.displayMetrics
        val maxWidth = (metrics.widthPixels * 0.90f).toInt()
        val dialogWidth = minOf(maxWidth, (widthDp * metrics.density).toInt())
        // The window background is made transparent so the rounded corners of contentRoot are not
        // drawn over a rectangular window background.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        TraceMerged.apply(window, dialog.context)
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Elevation is given in dp and scaled by density, so 22 dp becomes 60.5 px at density
        // 2.75.
        contentRoot.elevation = 22f * metrics.density
        contentRoot.background = roundedSurface(dialog.context, radiusDp = 29f, elevated = false)
        animateIn(contentRoot)
    }

    /**
     * radiusDp is scaled by density directly rather than rounded through dp(). The elevated
     * variant differs only by its fill blend with text_secondary and a stroke alpha of 42 instead
     * of 34 out of 255.
     */
    fun roundedSurface(context: Context, radiusDp: Float, elevated: Boolean): GradientDrawable {
        val base = ContextCompat.getColor(context, R.color.dialog_background)
        val secondary = ContextCompat.getColor(context, R.color.text_secondary)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * context.resources.displayMetrics.density
            setColor(if (elevated) ColorUtils.blendARGB(base, secondary, 0.035f) else base)
            setStroke(dp(context, 1f), ColorUtils.setAlphaComponent(secondary, if (elevated) 42 else 34))
        }
    }

    fun pillBackground(context: Context, color: Int): GradientDrawable {
        return GradientDrawable().apply {
            // A 999 dp radius exceeds the height of any pill-sized view, so both ends come out
            // fully round whatever the view's size.
            cornerRadius = dp(context, 999f).toFloat()
            // The fill uses alpha 20 of 255 (about 8%) and the 1 dp stroke uses 62 (about 24%),
            // replacing the given color's own alpha.
            setColor(ColorUtils.setAlphaComponent(color, 20))
            setStroke(dp(context, 1f), ColorUtils.setAlphaComponent(color, 62))
        }
    }

    fun errorBackground(context: Context): GradientDrawable {
        val colorError = Color.rgb(239, 68, 68)
        return GradientDrawable().apply {
            cornerRadius = dp(context, 12f).toFloat()
            setColor(ColorUtils.setAlphaComponent(colorError, 20))
        }
    }

    fun codeSlotBackground(context: Context, filled: Boolean): GradientDrawable {
        // Any exception from this call is swallowed, so the color lookup below always runs.
        try { ThemeManager.getCurrentIsDarkMode(context) } catch (e: Exception) { }
        val prefs: SharedPreferences = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeId = prefs.getString("theme_color_id", null)
        // A missing or unknown theme_color_id falls back to BLUE. Only CUSTOM reads a stored
        // color, defaulting to that enum's lightColor. stylePrimaryButton repeats this lookup, so
        // both must change together to keep slots and buttons matching.
        val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeId } ?: ThemeColorManager.ThemeColor.BLUE
        val colorToUse = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) prefs.getInt("theme_color_custom_light", themeColor.lightColor) else themeColor.lightColor
        val base = ContextCompat.getColor(context, R.color.dialog_background)
        val secondary = ContextCompat.getColor(context, R.color.text_secondary)
        return GradientDrawable().apply {
            cornerRadius = dp(context, 10f).toFloat()
            // Filled slots blend in the accent and use a stroke alpha of 92. Empty slots use
            // text_secondary with a stroke alpha of 48.
            setColor(if (filled) ColorUtils.blendARGB(base, colorToUse, 0.10f) else ColorUtils.blendARGB(base, secondary, 0.035f))
            setStroke(dp(context, 1f), ColorUtils.setAlphaComponent(if (filled) colorToUse else secondary, if (filled) 92 else 48))
        }
    }

    fun cardBackground(context: Context, accent: Int?): RippleDrawable {
        // accent is forced non-null here, so callers must pass a color.
        val accentColor = accent!!
        val base = ContextCompat.getColor(context, R.color.dialog_background)
        val secondary = ContextCompat.getColor(context, R.color.text_secondary)
        val bg = GradientDrawable().apply {
            cornerRadius = dp(context, 20f).toFloat()
            setColor(ColorUtils.blendARGB(base, secondary, 0.045f))
            setStroke(dp(context, 1f), ColorUtils.setAlphaComponent(accentColor, 58))
        }
        // The mask shares the 20 dp radius so the ripple stays inside the rounded corners. Its
        // white color only marks the area.
        val mask = GradientDrawable().apply {
            cornerRadius = dp(context, 20f).toFloat()
            setColor(Color.WHITE)
        }
        return RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor, 24)), bg, mask)
    }

    fun stylePrimaryButton(button: MaterialButton) {
        val context = button.context
        try { ThemeManager.getCurrentIsDarkMode(context) } catch (e: Exception) { }
        val prefs: SharedPreferences = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeId = prefs.getString("theme_color_id", null)
        val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeId } ?: ThemeColorManager.ThemeColor.BLUE
        val colorToUse = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) prefs.getInt("theme_color_custom_light", themeColor.lightColor) else themeColor.lightColor
        
        // The button is tinted with the resolved accent and gets white text and a white ripple at
        // alpha 40.
        button.backgroundTintList = ColorStateList.valueOf(colorToUse)
        button.setTextColor(Color.WHITE)
        button.cornerRadius = dp(button.context, 14f)
        button.rippleColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.WHITE, 40))
        // A press shrinks the button to 97% in 90 ms, and release or cancel restores it in 180 ms.
        // Returning false lets the button still handle the event for its click and ripple.
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animateScale(0.97f, 90, view)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animateScale(1f, 180, view)
            }
            false
        }
    }

    /**
     * Gives any tappable view the press feedback of the primary button: it shrinks to
     * pressedScale on touch and springs back on release or cancel. The touch is not consumed, so
     * clicks still reach the view.
     */
    fun stylePressFeedback(view: View, pressedScale: Float) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animateScale(pressedScale, 90, v)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animateScale(1f, 180, v)
            }
            false
        }
    }

    fun animateIn(view: View) {
        // From API 26 on, nothing animates when the system has animators disabled. The return
        // comes before alpha is set to 0, so the view is never left invisible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return
        view.alpha = 0f
        view.scaleX = 0.97f
        view.scaleY = 0.97f
        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(200L)
            .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
            .start()
    }

    fun animateScale(scale: Float, duration: Long, view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f)).start()
    }

    fun dp(context: Context, value: Float): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 1
        // dp at density 2.75 gives 3.25, which becomes 3.
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun showError(context: ContextThemeWrapper, hostScheme: String, fullUrl: String, errMsg: String) {
        // No reference to the dialog is returned, so callers cannot dismiss it later.
        val dialog = LanguageDialog(context, hostScheme, fullUrl, errMsg)
        dialog.show()
    }

    /**
     * onConfirm comes last so it can be a trailing lambda. accentColor is passed through as given,
     * including null.
     */
    fun show(
        context: Context,
        title: String,
        message: String,
        positiveText: String = "确认",
        negativeText: String = "取消",
        accentColor: Int? = null,
        onConfirm: () -> Unit
    ) {
        val dialog = DiodosConfirmDialog(
            context = context,
            title = title,
            message = message,
            positiveText = positiveText,
            negativeText = negativeText,
            onPositive = onConfirm,
            colorInt = accentColor
        )
        dialog.show()
    }

    /**
     * onConfirm comes before the optional labels and onCancel. Null labels are passed on as null,
     * and a fixed null fills the fifth argument.
     */
    fun show(
        context: Context,
        title: String,
        message: String,
        onConfirm: () -> Unit,
        positiveText: String? = null,
        negativeText: String? = null,
        onCancel: (() -> Unit)? = null
    ) {
        val dialog = ConfirmDeleteDialog(
            context,
            title,
            message,
            onConfirm,
            null,
            positiveText,
            negativeText,
            onCancel
        )
        dialog.show()
    }

    /**
     * The default inputType 1 equals InputType.TYPE_CLASS_TEXT. onConfirm receives the entered
     * String.
     */
    fun show(
        context: Context,
        title: String,
        message: String,
        hint: String,
        initialValue: String = "",
        inputType: Int = 1,
        positiveText: String,
        negativeText: String,
        onConfirm: (String) -> Unit
    ) {
        val dialog = DiodosInputDialog(
            context = context,
            title = title,
            message = message,
            hint = hint,
            initialText = initialValue,
            inputType = inputType,
            positiveText = positiveText,
            negativeText = negativeText,
            onPositiveClick = onConfirm
        )
        dialog.show()
    }
}
