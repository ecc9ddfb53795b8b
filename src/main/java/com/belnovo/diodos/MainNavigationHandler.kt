/*
 * Turns each navigation Request from the main design into an action on MainActivity: it can toggle
 * the Clash service, switch the visible fragment or open another activity. Fragment switches go
 * through modernDesign when useModernNavigation is set and modernDesign exists, and through
 * mainDesign otherwise. Each path then marks the matching navigation item. The modern design uses
 * a string key and the bottom bar uses an index (0 dashboard, 1 config, 2 proxy, 3 settings).
 * Dashboard, Configuration, Proxies and ModernSettings first run checkAppLock whenever an
 * appLockManager is present.
 */
package com.belnovo.diodos

import android.content.Intent
import com.belnovo.diodos.activity.ProvidersActivity
import com.belnovo.diodos.design.FlyMainDesign.Request
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.fragment.SettingsFragment
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.launch

/**
 * Handle the process of main navigation actions
 */
suspend fun MainActivity.handleMainNavigation(req: Request) {
    when (req) {
        Request.ToggleService -> {
            val activity = MainActivity.currentInstance
            val isVPNRunning = getActualClashRunning()
            val isDashboard = findVisibleMainFragment() is DashboardNewFragment
            
            // Picks stop or start from getActualClashRunning(). isServiceStopping is set before either
            // call, so checks such as checkServiceStateDelayed see the intended direction while
            // the service changes.
            if (getActualClashRunning()) {
                // Set service stopping flag before stopping
                isServiceStopping = true
                // Update immediately - stopping means it's about to be off
                if (useModernNavigation) {
                    // In the modern layout the toggle turns off at once, before stopClashService
                    // is called. The start path has no early update, so the toggle only turns on
                    // later in fetchOnStarted.
                    modernDesign?.updateServiceToggleState(false, false)
                }
                stopClashService()
            } else {
                // Clear service stopping flag before starting
                isServiceStopping = false
                startClash()
            }
            
            // Run follow-up in a separate coroutine
            launch {
                // checkServiceStateDelayed runs in its own coroutine launched on the activity, so
                // this handler returns without waiting for it.
                checkServiceStateDelayed()
            }
        }
        // OpenProxy does the same switch as Proxies, but skips the app lock check.
        Request.OpenProxy -> {
            if (useModernNavigation && modernDesign != null) {
                // For modern UI, just switch fragment
                modernDesign?.switchFragment(this@handleMainNavigation, ProxyFragment())
                modernDesign?.updateNavigationSelection("proxy")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, ProxyFragment())
                mainDesign.updateBottomNavigation(2)
            }
        }
        // OpenConfig mirrors Configuration without the app lock check.
        Request.OpenConfig -> {
            if (useModernNavigation && modernDesign != null) {
                modernDesign?.switchFragment(this@handleMainNavigation, ConfigFragment())
                modernDesign?.updateNavigationSelection("config")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, ConfigFragment())
                mainDesign.updateBottomNavigation(1)
            }
        }
        Request.OpenProviders -> {
            // Providers opens a separate activity rather than a fragment, so no navigation item is
            // updated.
            val intent = Intent(this@handleMainNavigation, ProvidersActivity::class.java)
            startActivity(intent)
        }
        Request.OpenLogs -> {
            // Placeholder for future implementation
            showToast(getString(R.string.logs_not_implemented))
        }
        Request.OpenSettings -> {
            // This switch always goes through mainDesign and leaves the selection unchanged, even
            // in the modern layout. ModernSettings is the variant that follows
            // useModernNavigation.
            mainDesign.switchFragment(this@handleMainNavigation, SettingsFragment())
        }
        Request.OpenHelp -> {
            // Placeholder for future implementation
            showToast(getString(R.string.help_not_implemented))
        }
        Request.Dashboard -> {
            // Check app lock only when navigating TO dashboard
            if (appLockManager != null) {
                // The lock check runs before the new fragment is created and shown.
                checkAppLock()
            }
            // modernDesign is null-checked as well, because useModernNavigation alone does not
            // ensure it exists. When it is missing, the mainDesign path is used.
            if (useModernNavigation && modernDesign != null) {
                modernDesign?.switchFragment(this@handleMainNavigation, DashboardNewFragment())
                modernDesign?.updateNavigationSelection("dashboard")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, DashboardNewFragment())
                mainDesign.updateBottomNavigation(0)
            }
        }
        Request.Configuration -> {
            // Check app lock only when navigating TO configuration
            if (appLockManager != null) {
                checkAppLock()
            }
            if (useModernNavigation && modernDesign != null) {
                modernDesign?.switchFragment(this@handleMainNavigation, ConfigFragment())
                modernDesign?.updateNavigationSelection("config")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, ConfigFragment())
                mainDesign.updateBottomNavigation(1)
            }
        }
        Request.Proxies -> {
            // Check app lock only when navigating TO proxies
            if (appLockManager != null) {
                checkAppLock()
            }
            if (useModernNavigation && modernDesign != null) {
                modernDesign?.switchFragment(this@handleMainNavigation, ProxyFragment())
                modernDesign?.updateNavigationSelection("proxy")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, ProxyFragment())
                mainDesign.updateBottomNavigation(2)
            }
        }
        Request.ModernSettings -> {
            // Check app lock only when navigating TO settings
            if (appLockManager != null) {
                checkAppLock()
            }
            if (useModernNavigation && modernDesign != null) {
                modernDesign?.switchFragment(this@handleMainNavigation, SettingsFragment())
                modernDesign?.updateNavigationSelection("settings")
            } else {
                mainDesign.switchFragment(this@handleMainNavigation, SettingsFragment())
                mainDesign.updateBottomNavigation(3)
            }
        }
    }
}
