/*
 * Refreshes the IP card five seconds later, checking attachment again after the wait because the
 * fragment may detach during it.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.delay

/**
 * Đợi 5 giây rồi refresh IP card, nếu fragment vẫn còn gắn vào context.
 */
private suspend fun DashboardNewFragment.refreshIpAfterDelay() {
    delay(5000L)
    if (isAdded && context != null) {
        refreshIpAddressCard()
    }
}
