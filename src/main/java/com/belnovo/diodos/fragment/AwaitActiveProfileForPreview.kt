/*
 * Suspends until clashManager loads the active profile for preview.
 */
package com.belnovo.diodos.fragment

internal suspend fun ProxyFragment.awaitActiveProfileForPreview() =
    clashManager.loadActiveProfileForPreview()
