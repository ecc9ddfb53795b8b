/*
 * When the service is recreated, refreshes the status display, and silently skips the refresh when
 * the fragment is detached or its start button views are missing.
 */
package com.belnovo.diodos.fragment

/**
 * After guard checks, refreshes status UI when the Clash service is recreated.
 */
fun applyServiceRecreated(fragment: DashboardNewFragment) {
    if (!fragment.isAdded || fragment.context == null) return
    if (fragment.startButtonText == null || fragment.startButton == null) return
    fragment.updateStatus()
}
