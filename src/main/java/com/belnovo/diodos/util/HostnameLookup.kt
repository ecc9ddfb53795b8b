/*
 * Reverse-resolves an IP address, giving null when only the address text itself comes back.
 */
package com.belnovo.diodos.util

import java.net.InetAddress

internal fun lookupHostname(ipAddress: String): String? {
        val hostname = InetAddress.getByName(ipAddress).canonicalHostName
        return if (hostname == ipAddress) null else hostname
    }
