/*
 * Groups hosts by the domain a user would recognise: the registrable domain under the public
 * suffix list (api.example.co.uk becomes example.co.uk). IP literals and names with no registrable
 * part stay as they are.
 */
package com.belnovo.diodos.service.usage

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object UsageDomains {
    @JvmStatic
    fun registrable(host: String): String {
        if (host.isBlank()) return host
        return "http://$host/".toHttpUrlOrNull()?.topPrivateDomain() ?: host
    }
}
