/*
 * Routes one checked-change callback to one of seven screens, chosen by caseId at construction.
 * The owner is then cast to the type that case expects, so a mismatched pair throws
 * ClassCastException on the first toggle. Each case does one of three things: stores the flag in
 * preferences, records it on a form field, or copies an immutable config with the new flag and
 * saves it. Any caseId above 5 reaches the AI conversation settings branch.
 */
package com.belnovo.diodos.activity

import android.widget.CompoundButton
import com.belnovo.diodos.agent.AiConversationSettingsActivity

/** Checked-change listener shared by several settings screens; [caseId] selects the screen. */
class SharedCheckedChangeListener(val caseId: Int, val owner: Any) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (caseId) {
            0 -> {
                val activity = owner as IperfActivity
                // The stored flag is written before the server is started or stopped, so the
                // preference follows the switch whatever those calls do.
                activity.prefs.edit().putBoolean("server_enabled", checked).apply()
                if (checked) {
                    activity.startServer()
                } else {
                    activity.stopServer()
                }
            }
            1 -> {
                val state = owner as ConfigGroupEditActivity.FieldState
                // Cases 1 and 2 keep the boolean as its text form, "true" or "false", and set
                // touched first on the two FieldState types.
                state.touched = true
                state.value = checked.toString()
            }
            2 -> {
                val state = owner as ConfigProviderEditActivity.FieldState
                state.touched = true
                state.value = checked.toString()
            }
            3 -> {
                val activity = owner as ProxyIconsActivity
                // copy changes only enabled and keeps the other fields. The new config is assigned
                // before saveConfig so the save sees it.
                activity.currentConfig = activity.currentConfig.copy(enabled = checked)
                activity.saveConfig()
            }
            4 -> {
                val activity = owner as RuleOverrideActivity
                activity.overrideData = activity.overrideData.copy(checked)
                activity.saveOverrideData()
            }
            5 -> {
                val activity = owner as ThemeSettingsActivity
                // The current slider value is converted again so that updateUiScale gets the scale
                // and the new flag together.
                activity.updateUiScale(ThemeSettingsActivity.sliderProgressToScale(activity.uiScaleSlider.value), checked)
            }
            else -> {
                val activity = owner as AiConversationSettingsActivity
                activity.agentStore.prefs.edit().putBoolean("auto_retry_enabled", checked).apply()
                activity.updateRetryCountVisibility()
            }
        }
    }
}
