/*
 * Waits ten seconds, then ends the frontend process on the IO dispatcher if lightweight mode is
 * on.
 */
package com.belnovo.diodos.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ApplicationObserver.onAppBackground() {
    // wait 10 seconds before checking whether lightweight mode is on
    delay(10000)

    if (serviceStore.lightweightMode) {
        // terminate frontend process if app is still in background
        withContext(Dispatchers.IO) {
            killFrontendProcess()
        }
    }
}
