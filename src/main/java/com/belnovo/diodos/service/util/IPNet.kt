/*
 * Pairs an IP address string with its prefix length.
 */
package com.belnovo.diodos.service.util

data class IPNet(val ip: String, val prefix: Int)
