/*
 * Reads the current traffic info on the IO dispatcher and returns it to the caller's context,
 * passing a null result through unchanged.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.manager.UnifiedTrafficManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTrafficInfo(unifiedTrafficManager: UnifiedTrafficManager): UnifiedTrafficManager.CurrentTrafficInfo? {
    return withContext(Dispatchers.IO) {
        unifiedTrafficManager.getCurrentTrafficInfo()
    }
}
