/*
 * NAT behaviour found by the STUN check, from none to symmetric, with UNKNOWN when the check could
 * not decide or failed.
 */
package com.belnovo.diodos.data

enum class NATType {
    NO_NAT,
    FULL_CONE,
    RESTRICTED_CONE,
    PORT_RESTRICTED_CONE,
    SYMMETRIC,
    UNKNOWN
}
