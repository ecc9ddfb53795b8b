/*
 * Waits ten seconds, then ends the frontend process on the IO dispatcher if lightweight mode is
 * on.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.service.store.ServiceStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun GeoIPService.onAppBackground() {
    // wait 10 seconds before checking whether lightweight mode is on
    delay(10000)

    // The cast throws if geoCache is not a ServiceStore.
    if ((geoCache as ServiceStore).lightweightMode) {
        // terminate frontend process if app is still in background
        withContext(Dispatchers.IO) {
            killFrontendProcess()
        }
    }
}
