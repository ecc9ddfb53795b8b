/*
 * Waits 500 ms, then clears isModeChanging on the fragment.
 */
package com.belnovo.diodos.fragment

internal suspend fun DashboardNewFragment.clearModeChangingAfterDelay() {
        kotlinx.coroutines.delay(500)
        isModeChanging = false
    }
