/*
 * The two ways the proxy service can run, by ordinal: 0 is ClashService (the core only, apps use
 * its proxy port), 1 is TunService (a VPN carrying device traffic). wireValue is the mode name a
 * start request carries in "service_mode".
 */
package com.belnovo.diodos.service

enum class ClashServiceMode(val wireValue: String) {
    Clash("clash"),
    Tun("tun"),
}
