/*
 * Click handlers that get their views, dialogs and callbacks through the constructor and do all
 * their work in onClick. Most of them validate input first. When input fails, they keep the dialog
 * open and show a toast or error text. On success they store or report the result through the
 * objects they were given, and where there is a dialog they dismiss it. None of them keeps state
 * between clicks beyond what it writes to those objects.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.belnovo.diodos.activity.ConfigGroupEditActivity
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.design.view.LiquidSwitch
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.PosterDashboardController
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A null existing means a new collection is created. A non-null one is edited in place under the
 * same id.
 */
class CollectionEditClickListener(private val sheet: ProxySettingsSheet, private val dialog: BottomSheetDialog, private val existing: SubscriptionServer.SubscriptionConfig?, private val nameInput: TextInputEditText) : View.OnClickListener {
        override fun onClick(v: View) {
            val context = sheet.context as Context
            val name = nameInput.text?.toString()?.trim().orEmpty()
            // The name is trimmed first, so input made only of whitespace counts as empty. The
            // dialog stays open.
            if (name.isEmpty()) {
                Toast.makeText(context, R.string.collection_must_have_name, Toast.LENGTH_SHORT).show()
                return
            }
            @Suppress("UNCHECKED_CAST")
            val icons = sheet.onProxyIcons as Set<String>
            // At least one selected filter id is required, and the set becomes the collection's
            // subscriptionRefs.
            if (icons.isEmpty()) {
                Toast.makeText(context, R.string.collection_must_pick_one, Toast.LENGTH_SHORT).show()
                return
            }

            try {
                // Any cast inside this try that fails is caught below and reported as a failed
                // save.
                val mode = sheet.mode as SubscriptionServer
                if (existing == null) {
                    mode.createSubscription(
                        name = name,
                        targetFormat = sheet.onDisplayMode as OutputFormat,
                        entityType = SubscriptionServer.EntityType.COLLECTION,
                        subscriptionRefs = icons.toList(),
                        operators = sheet.onSort as OperatorChain
                    )
                    Toast.makeText(context, R.string.collection_save_success, Toast.LENGTH_SHORT).show()
                } else {
                    // copy keeps the existing id and all other fields, and replaces only the four
                    // edited ones.
                    val updated = existing.copy(
                        name = name,
                        targetFormat = sheet.onDisplayMode as OutputFormat,
                        subscriptionRefs = icons.toList(),
                        operators = sheet.onSort as OperatorChain
                    )
                    val subscriptions = mode.subscriptions
                    // The map is updated and persisted only when the id is still present. A
                    // missing id throws through error, and the catch reports it as a failed save,
                    // leaving the dialog open.
                    val hit = if (subscriptions.containsKey(updated.id)) {
                        subscriptions[updated.id] = updated
                        mode.saveSubscription(updated)
                        true
                    } else {
                        false
                    }
                    if (!hit) error("Collection not found: ${existing.id}")
                    Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show()
                }
                // The dialog is dismissed only after a successful create or update, and before the
                // sheet's displayMode callback runs.
                dialog.dismiss()
                @Suppress("UNCHECKED_CAST")
                (sheet.displayMode as () -> Unit).invoke()
            } catch (e: Exception) {
                Log.e("CollectionEditDialog", "Save failed", e)
                Toast.makeText(context, R.string.collection_save_failed, Toast.LENGTH_SHORT).show()
            }
        }

    }

internal class ConfigGroupPickClickListener(private val activity: ConfigGroupEditActivity, private val state: ConfigGroupEditActivity.FieldState, private val options: List<String>, private val field: EditText) : View.OnClickListener {
        override fun onClick(v: View) {
            // The key "use" gets its own title, and every other field uses the proxies title.
            val title = activity.getString(
                if (state.spec.key == "use") R.string.config_group_edit_pick_use_title
                else R.string.config_group_edit_pick_proxies_title
            )
            // The field's current value, split by ConfigGroupEditActivity.lines, is passed to the
            // dialog as the selected entries.
            val selected = ConfigGroupEditActivity.lines(state.value)
            // The merged picks replace the field text; the field's own watcher updates the state.
            DiodosFormDialog(activity, title, options.map { DiodosMultiPickerDialog.Item(it, null) }, selected) { merged ->
                field.setText(merged.joinToString("\n"))
            }.show()
        }

    }

class LiquidSwitchToggleClickListener(private val toggle: LiquidSwitch, private val scope: CoroutineScope, private val onToggled: suspend CoroutineScope.() -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            // The switch is flipped before the coroutine starts, so onToggled sees the new checked
            // state. The click does not wait for the coroutine. If scope is already cancelled the
            // block does not run, but the switch stays flipped.
            toggle.isChecked = !toggle.isChecked
            scope.launch(Dispatchers.Main, block = onToggled)
        }

    }

class SpeedTestUrlSaveClickListener(private val group: RadioGroup, private val dialog: SpeedTestUrlOverrideDialog, private val input: EditText, private val errorText: TextView) : View.OnClickListener {
        override fun onClick(v: View) {
            val onSave = dialog.onSave
            // Choosing the none option clears the override by reporting false with a null URL,
            // without reading the input.
            if (group.checkedRadioButtonId == R.id.url_none) {
                onSave.invoke(false, null)
                dialog.dismiss()
                return
            }
            val url = input.text.toString().trim()
            // Only absolute http(s) URLs with a host are accepted.
            val valid = runCatching {
                val uri = Uri.parse(url)
                (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
                    !uri.host.isNullOrBlank()
            }.getOrDefault(false)
            if (!valid) {
                // On invalid input the error stays visible and the dialog stays open until a valid
                // URL or the none option is saved.
                errorText.setText(R.string.speed_test_url_invalid)
                errorText.visibility = View.VISIBLE
            } else {
                // The trimmed text, not the parsed Uri, is what gets saved.
                onSave.invoke(true, url)
                dialog.dismiss()
            }
        }

    }

class IpVisibilityClickListener(private val controller: PosterDashboardController, private val preferences: SharedPreferences, private val icon: ImageView, private val item: View) : View.OnClickListener {
        override fun onClick(v: View) {
            controller.ipVisible = !controller.ipVisible
            // apply writes in the background, so the new flag is in memory at once and reaches
            // disk later.
            preferences.edit().putBoolean("ip_visible", controller.ipVisible).apply()
            icon.setImageResource(
                if (controller.ipVisible) R.drawable.ic_baseline_visibility
                else R.drawable.ic_baseline_visibility_off
            )
            // The value view may be missing from item, in which case the text update is skipped.
            val value = item.findViewById<TextView>(R.id.poster_item_value)
            val ip = controller.lastIp.ifEmpty { controller.context.getString(R.string.poster_theme_ip_unavailable) }
            // A hidden address always shows five asterisks, whatever its length. An empty lastIp
            // shows the unavailable string instead.
            value?.text = if (!controller.ipVisible) "*****" else ip
        }

    }
