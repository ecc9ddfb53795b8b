/*
 * Builds the security settings screen by inflating a layout and filling it with a preference
 * screen bound to UiStore properties for the app lock and for hiding the app icon. User actions
 * become Request values sent through the inherited requests channel, and the listeners read the
 * store property to choose which request to send. Password, biometric and timeout options are
 * enabled only while the app lock is on. The timeout summary comes from the companion's mapping of
 * a millisecond value.
 */
package com.belnovo.diodos.design

import android.view.LayoutInflater
import android.view.View

import com.belnovo.diodos.activity.SecuritySettingsActivity
import com.belnovo.diodos.databinding.DesignSecuritySettingsBinding
import com.belnovo.diodos.design.preference.ClickablePreference
import com.belnovo.diodos.design.preference.OnChangedListener
import com.belnovo.diodos.design.preference.category
import com.belnovo.diodos.design.preference.clickable
import com.belnovo.diodos.design.preference.preferenceScreen
import com.belnovo.diodos.design.preference.switch
import com.belnovo.diodos.design.util.root
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore

class SecuritySettingsDesign(
    activity: SecuritySettingsActivity,
    internal val uiStore: UiStore,
    toggleHideAppIcon: (Boolean) -> Unit,

    ) : Design<SecuritySettingsDesign.Request>(activity) {

    enum class Request {
        SetupAppLock,
        ChangePassword,
        DisableAppLock,
        ShowTimeoutDialog,
        GoBack
    }

    /**
     * Assigned inside the preference builder during init, so it must not be read before
     * construction finishes.
     */
    internal lateinit var timeoutOption: ClickablePreference

    override val root: View
        get() = binding.root

    /**
     * Declared before the init block so it is already set when init runs. Passing false inflates
     * without attaching to the activity root; getRoot returns this view.
     */
    private val binding = DesignSecuritySettingsBinding
        .inflate(LayoutInflater.from(activity), activity.root, false)

    init {
        binding.backButton.setOnClickListener {
            // trySend does not suspend, so it can be called directly from a click listener.
            requests.trySend(Request.GoBack)
        }

        val screen = preferenceScreen(activity) {

            category(R.string.app_lock_category)

            // This first listener is replaced further down once the dependent options exist.
            val enableOption = switch(uiStore::appLockEnabled, R.string.app_lock_title, R.string.app_lock_summary) {
                listener = OnChangedListener {
                    if (uiStore.appLockEnabled) {
                        requests.trySend(Request.SetupAppLock)
                    } else {
                        requests.trySend(Request.DisableAppLock)
                    }
                }
            }

            val changePasswordOption = clickable(
                title = R.string.change_password_title,
                summary = R.string.change_password_summary
            ) {
                clicked {
                    requests.trySend(Request.ChangePassword)
                }
                // Captures the lock state only at build time; the replacement listener keeps it
                // current afterwards.
                enabled = uiStore.appLockEnabled
            }

            val biometricOption = switch(uiStore::appLockBiometricEnabled, R.string.biometric_unlock_title, R.string.biometric_unlock_summary) {
                enabled = uiStore.appLockEnabled
            }

            timeoutOption = clickable(
                title = R.string.lock_timeout_title,
                summary = getTimeoutSummaryResId(uiStore.appLockTimeout)
            ) {
                clicked {
                    requests.trySend(Request.ShowTimeoutDialog)
                }
                enabled = uiStore.appLockEnabled
            }

            // Replaced once the dependent options exist, so they follow the lock state
            enableOption.listener = OnChangedListener {
                if (uiStore.appLockEnabled) {
                    requests.trySend(Request.SetupAppLock)
                } else {
                    requests.trySend(Request.DisableAppLock)
                }
                // After every toggle, the three dependent options are set to match the stored lock
                // state.
                changePasswordOption.enabled = uiStore.appLockEnabled
                biometricOption.enabled = uiStore.appLockEnabled
                timeoutOption.enabled = uiStore.appLockEnabled
            }


            category(R.string.privacy_category)
            switch(uiStore::hideAppIcon, R.string.hide_app_icon_title, R.string.hide_app_icon_summary) {
                listener = OnChangedListener {
                    // Passes the stored value to the callback, not the switch's own state.
                    toggleHideAppIcon.invoke(uiStore.hideAppIcon)
                }
            }
        }

        binding.content.addView(screen.root)
    }

    companion object {
        @JvmStatic
        fun getTimeoutSummaryResId(timeoutMs: Long): Int {
            // Exact matches only. For example, 300_000 maps to the 5-minute string, and any other
            // value such as 120_000 falls back to that same string.
            return when (timeoutMs) {
                60_000L -> R.string.timeout_1_minute
                300_000L -> R.string.timeout_5_minutes
                600_000L -> R.string.timeout_10_minutes
                1_800_000L -> R.string.timeout_30_minutes
                3_600_000L -> R.string.timeout_1_hour
                else -> R.string.timeout_5_minutes
            }
        }
    }
}
