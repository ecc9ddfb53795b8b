/*
 * Security settings screen reached from Settings: app lock (set up, change password, disable,
 * biometric unlock, lock timeout) and hiding the launcher icon. SecuritySettingsDesign draws the
 * preferences and sends its requests, which main handles one at a time until the activity ends.
 */
package com.belnovo.diodos.activity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.design.SecuritySettingsDesign
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.dialog.LockTimeoutDialog
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.util.ThemeManager
import kotlinx.coroutines.isActive

class SecuritySettingsActivity : BaseActivity(), ThemeManager.OnThemeChangeListener {

    val appLockManager: AppLockManager by lazy { AppLockManager.getInstance(this) }
    lateinit var securityDesign: SecuritySettingsDesign

    override suspend fun main() {
        ThemeManager.initializeTheme(this)
        securityDesign = SecuritySettingsDesign(this, uiStore) { hide -> setLauncherIconHidden(hide) }
        setContentDesign(securityDesign)

        while (isActive) {
            when (securityDesign.requests.receive()) {
                SecuritySettingsDesign.Request.SetupAppLock ->
                    startActivity(Intent(this, AppLockSetupActivity::class.java))
                SecuritySettingsDesign.Request.ChangePassword ->
                    startActivity(Intent(this, AppLockSetupActivity::class.java).putExtra("change_password", true))
                SecuritySettingsDesign.Request.DisableAppLock -> confirmDisableAppLock()
                SecuritySettingsDesign.Request.ShowTimeoutDialog -> {
                    // SharedFunction 15 stores the choice and refreshes the timeout summary.
                    @Suppress("UNCHECKED_CAST")
                    val onSelected = SharedFunction(15, this) as (Long) -> Unit
                    LockTimeoutDialog(this, uiStore.appLockTimeout, onSelected).show()
                }
                SecuritySettingsDesign.Request.GoBack -> finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
        // Setup left without a password: the switch goes back off.
        if (::securityDesign.isInitialized && uiStore.appLockEnabled && uiStore.appLockPassword.isEmpty()) {
            uiStore.appLockEnabled = false
            recreate()
        }
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onThemeChanged(isDarkMode: Boolean) {
        recreate()
    }

    /**
     * The switch has already stored false; confirming also drops the password, cancelling turns
     * the lock back on.
     */
    private fun confirmDisableAppLock() {
        var confirmed = false
        val dialog = DisableAppLockDialog(this) {
            confirmed = true
            uiStore.appLockEnabled = false
            uiStore.appLockPassword = ""
        }
        dialog.setOnDismissListener {
            if (!confirmed) {
                uiStore.appLockEnabled = true
                recreate()
            }
        }
        dialog.show()
    }

    /** Hides or shows the launcher entry, the activity-alias that carries the LAUNCHER filter. */
    private fun setLauncherIconHidden(hide: Boolean) {
        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.belnovo.diodos.MainActivityAlias"),
            if (hide) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
