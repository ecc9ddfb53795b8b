/*
 * Shows a dialog for choosing how the speed test URL is set: no override, one of several fixed
 * preset URLs, or a custom URL typed into a text field. onCreate inflates the layout and reads the
 * theme accent colour from shared preferences. It tints the radio buttons and both action buttons
 * with that colour and preselects a radio from enabled and currentUrl. It then attaches the
 * listeners. The preset map of radio ID to URL is shared with SpeedTestUrlOverrideCheckedListener,
 * so choosing a preset radio fills the text field. onStart sizes the window and applies the dialog
 * skin every time the dialog is shown.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.activity.SharedFocusChangeListener
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * Speed test URL mode picker: no override, one of the preset URLs, or a custom URL.
 */
class SpeedTestUrlOverrideDialog(
    activity: OverrideSettingsActivity,
    val enabled: Boolean,
    val currentUrl: String,
    val onSave: (Boolean, String?) -> Unit,
) : Dialog(activity) {

    /**
     * Assigned in onCreate, so reading it before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LayoutInflater.from(context).inflate(R.layout.dialog_speed_test_url_override, null)
        setContentView(root)
        setCanceledOnTouchOutside(false)

        val ctx = context
        // The result is discarded and any exception is swallowed, so only the call's side effects
        // matter here.
        try { ThemeManager.getCurrentIsDarkMode(ctx) } catch (ignored: Exception) {}
        val sp = ctx.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        // The stored id is matched against the enum ids, and a missing or unknown id falls back to
        // BLUE.
        val extracted = sp.getString("theme_color_id", null)
            ?.let { id -> ThemeColorManager.ThemeColor.values().find { it.id == id } }
            ?: ThemeColorManager.ThemeColor.BLUE
        // Only CUSTOM reads a separately stored colour int, which defaults to the enum's own
        // lightColor when absent.
        val accent = if (extracted == ThemeColorManager.ThemeColor.CUSTOM)
            sp.getInt("theme_color_custom_light", extracted.lightColor) else extracted.lightColor

        val customUrl = root.findViewById<EditText>(R.id.custom_url)
        // The field is prefilled with currentUrl even when a preset or "none" ends up selected.
        customUrl.setText(currentUrl)
        val urlError = root.findViewById<TextView>(R.id.url_error)
        val group = root.findViewById<RadioGroup>(R.id.url_radio_group)

        // Insertion order matters: the lookup for the initial selection returns the first preset
        // whose URL equals currentUrl.
        val presets: LinkedHashMap<Int, String> = linkedMapOf(
            R.id.url_gcn to "https://g.cn/generate_204",
            R.id.url_gstatic to "https://www.gstatic.com/generate_204",
            R.id.url_google to "https://www.google.com/generate_204",
            R.id.url_cloudflare to "https://cp.cloudflare.com/generate_204",
            R.id.url_apple to "https://www.apple.com/library/test/success.html",
        )

        // Both the checked state and the default state get the accent, so radios are tinted the
        // same whether checked or not.
        val sel = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(accent, accent)
        )
        // Children that are not CompoundButton, such as labels inside the group, are skipped.
        for (i in 0 until group.childCount) {
            (group.getChildAt(i) as? CompoundButton)?.buttonTintList = sel
        }

        // Example: if enabled is true and currentUrl equals a preset's URL, that preset's radio is
        // chosen. If enabled is true and the URL is unmatched, url_custom is chosen. If enabled is
        // false, url_none is chosen whatever the URL.
        val initialId = when {
            !enabled -> R.id.url_none
            else -> presets.entries.find { it.value == currentUrl }?.key ?: R.id.url_custom
        }
        // The check happens before the change listener is attached, so the prefilled text is not
        // overwritten and the error stays as laid out.
        group.check(initialId)

        fun syncCustomField() {
            val customSelected = group.checkedRadioButtonId == R.id.url_custom
            // At open, the field is editable only when custom is selected and enabled is true;
            // later toggles are handled by the checked-change listener.
            customUrl.isEnabled = customSelected && enabled
            customUrl.alpha = if (customUrl.isEnabled) 1f else 0.55f
        }
        syncCustomField()

        group.setOnCheckedChangeListener(SpeedTestUrlOverrideCheckedListener(presets, customUrl, urlError))
        customUrl.setOnFocusChangeListener(SharedFocusChangeListener(4, group))

        root.findViewById<MaterialButton>(R.id.btn_cancel).apply {
            setTextColor(accent)
            setOnClickListener(
                CancelButtonListener(3, this@SpeedTestUrlOverrideDialog)
            )
        }
        root.findViewById<MaterialButton>(R.id.btn_save).apply {
            setTextColor(accent)
            setOnClickListener(
                SpeedTestUrlSaveClickListener(
                    group,
                    this@SpeedTestUrlOverrideDialog,
                    customUrl,
                    urlError
                )
            )
        }
        // runCatching swallows any failure of theme application, leaving the dialog usable with
        // only the accent tints.
        runCatching { ThemeManager.applyToDialog(this) }
    }

    override fun onStart() {
        super.onStart()
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is recomputed on each show from the current display width, for example 1080 px
        // × 0.85 gives 918 px.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.85f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        DialogSkin.apply(this)
    }
}
