/*
 * Reapplies the active profile to the dashboard but skips the full UI redraw while a mode change
 * is in progress.
 */
package com.belnovo.diodos.fragment

/**
 * Lấy profile active từ ProfileManager, áp dụng lên fragment,
 * rồi updateUI() nếu không đang đổi mode.
 */
private suspend fun DashboardNewFragment.refreshActiveProfile() {
    if (!isAdded || context == null) {
        return
    }

    // Fetched only after the attach check, so a detached fragment never queries the manager.
    val activeProfile = profileManager.getActiveProfile()

    // Cập nhật UI theo profile active
    applyActiveProfile(activeProfile)

    // Nếu đang trong lúc đổi mode thì không cập nhật UI ở đây.
    if (!isModeChanging) {
        updateUI()
    }
}
