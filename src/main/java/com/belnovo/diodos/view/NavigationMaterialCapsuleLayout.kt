/*
 * A LinearLayout that re-runs STUNClient.applyTo on itself whenever its appearance may need
 * refreshing: on attach, on a height change, on a theme change and on edits to two navigation keys
 * in "app_settings". Both listeners are registered on attach and removed on detach, so only
 * attached instances get callbacks.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ThemeManager

class NavigationMaterialCapsuleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : LinearLayout(context, attrs, 0),
    SharedPreferences.OnSharedPreferenceChangeListener,
    ThemeManager.OnThemeChangeListener {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        ThemeManager.addThemeChangeListener(this)
        // Runs on every attach, so changes made while the view was detached are picked up.
        STUNClient.applyTo(this)
    }

    override fun onDetachedFromWindow() {
        ThemeManager.removeThemeChangeListener(this)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // SharedPreferences reports a null key when the file is cleared on newer Android versions,
        // so that case also triggers a refresh.
        if (key == "navigation_advanced_material" || key == "navigation_material_effect" || key == null) {
            STUNClient.applyTo(this)
            (parent as? View)?.invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only height changes trigger a reapply; width-only resizes skip it.
        if (h != oldh) {
            STUNClient.applyTo(this)
        }
    }

    override fun onThemeChanged(isDarkMode: Boolean) {
        STUNClient.applyTo(this)
        invalidate()
    }
}
