/*
 * Refreshes the status, the subscription card and the dashboard title after a profile change, but
 * only once the fragment is attached and its start button views exist.
 */
package com.belnovo.diodos.fragment

import android.util.Log

/**
 * Refreshes status, subscription info and dashboard title after the profile changes.
 */
fun applyProfileChange(fragment: DashboardNewFragment) {
    if (!fragment.isAdded || fragment.context == null) return
    if (fragment.startButtonText == null || fragment.startButton == null) {
        Log.w("DashboardNewFragment", "UI components not initialized yet, skipping onProfileChanged")
        return
    }
    fragment.updateStatus()
    fragment.updateSubscriptionInfoCard()
    fragment.updateDashboardTitle()
}
