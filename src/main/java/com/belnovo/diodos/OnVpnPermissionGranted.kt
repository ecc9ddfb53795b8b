/*
 * Starts the clash service. Only when the start call returns null does it show the success toast
 * and, one second later, refresh the main design.
 */
package com.belnovo.diodos

import com.belnovo.diodos.meta.R

import kotlin.io.startClashService

import kotlinx.coroutines.delay

/**
 * Starts the clash service once VPN permission is available; on success shows
 * a toast and, after a short delay, fetches fresh data for the main design.
 */
internal suspend fun MainActivity.onVpnPermissionGranted() {
    startClashService()?.let {
        return
    }
    showToast(getString(R.string.clash_start_success))
    delay(1000)
    mainDesign.fetch()
}
