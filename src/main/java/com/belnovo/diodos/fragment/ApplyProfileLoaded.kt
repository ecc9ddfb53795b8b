/*
 * Uses the same guards as a profile change, but after a load it refreshes the IP card for a
 * pending proxy selection instead of the dashboard title.
 */
package com.belnovo.diodos.fragment

import android.util.Log

/**
 * Refreshes status, subscription info and the IP card after a profile has loaded.
 */
fun applyProfileLoaded(fragment: DashboardNewFragment) {
    if (!fragment.isAdded || fragment.context == null) return
    if (fragment.startButtonText == null || fragment.startButton == null) {
        Log.w("DashboardNewFragment", "UI components not initialized yet, skipping onProfileLoaded")
        return
    }
    fragment.updateStatus()
    fragment.updateSubscriptionInfoCard()
    fragment.refreshIpCardForPendingProxySelection()
}
