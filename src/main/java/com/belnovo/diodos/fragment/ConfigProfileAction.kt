/*
 * Profile-menu actions for one profile, chosen by kind: 1 activates it, 2 submits (commits) it,
 * 3 updates it from its URL, 4 edits its name, link and update interval, 5 opens its content in
 * the editor, 6 duplicates it, 7 exports it to a file, 8 opens its rule overrides, 9 its
 * providers and 10 asks to delete it.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.belnovo.diodos.activity.ConfigEditorActivity
import com.belnovo.diodos.activity.ProvidersActivity
import com.belnovo.diodos.activity.RuleOverrideActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

class ConfigProfileAction(
    private val fragment: ConfigFragment,
    private val profile: Profile,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val context = fragment.requireContext()
        when (kind) {
            1 -> fragment.onProfileClick(profile)
            2 -> fragment.launch { CommitProfileTask(fragment, profile.uuid).run() }
            3 -> fragment.updateProfile(profile)
            4 -> showEditDialog()
            5 -> fragment.startActivity(
                Intent(context, ConfigEditorActivity::class.java)
                    .putExtra("extra_profile_uuid", profile.uuid.toString())
            )
            6 -> fragment.launch { fragment.duplicateProfile(profile) }
            7 -> {
                // The export launcher reads currentExportProfile when the document is created.
                fragment.currentExportProfile = profile
                fragment.fileExportLauncher.launch("${profile.name}.yaml")
            }
            8 -> fragment.startActivity(
                Intent(context, RuleOverrideActivity::class.java)
                    .putExtra(RuleOverrideActivity.EXTRA_PROFILE_UUID, profile.uuid.toString())
            )
            10 -> fragment.onProfileDeleteClick(profile)
            else -> fragment.startActivity(Intent(context, ProvidersActivity::class.java))
        }
    }

    /**
     * Name always; link and interval (in whole hours) only for URL profiles. The edit is saved
     * through ProfileEditSaver, which keeps the icon URL as it is.
     */
    private fun showEditDialog() {
        val context = fragment.requireContext()
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val isUrl = profile.type == Profile.Type.URL
        val nameEdit = EditText(context).apply {
            hint = context.getString(R.string.config_name)
            setText(profile.name)
        }
        val urlEdit = EditText(context).apply {
            hint = context.getString(R.string.subscription_link)
            setText(profile.source)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val intervalEdit = EditText(context).apply {
            hint = context.getString(R.string.profile_update_interval_hours)
            setText((profile.interval / 3600000).toString())
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(nameEdit)
            if (isUrl) {
                addView(urlEdit)
                addView(intervalEdit)
            }
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.edit)
            .setView(form)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = nameEdit.text.toString().trim().ifEmpty { profile.name }
                val source = if (isUrl) urlEdit.text.toString().trim() else profile.source
                val hours = intervalEdit.text.toString().toLongOrNull() ?: (profile.interval / 3600000)
                val interval = if (isUrl) hours * 3600000 else profile.interval
                ProfileEditSaver(fragment, profile).invoke(name, source, interval, profile.iconUrl)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
