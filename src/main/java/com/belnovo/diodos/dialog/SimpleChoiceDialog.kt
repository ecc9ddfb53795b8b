/*
 * Shows a modal list of labels as radio buttons and reports the 0-based index the user picks.
 * onCreate inflates the layout, sizes the window to 85% of screen width and can cap the list
 * height. It builds one RadioButton per option with a generated id and records each id's index in
 * optionIdMap. The clamped initial index is checked before the change listener is attached, so
 * preselection never calls onOptionSelected. Choosing an option calls onOptionSelected once and
 * then dismisses; cancel dismisses without a callback.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager

/**
 * Reusable radio-button choice dialog.
 *
 * Usage:
 * ```kotlin
 * SimpleChoiceDialog(
 *     context = this,
 *     title   = "🔎  Choose Search Engine",
 *     options = searchEngines.values.toList(),   // labels
 *     initialIndex = currentIndex                // pre-selected radio
 * ) { selectedIndex ->
 *     // selectedIndex is 0-based position in [options]
 * }.show()
 * ```
 */
class SimpleChoiceDialog(
    context: Context,
    private val title: CharSequence,
    private val options: List<CharSequence>,
    private val initialIndex: Int,
    private val listHeightDp: Int? = null,
    private val onOptionSelected: (Int) -> Unit,
) : Dialog(context) {

    private lateinit var radioGroup:       RadioGroup
    private lateinit var cancelButton:     TextView
    private lateinit var scrollContainer: ScrollView
    // Maps radioButton.id → list index
    private val optionIdMap = mutableMapOf<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_simple_choice, null)
        setContentView(view)

        // The window background is made transparent, so only the inflated layout's own background
        // is drawn.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Example: a 1080 px wide screen gives a 918 px wide dialog, and the height wraps its
        // content.
        val dialogWidth = (context.resources.displayMetrics.widthPixels * 0.85f).toInt()
        window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        view.findViewById<TextView>(R.id.text_dialog_title).text = title

        // ── Bind views ────────────────────────────────────────────────
        scrollContainer = view.findViewById(R.id.choice_scroll_container)
        radioGroup        = view.findViewById(R.id.radio_group)
        cancelButton      = view.findViewById(R.id.btn_cancel)

        // Resize the ScrollView to listHeightDp, capped by the screen height.
        if (listHeightDp != null) {
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Example: listHeightDp 400 at density 2.75 is 1100 px; on a 2400 px tall screen the
            // cap is 1488 px, so 1100 px is used.
            val basePx  = (listHeightDp * context.resources.displayMetrics.density).toInt()
            val clampPx = (screenHeight * 0.62f).toInt()   // 62 % of screen
            val finalPx = minOf(basePx, clampPx)
            scrollContainer.layoutParams = scrollContainer.layoutParams.apply { height = finalPx }
            scrollContainer.isVerticalScrollBarEnabled = true
        }

        // ── Theme propagation ──────────────────────────────
        ThemeManager.applyToDialog(this)


        // ── Build radio buttons ───────────────────────────────────────
        radioGroup.removeAllViews()
        // The group and the map are reset together, so every map entry belongs to a button now in
        // the group.
        optionIdMap.clear()

        // Resolves the theme's selectableItemBackground attribute to a drawable that serves as
        // each row's touch feedback background.
        val ripple = TypedValue().also {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }.let {
            ContextCompat.getDrawable(context, it.resourceId)
        }

        // 12 dp in pixels, e.g. 33 px at density 2.75.
        val paddingPx = (12 * context.resources.displayMetrics.density).toInt()
        val textPrimary = ContextCompat.getColor(context, R.color.text_primary)

        // Sync radio button tint with current theme color
        try {
            ThemeManager.getCurrentIsDarkMode(context)
        } catch (e: Exception) {
        }
        
        // A missing or unknown theme_color_id falls back to BLUE. CUSTOM reads the stored light
        // color, which defaults to CUSTOM's own lightColor; any other color uses its lightColor.
        val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeId = prefs.getString("theme_color_id", null)
        val tColor = ThemeColorManager.ThemeColor.values().find { it.id == themeId }
            ?: ThemeColorManager.ThemeColor.BLUE
            
        val accentColor = if (tColor == ThemeColorManager.ThemeColor.CUSTOM) {
            prefs.getInt("theme_color_custom_light", tColor.lightColor)
        } else {
            tColor.lightColor
        }
            
        // The checked state and the default state both map to the accent, so the radio circle has
        // the same tint whether or not it is selected.
        val tintStates = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                accentColor,
                accentColor
            )
        )

        options.forEachIndexed { index, label ->
            val rb = RadioButton(context).apply {
                // The generated ids are the keys of optionIdMap, which is the only link from a
                // checked id back to its option index.
                id                = View.generateViewId()
                text              = label
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                setTextColor(textPrimary)
                textSize          = 16f
                buttonTintList    = tintStates
                layoutParams      = RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                background        = ripple?.constantState?.newDrawable()?.mutate()
            }
            optionIdMap[rb.id] = index
            radioGroup.addView(rb)
        }

        // ── Pre-select the initial option ─────────────────────────────
        val safeInitial = initialIndex.coerceIn(0, (options.size - 1).coerceAtLeast(0))
        // The index is clamped first: with 3 options, -1 becomes 0 and 7 becomes 2. With no
        // options it is 0, no entry matches and nothing is checked.
        val checkedId   = optionIdMap.entries.firstOrNull { it.value == safeInitial }?.key
        checkedId?.let {
            radioGroup.check(it)
            // Scroll the ScrollView so the checked item is visible.
            radioGroup.findViewById<View>(it)?.let { selected ->
                scrollContainer.post {
                    // Posted so the scroll runs after layout, when selected.top holds its laid-out
                    // position.
                    scrollContainer.smoothScrollTo(0, selected.top)
                }
            }
        }

        // ── Selection listener ────────────────────────────────────────
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedIndex = optionIdMap[checkedId] ?: return@setOnCheckedChangeListener
            // Ids missing from the map are ignored. Tapping the option that is already checked
            // does not change the check, so it neither calls back nor dismisses.
            onOptionSelected(selectedIndex)
            dismiss()
        }

        // ── Cancel button ─────────────────────────────────────────────
        cancelButton.setOnClickListener { dismiss() }

        // Touching outside dismisses the dialog just like cancel, with no callback.
        setCanceledOnTouchOutside(true)
    }
}
