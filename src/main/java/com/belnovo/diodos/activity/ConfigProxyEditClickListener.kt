/*
 * Turns the proxy editor's button taps into actions on the shared ConfigProxyEditActivity. Each
 * listener is bound to one action code, reads and writes the activity's form state, and keeps no
 * state of its own. Saving runs in a fixed order: the name checks, then per-field checks in form
 * order, then serializing buildProxyMapForSave, then a block validity check. Only when all of
 * these pass does it set the result intent and finish. Import and discard hand off to dialogs
 * whose callbacks do the rest.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.Toast
import com.belnovo.diodos.SharedEditorCallback
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import java.util.ArrayList

/**
 * Click handler for the proxy editor's buttons; [clickAction] picks the action:
 * 0 toggles the group card, 1 opens the import-link dialog, 2 cancels,
 * 3 validates and saves, any other value opens the type picker.
 */
class ConfigProxyEditClickListener(
    val activity: ConfigProxyEditActivity,
    val clickAction: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (clickAction) {
            0 -> {
                // The new state is worked out from the current one: anything but VISIBLE
                // (INVISIBLE or GONE) counts as hidden, so the card gets shown.
                val show = activity.groupCard.visibility != View.VISIBLE
                activity.groupCard.visibility = if (show) View.VISIBLE else View.GONE
                activity.groupToggle.setImageResource(
                    if (show) R.drawable.ic_baseline_visibility
                    else R.drawable.ic_baseline_visibility_off
                )
            }
            1 -> {
                // The entered text goes to ConfigProxyEditCallback kind 1, which parses and
                // applies it; nothing changes here.
                LanBackupDialogStyler.show(
                    activity,
                    activity.getString(R.string.config_proxy_import_link_title),
                    activity.getString(R.string.config_proxy_import_link_message),
                    activity.getString(R.string.config_proxy_import_link_hint),
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                    positiveText = activity.getString(R.string.import_action),
                    negativeText = activity.getString(R.string.cancel),
                    onConfirm = ConfigProxyEditCallback(activity, 1)
                )
            }
            2 -> {
                // With no unsaved changes the editor closes at once and no result is set.
                if (!activity.hasUnsavedChanges()) {
                    activity.finish()
                    return
                }
                // Finishing is left to the dialog and its SharedEditorCallback kind 6, so this
                // branch itself never closes the activity.
                DisableAppLockDialog(activity, SharedEditorCallback(6, activity), 2).show()
            }
            3 -> {
                val nameState = activity.formState["name"]
                // A missing name state counts as empty text and fails the blank check. The
                // duplicate check compares the normalized name exactly against takenNames.
                val name = ConfigProxyEditActivity.normalizeScalarForSave(nameState?.value.orEmpty())
                val requiredFieldError = when {
                    name.isBlank() -> activity.getString(R.string.config_name_required)
                    name in activity.takenNames -> activity.getString(R.string.config_name_duplicate, name)
                    else -> run {
                        // Stop at the first shown field that misses a required value or holds a
                        // bad number or port. Switch fields may be left blank.
                        val ordered = activity.formOrder.mapNotNull { key -> activity.formState[key] }
                        // formOrder keys without a state are dropped. The lazy sequence stops at
                        // the first error, so the earliest shown field in form order decides the
                        // message.
                        ordered
                            .asSequence()
                            .filter { state ->
                                state.path != listOf("name") && activity.shouldShowField(state)
                            }
                            .firstNotNullOfOrNull { state ->
                                val normalized = ConfigProxyEditActivity.normalizeScalarForSave(state.value)
                                val required = state.required
                                val kind = state.editorKind
                                val label = state.label
                                // Only shown fields reach this check, because hidden ones were
                                // filtered out above, so their blanks never block saving.
                                if (required && normalized.isBlank() && kind != ConfigProxyEditActivity.EditorKind.SWITCH) {
                                    activity.getString(R.string.config_proxy_edit_field_required, label)
                                } else if (kind == ConfigProxyEditActivity.EditorKind.PORT && normalized.isNotBlank()) {
                                    // The PORT editor kind holds a whole number.
                                    val number = normalized.toLongOrNull()
                                    when {
                                        number == null -> activity.getString(R.string.config_proxy_edit_field_number, label)
                                        // Example: "abc" gives the number error; "0" or "70000" in
                                        // a field whose last path segment is port gives the range
                                        // error; "443" passes. Other numbers have no range limit.
                                        state.path.last() == "port" && number !in 1L..65535L -> activity.getString(R.string.config_proxy_edit_port_range, label)
                                        else -> null
                                    }
                                } else {
                                    null
                                }
                            }
                    }
                }
                if (requiredFieldError != null) {
                    Toast.makeText(activity, requiredFieldError, Toast.LENGTH_LONG).show()
                    return
                }

                val blockText = ConfigProxyEditActivity.dumpProxyBlock(activity.buildProxyMapForSave())
                // A block that is only whitespace after serializing is rejected before the
                // validity check.
                if (blockText.trim().isEmpty()) {
                    Toast.makeText(activity, R.string.config_editor_text_empty, Toast.LENGTH_SHORT).show()
                    return
                }
                // The failure toast always carries the generic unknown-error text, not a detail
                // from the check.
                if (!ConfigProxyEditActivity.isValidProxyBlock(blockText)) {
                    val firstError = activity.getString(R.string.unknown_error)
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.config_proxy_edit_save_failed, firstError),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // The caller gets back the index it passed, the saved block text and the chosen
                // groups. selectedGroups is copied into an ArrayList as putStringArrayListExtra
                // requires.
                activity.setResult(
                    Activity.RESULT_OK,
                    Intent().apply {
                        putExtra("extra_proxy_index", activity.proxyIndex)
                        putExtra("extra_proxy_block", blockText)
                        putStringArrayListExtra(
                            "extra_selected_groups",
                            ArrayList(activity.selectedGroups)
                        )
                    }
                )
                activity.finish()
            }
            // Code 4 and every unknown code open the type picker.
            4 -> activity.showTypePicker()
            else -> activity.showTypePicker()
        }
    }
}
