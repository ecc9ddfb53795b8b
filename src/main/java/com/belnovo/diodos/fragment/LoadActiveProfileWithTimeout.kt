/*
 * Bounds the preview profile load to 90 seconds; on expiry withTimeout throws
 * TimeoutCancellationException.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.withTimeout

internal suspend fun ProxyFragment.loadActiveProfileWithTimeout() =
    withTimeout(90_000L) { awaitActiveProfileForPreview() }
