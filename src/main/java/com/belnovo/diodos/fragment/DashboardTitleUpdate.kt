/*
 * Sets the dashboard title from the directly read active profile.
 */
package com.belnovo.diodos.fragment

import android.util.Log

/**
 * Dashboard title update.
 */
internal suspend fun DashboardNewFragment.updateDashboardTitle() {
    try {
        val activeProfile = getActiveProfileDirectly()
        applyActiveProfile(activeProfile)
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to update dashboard title", e)
        // On failure the title becomes "Diodos", and any titleTransition's centre title copies its
        // left title.
        dashboardTitle?.let { title ->
            title.text = "Diodos"
            titleTransition?.let { transition ->
                transition.centerTitle.text = transition.leftTitle.text
            }
        }
    }
}
