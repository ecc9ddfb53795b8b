/*
 * Holds a VPN service module open until something sends on close, exposing its ConnectivityManager
 * for connection-owner lookups.
 */
package com.belnovo.diodos.service.clash.module

import android.net.ConnectivityManager
import android.net.VpnService

import androidx.core.content.getSystemService

import java.security.SecureRandom

import kotlinx.coroutines.channels.Channel

class TunModule(
    val vpn: VpnService,
) : Module<Unit>(vpn) {

    companion object {
        @JvmField
        val random = SecureRandom()
    }

    val connectivity = vpn.getSystemService<ConnectivityManager>()!!
    val close = Channel<Unit>(Channel.CONFLATED)

    override suspend fun run() {
        // A single send on the conflated close channel ends run().
        close.receive()
    }

}
