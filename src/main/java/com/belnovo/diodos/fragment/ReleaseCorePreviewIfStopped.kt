/*
 * Asks clashManager to release its preview config, logging any failure rather than letting it
 * propagate.
 */
package com.belnovo.diodos.fragment

import android.util.Log

internal suspend fun ProxyFragment.releaseCorePreviewIfStopped() {
    runCatching {
        clashManager.releasePreviewConfig()
    }.onFailure { error ->
        Log.e("ProxyFragment", "Failed to release core preview: ${error.message}")
    }
}
