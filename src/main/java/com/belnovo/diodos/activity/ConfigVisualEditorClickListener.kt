/*
 * Routes clicks on the visual config editor to one of fourteen actions picked by classId, so one
 * listener class serves many buttons. Picker buttons build parallel label and value lists,
 * preselect the current value and pass a ConfigVisualEditorPickCallback that writes the choice
 * back. Link buttons open related editors with the profile id, toggles flip a show-all flag and
 * redraw, and the save button checks ports before it starts an asynchronous save on the
 * activity's lifecycle scope.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.dialog.SimpleChoiceDialog
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.launch

/**
 * classId is fixed at construction. Values 0 to 12 each select one branch, and any other value
 * opens the proxy mode picker.
 */
class ConfigVisualEditorClickListener(
    private val activity: ConfigVisualEditorActivity,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (classId) {
            0 -> activity.confirmExit()
            1 -> {
                // Position i in the label list matches position i in the value list, and
                // ConfigVisualEditorPickCallback relies on this when it indexes both lists with
                // the chosen position.
                val logLevelLabels = listOf(
                    activity.getString(R.string.config_visual_log_debug),
                    activity.getString(R.string.config_visual_log_info),
                    activity.getString(R.string.config_visual_log_warning),
                    activity.getString(R.string.config_visual_log_error),
                    activity.getString(R.string.config_visual_log_silent)
                )
                val logLevelValues = listOf("debug", "info", "warning", "error", "silent")
                val currentIndex = logLevelValues.indexOfFirst { it == activity.currentLogLevel }
                // An unset or unknown log level preselects index 1. For example, a stored
                // "verbose" gives indexOfFirst -1, so the dialog opens on info.
                val safeIndex: Int = if (currentIndex >= 0) currentIndex else 1
                // The trailing classId 2 makes ConfigVisualEditorPickCallback write to the log
                // level field and its text.
                val dialog = SimpleChoiceDialog(
                    activity,
                    activity.getString(R.string.config_visual_log_level),
                    logLevelLabels,
                    safeIndex,
                    null,
                    ConfigVisualEditorPickCallback(
                        activity,
                        logLevelValues,
                        logLevelLabels,
                        2
                    )
                )
                dialog.show()
            }
            2 -> {
                val dnsModeLabels = listOf(
                    activity.getString(R.string.config_visual_dns_mode_fake_ip),
                    activity.getString(R.string.config_visual_dns_mode_redir_host)
                )
                val dnsModeValues = listOf("fake-ip", "redir-host")
                val currentIndex = dnsModeValues.indexOfFirst { it == activity.currentDnsMode }
                // An unmatched DNS mode falls back to index 0, fake-ip.
                val safeIndex: Int = if (currentIndex >= 0) currentIndex else 0
                // ConfigVisualEditorPickCallback classId 1 sends the choice to the DNS mode field
                // and its text.
                val dnsModeDialog = SimpleChoiceDialog(
                    activity,
                    activity.getString(R.string.config_visual_dns_mode),
                    dnsModeLabels,
                    safeIndex,
                    null,
                    ConfigVisualEditorPickCallback(
                        activity,
                        dnsModeValues,
                        dnsModeLabels,
                        1
                    )
                )
                dnsModeDialog.show()
            }
            3 -> {
                // Without a profile uuid the tap does nothing. The uuid is passed as a string
                // under extra_profile_uuid.
                val uuid = activity.profileUuid
                if (uuid != null) {
                    val intent = Intent(activity, ConfigProxiesEditorActivity::class.java).apply {
                        putExtra("extra_profile_uuid", uuid.toString())
                    }
                    activity.startActivity(intent)
                }
            }
            4 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    val intent = Intent(activity, ConfigRulesPreviewActivity::class.java).apply {
                        putExtra("extra_profile_uuid", uuid.toString())
                    }
                    activity.startActivity(intent)
                }
            }
            5 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    val intent = Intent(activity, ConfigGroupsEditorActivity::class.java).apply {
                        putExtra("extra_profile_uuid", uuid.toString())
                    }
                    activity.startActivity(intent)
                }
            }
            6 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    // Cases 6 and 7 open the same providers editor and differ only in
                    // extra_section: PROXY here and RULE below.
                    val intent = Intent(
                        activity,
                        ConfigProvidersEditorActivity::class.java
                    ).apply {
                        putExtra("extra_profile_uuid", uuid.toString())
                        putExtra("extra_section", "PROXY")
                    }
                    activity.startActivity(intent)
                }
            }
            7 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    val intent = Intent(
                        activity,
                        ConfigProvidersEditorActivity::class.java
                    ).apply {
                        putExtra("extra_profile_uuid", uuid.toString())
                        putExtra("extra_section", "RULE")
                    }
                    activity.startActivity(intent)
                }
            }
            8 -> {
                // Each show-all toggle flips its flag and then calls applyVisualStateToUi. Without
                // that call the screen would not match the flag.
                activity.showAllGeneralFields = !activity.showAllGeneralFields
                activity.applyVisualStateToUi()
            }
            9 -> {
                activity.showAllAdvancedFields = !activity.showAllAdvancedFields
                activity.applyVisualStateToUi()
            }
            10 -> {
                activity.showAllDnsFields = !activity.showAllDnsFields
                activity.applyVisualStateToUi()
            }
            11 -> {
                // A non-null script means a linked override already exists, so the dialog offers
                // deletion. Otherwise it offers creation. ConfigVisualEditorConfirmAction handles
                // each confirm, with classId 0 or 1.
                val script = activity.linkedOverrideScript
                val title = activity.getString(R.string.config_visual_linked_override)
                if (script != null) {
                    // If the framework color lookup throws, the title falls back to plain red.
                    val titleTextColor = try {
                        activity.resources.getColor(android.R.color.holo_red_light, activity.theme)
                    } catch (e: Exception) {
                        android.graphics.Color.RED
                    }
                    LanBackupDialogStyler.show(
                        activity,
                        title,
                        activity.getString(R.string.config_visual_linked_override_created_message),
                        activity.getString(R.string.config_visual_linked_override_delete_action),
                        activity.getString(android.R.string.cancel),
                        titleTextColor,
                        ConfigVisualEditorConfirmAction(activity, 0)
                    )
                } else {
                    LanBackupDialogStyler.show(
                        activity,
                        title,
                        activity.getString(R.string.config_visual_linked_override_create_message),
                        activity.getString(R.string.config_visual_linked_override_create_action),
                        activity.getString(android.R.string.cancel),
                        onConfirm = ConfigVisualEditorConfirmAction(activity, 1)
                    )
                }
            }
            12 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    // originalContent is read before any state changes and passed unchanged to
                    // attemptSave.
                    val originalContent = activity.originalContent
                    val currentSettings = activity.collectGeneralSettingsFromUi(activity.generalSettings)
                    // First check: each parsed port must be null or within 0 to 65535. The first
                    // port that fails, such as an HTTP port of 70000, has its label named in the
                    // toast, and the save stops.
                    val invalidPort = listOf(
                        currentSettings.port to R.string.config_visual_http_port,
                        currentSettings.socksPort to R.string.config_visual_socks_port,
                        currentSettings.mixedPort to R.string.config_visual_mixed_port,
                        currentSettings.redirPort to R.string.config_visual_redir_port,
                        currentSettings.tproxyPort to R.string.config_visual_tproxy_port
                    ).firstOrNull { (value, _) -> value != null && (value < 0 || value > 65535) }
                    if (invalidPort != null) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.config_proxy_edit_port_range, activity.getString(invalidPort.second)),
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    val portFields = listOf(
                        activity.portInput,
                        activity.socksPortInput,
                        activity.mixedPortInput,
                        activity.redirPortInput,
                        activity.tproxyPortInput
                    )
                    // Second check works on the raw field text. An empty field passes, but text
                    // such as "80a" fails toIntOrNull and blocks the save with a general
                    // invalid-port toast.
                    val hasInvalidRawPort = portFields.any { field ->
                        val raw = field.text?.toString()?.trim().orEmpty()
                        // Trimming first means a field holding only spaces counts as empty rather
                        // than invalid.
                        raw.isNotEmpty() && raw.toIntOrNull() == null
                    }
                    if (hasInvalidRawPort) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.config_visual_port_invalid),
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    // Settings are stored only after both checks pass, so a rejected save leaves
                    // generalSettings and dnsSettings unchanged.
                    activity.generalSettings = currentSettings
                    // The existing dnsSettings is passed as the base when the DNS values are
                    // collected from the UI.
                    activity.dnsSettings = activity.collectDnsSettingsFromUi(activity.dnsSettings)

                    // The loading state is shown before launch, and attemptSave runs in
                    // lifecycleScope, so it is cancelled if the activity is destroyed.
                    activity.showLoading(activity.getString(R.string.config_editor_saving))
                    activity.lifecycleScope.launch {
                        activity.attemptSaveCoroutine(originalContent, uuid)
                    }
                }
            }
            else -> {
                val modeLabels = listOf(
                    activity.getString(R.string.config_visual_mode_rule),
                    activity.getString(R.string.config_visual_mode_global),
                    activity.getString(R.string.config_visual_mode_direct)
                )
                val modeValues = listOf("rule", "global", "direct")
                val currentIndex = modeValues.indexOfFirst { it == activity.currentMode }
                // An unmatched mode preselects index 0, rule. ConfigVisualEditorPickCallback
                // classId 0 then writes the choice to currentMode.
                val safeIndex = if (currentIndex >= 0) currentIndex else 0
                val modeDialog = SimpleChoiceDialog(
                    activity,
                    activity.getString(R.string.config_visual_mode),
                    modeLabels,
                    safeIndex,
                    null,
                    ConfigVisualEditorPickCallback(
                        activity,
                        modeValues,
                        modeLabels,
                        0
                    )
                )
                modeDialog.show()
            }
        }
    }
}
