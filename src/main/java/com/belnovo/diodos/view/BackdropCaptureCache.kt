/*
 * Least-recently-used list of backdrop captures, one entry per client view. BlurEngineLayout keeps
 * the list ordered from least to most recently used and evicts from the front until both limits
 * hold.
 */
package com.belnovo.diodos.view

class BackdropCaptureCache(
    val maxEntries: Int,
    val maxTotalBytes: Int,
) {
    val entries = ArrayList<BackdropCaptureCacheEntry>()
}
