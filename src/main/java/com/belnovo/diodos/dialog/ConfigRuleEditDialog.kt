/*
 * Shows a dialog for editing one comma-separated routing rule, either as separate type, value,
 * target and extra fields or as a single line of free text. On creation the incoming rule is split
 * into the fields and also copied into the manual input, and logical rules start in manual mode.
 * The toggle button moves text between the two modes, rebuilding the line from the fields or
 * parsing the line back into them. Save validates whichever mode is active and passes the joined
 * rule to the caller's callback. Delete runs its own callback, and both buttons then close the
 * dialog.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.MemoryUtil
import com.belnovo.diodos.util.RuleText
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

import kotlin.applyToDialog

/**
 * Callers supply the rule text, the allowed targets and the callbacks. onSave receives the final
 * comma-joined rule only after validation passes. onDelete, when given, runs just before the
 * dialog closes.
 */
class ConfigRuleEditDialog(
    context: Context,
    private val titleResId: Int,
    private val initialValue: String,
    private val showDelete: Boolean,
    private val availableRuleTargets: List<String>,
    private val onSave: (String) -> Unit,
    private val onDelete: (() -> Unit)?
) : Dialog(context) {

    /**
     * Decides which set of inputs is visible and which validation branch Save runs; starts false,
     * so the form is shown first.
     */
    private var isManualMode = false
    private lateinit var typeLayout: TextInputLayout
    private lateinit var valueLayout: TextInputLayout
    private lateinit var targetLayout: TextInputLayout
    private lateinit var extraLayout: TextInputLayout
    private lateinit var manualInputLayout: TextInputLayout
    private lateinit var typeInput: MaterialAutoCompleteTextView
    private lateinit var valueInput: TextInputEditText
    private lateinit var targetInput: MaterialAutoCompleteTextView
    private lateinit var extraInput: TextInputEditText
    private lateinit var manualInput: TextInputEditText
    private lateinit var toggleManualButton: ImageButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnDelete: MaterialButton
    private lateinit var btnSave: MaterialButton

    companion object {
        /**
         * Rule types whose text has no value part, so the second part is read as the target and an
         * empty value is accepted.
         */
        private val VALUE_OPTIONAL_RULE_TYPES = setOf("MATCH")
        /**
         * Suggestions for the type dropdown only; Save never checks the typed type against this
         * list, so any text is accepted as a type.
         */
        private val DEFAULT_RULE_TYPES =
            listOf(
                "DOMAIN",
                "DOMAIN-SUFFIX",
                "DOMAIN-KEYWORD",
                "DOMAIN-WILDCARD",
                "DOMAIN-REGEX",
                "GEOSITE",
                "RULE-SET",
                "IP-CIDR",
                "IP-CIDR6",
                "IP-SUFFIX",
                "IP-ASN",
                "GEOIP",
                "SRC-GEOIP",
                "SRC-IP-ASN",
                "SRC-IP-CIDR",
                "SRC-IP-SUFFIX",
                "DST-PORT",
                "SRC-PORT",
                "IN-PORT",
                "IN-TYPE",
                "IN-USER",
                "IN-NAME",
                "PROCESS-NAME",
                "PROCESS-PATH",
                "PROCESS-NAME-REGEX",
                "PROCESS-PATH-REGEX",
                "PROCESS-NAME-WILDCARD",
                "PROCESS-PATH-WILDCARD",
                "UID",
                "NETWORK",
                "DSCP",
                "AND",
                "OR",
                "NOT",
                "SUB-RULE",
                "MATCH"
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_config_rule_edit, null)
        setContentView(view)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        val displayMetrics = context.resources.displayMetrics
        // The dialog takes 85% of the screen width, e.g. 1080 px wide gives 918 px, with height
        // fitted to content.
        val dialogWidth = (displayMetrics.widthPixels * 0.85f).toInt()
        window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val titleView = view.findViewById<TextView>(R.id.dialog_title)
        toggleManualButton = view.findViewById(R.id.btn_toggle_manual)
        val messageView = view.findViewById<TextView>(R.id.dialog_message)
        typeLayout = view.findViewById(R.id.input_rule_type_layout)
        valueLayout = view.findViewById(R.id.input_rule_value_layout)
        targetLayout = view.findViewById(R.id.input_rule_target_layout)
        extraLayout = view.findViewById(R.id.input_rule_extra_layout)
        manualInputLayout = view.findViewById(R.id.input_rule_manual_layout)
        typeInput = view.findViewById(R.id.input_rule_type)
        valueInput = view.findViewById(R.id.input_rule_value)
        targetInput = view.findViewById(R.id.input_rule_target)
        extraInput = view.findViewById(R.id.input_rule_extra)
        manualInput = view.findViewById(R.id.input_rule_manual)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnDelete = view.findViewById(R.id.btn_delete)
        btnSave = view.findViewById(R.id.btn_save)

        titleView.setText(titleResId)
        messageView.setText(R.string.config_rules_edit_hint)

        typeInput.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, DEFAULT_RULE_TYPES))
        targetInput.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, availableRuleTargets))
        typeInput.setOnClickListener { typeInput.showDropDown() }
        // Opening the list on focus as well as on click means keyboard focus or a first tap both
        // show the choices.
        typeInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) typeInput.showDropDown() }
        targetInput.setOnClickListener { targetInput.showDropDown() }
        targetInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) targetInput.showDropDown() }

        populateInitialValues(initialValue)
        manualInput.setText(initialValue)
        toggleManualMode(null, false)
        // Logical rules cannot be edited field by field, so they open in manual mode.
        val firstRuleType = RuleText.split(initialValue).firstOrNull().orEmpty().uppercase(Locale.ROOT)
        // The first part is upper-cased with Locale.ROOT, so a lower-case "and" still counts as
        // logical. The manual field already holds initialValue, so this call mainly swaps the
        // visible inputs.
        if (firstRuleType in RuleText.LOGICAL_TYPES) {
            toggleManualMode(initialValue, true)
        }

        // Delete is offered only when the caller asks for it; onDelete may still be null, in which
        // case the button just closes the dialog.
        btnDelete.isVisible = showDelete
        toggleManualButton.setOnClickListener { toggleManualMode(null, !isManualMode) }
        btnCancel.setOnClickListener { dismiss() }
        btnDelete.setOnClickListener {
            onDelete?.invoke()
            dismiss()
        }
        btnSave.setOnClickListener {
            val value = if (isManualMode) {
                val value = manualInput.text?.toString()?.trim().orEmpty()
                when {
                    value.isEmpty() -> {
                        Toast.makeText(context, R.string.config_rules_manual_hint, Toast.LENGTH_SHORT).show()
                        null
                    }
                    // Manual text needs a type plus at least one more part and no blank part, so
                    // "MATCH" alone or "DOMAIN,,DIRECT" is rejected here.
                    RuleText.split(value).size < 2 || RuleText.split(value).any { it.isEmpty() } -> {
                        showFieldError(manualInputLayout, manualInput, R.string.config_rules_manual_invalid)
                        null
                    }
                    // The target check is skipped for SUB-RULE, when RuleText.target returns null
                    // and when no target list was supplied; otherwise a target outside
                    // availableRuleTargets is rejected.
                    run {
                        val type = RuleText.split(value).first().uppercase(Locale.ROOT)
                        val target = RuleText.target(value)
                        target != null &&
                            type != "SUB-RULE" &&
                            availableRuleTargets.isNotEmpty() &&
                            !availableRuleTargets.contains(target)
                    } -> {
                        showFieldError(manualInputLayout, manualInput, R.string.config_rules_target_unknown)
                        null
                    }
                    else -> value
                }
            } else {
                // Checks run in order and stop at the first failure, so each press marks at most
                // one field, after earlier errors are cleared.
                clearFieldErrors()
                val rawType = typeInput.text?.toString()?.trim().orEmpty()
                val type = rawType.uppercase(Locale.ROOT)
                val value = valueInput.text?.toString()?.trim().orEmpty()
                val target = targetInput.text?.toString()?.trim().orEmpty()
                val extras = extraInput.text?.toString()?.trim().orEmpty()
                when {
                    rawType.isEmpty() -> {
                        showFieldError(typeLayout, typeInput, R.string.config_rules_type_required)
                        null
                    }
                    target.isEmpty() -> {
                        showFieldError(targetLayout, targetInput, R.string.config_rules_target_required)
                        null
                    }
                    type != "SUB-RULE" && availableRuleTargets.isNotEmpty() && !availableRuleTargets.contains(target) -> {
                        showFieldError(targetLayout, targetInput, R.string.config_rules_target_unknown)
                        null
                    }
                    // A comma inside a plain value would add a part to the joined rule and shift
                    // the target, so commas are allowed only for logical types.
                    type !in RuleText.LOGICAL_TYPES && value.contains(',') -> {
                        showFieldError(valueLayout, valueInput, R.string.config_rules_value_comma)
                        null
                    }
                    // An empty value passes only for MATCH, which then joins as type and target
                    // alone.
                    value.isEmpty() && type !in VALUE_OPTIONAL_RULE_TYPES -> {
                        showFieldError(valueLayout, valueInput, R.string.config_rules_value_required)
                        null
                    }
                    else -> buildList {
                        add(rawType)
                        if (value.isNotEmpty() && type !in VALUE_OPTIONAL_RULE_TYPES) {
                            add(value)
                        }
                        add(target)
                        if (extras.isNotEmpty()) {
                            add(extras)
                        }
                    }.joinToString(",")
                }
            }
            // A null result means a check failed; the dialog stays open with the error shown.
            if (value != null) {
                onSave(value)
                dismiss()
            }
        }

        // Theming is wrapped so that any failure is only logged and the dialog keeps the layout's
        // default colours.
        try {
            // Only probes the dark mode setting; failures are ignored.
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            val preferences = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = preferences.getString("theme_color_id", null)
            var themeColor = ThemeColorManager.ThemeColor.BLUE
            if (colorId != null) {
                // An unknown or missing stored colour id falls back to BLUE.
                themeColor = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId } ?: themeColor
            }
            var accentColor = themeColor.lightColor
            // Only the CUSTOM colour reads a stored value, and that stored value replaces the
            // enum's own light colour.
            if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                accentColor = preferences.getInt("theme_color_custom_light", accentColor)
            }
            // Masking with 0x33ffffff keeps the accent's RGB and caps alpha at 0x33. An opaque
            // 0xFF2196F3 becomes a translucent 0x332196F3 ripple.
            val rippleColor = ColorStateList.valueOf(0x33ffffff and accentColor)

            btnSave.setTextColor(accentColor)
            btnSave.iconTint = ColorStateList.valueOf(accentColor)
            btnSave.rippleColor = rippleColor
            // Delete is tinted with the error colour so it stands apart from Save.
            btnDelete.setTextColor(context.getColor(R.color.fly_error))
            applyToDialog(this)
        } catch (e: Exception) {
            Log.w("ConfigRuleEditDialog", "Failed to apply theme color", e)
        }

        // Taps outside the dialog do not close it, so a half-edited rule is not lost by accident.
        setCanceledOnTouchOutside(false)
    }

    /**
     * Resets all five layouts, including the manual one, so no stale message survives a new
     * form-mode save or a return to the form.
     */
    private fun clearFieldErrors() {
        typeLayout.error = null
        valueLayout.error = null
        targetLayout.error = null
        extraLayout.error = null
        manualInputLayout.error = null
    }

    /**
     * Shows the message in two places: on the field's layout and as a toast. Focus moves to the
     * anchor when one is given.
     */
    private fun showFieldError(
        layout: TextInputLayout,
        anchor: TextView?,
        messageResId: Int
    ) {
        layout.error = context.getString(messageResId)
        anchor?.requestFocus()
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Empty parts are dropped first, so the indexes count only non-empty parts.
     * "GEOIP,LAN,DIRECT,no-resolve" gives value LAN, target DIRECT and extras no-resolve. For
     * MATCH the second part is the target instead. Parts past the target are rejoined with commas
     * into the single extras field.
     */
    private fun populateInitialValues(initialValue: String) {
        val parts = RuleText.split(initialValue).filter { it.isNotEmpty() }
        val rawType = parts.getOrNull(0).orEmpty()
        val type = rawType.uppercase(Locale.ROOT)
        val value: String
        val target: String
        val extras: String
        if (type in VALUE_OPTIONAL_RULE_TYPES) {
            value = ""
            target = parts.getOrNull(1).orEmpty()
            extras = if (parts.size > 2) parts.subList(2, parts.size).joinToString(",") else ""
        } else {
            value = parts.getOrNull(1).orEmpty()
            target = parts.getOrNull(2).orEmpty()
            extras = if (parts.size > 3) parts.subList(3, parts.size).joinToString(",") else ""
        }

        if (rawType.isNotEmpty()) {
            // Passing false to setText skips the dropdown filtering, so filling a field does not
            // pop up its list. Type and target are overwritten only when non-empty, while value
            // and extras are always replaced.
            typeInput.setText(rawType, false)
        }
        valueInput.setText(value)
        if (value.isNotEmpty()) {
            // The cursor is placed at the end of the value so the user can continue typing there.
            valueInput.setSelection(value.length)
        }
        if (target.isNotEmpty()) {
            targetInput.setText(target, false)
        }
        extraInput.setText(extras)
    }

    /**
     * Returns early when already in the requested mode, so repeated calls do not rebuild the text.
     * Entering manual mode with a null initialValue rebuilds the line from the form fields in
     * type, value, target, extras order. If the type field is empty, the manual text is left
     * unchanged. Leaving manual mode parses the manual text back into the form.
     */
    private fun toggleManualMode(initialValue: String?, manual: Boolean) {
        if (isManualMode == manual) return
        var manualValue = initialValue
        if (manual) {
            if (manualValue == null) {
                val type = typeInput.text?.toString()?.trim().orEmpty()
                if (type.isEmpty()) {
                    manualValue = null
                } else {
                    val normalizedType = type.uppercase(Locale.ROOT)
                    val value = valueInput.text?.toString()?.trim().orEmpty()
                    val target = targetInput.text?.toString()?.trim().orEmpty()
                    val extras = extraInput.text?.toString()?.trim().orEmpty()
                    manualValue = buildList {
                        add(type)
                        if (normalizedType in VALUE_OPTIONAL_RULE_TYPES) {
                            if (value.isNotEmpty()) {
                                add(value)
                            }
                        } else if (value.isNotEmpty()) {
                            add(value)
                        }
                        if (target.isNotEmpty()) {
                            add(target)
                        }
                        if (extras.isNotEmpty()) {
                            add(extras)
                        }
                    }.joinToString(",")
                }
            }
            // Only a non-empty line replaces the manual text, with the cursor moved to its end.
            if (!manualValue.isNullOrEmpty()) {
                manualInput.setText(manualValue)
                manualInput.setSelection(manualInput.text?.length ?: 0)
            }
        } else {
            populateInitialValues(manualInput.text?.toString()?.trim().orEmpty())
        }

        // The flag is set only after the text has moved, because Save reads it to pick which
        // inputs to validate.
        isManualMode = manual
        val showForm = !manual
        typeLayout.isVisible = showForm
        valueLayout.isVisible = showForm
        targetLayout.isVisible = showForm
        extraLayout.isVisible = showForm
        manualInputLayout.isVisible = manual
        // Icon and content description always describe the action the next tap performs, so screen
        // readers announce the target mode.
        toggleManualButton.setImageResource(
            if (manual) R.drawable.ic_rule_manual_exit else R.drawable.ic_rule_manual
        )
        toggleManualButton.contentDescription = context.getString(
            if (manual) R.string.config_rules_toggle_form else R.string.config_rules_toggle_manual
        )
        // Errors are cleared only on the way back to the form, so messages from earlier saves do
        // not reappear on the restored fields.
        if (!manual) clearFieldErrors()
    }
}
