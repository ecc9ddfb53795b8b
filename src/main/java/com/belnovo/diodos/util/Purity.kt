/*
 * IP quality verdict shown on the IP address card: GOOD for a residential address, NORMAL for a
 * hosting one, RISKY for Tor or abuse sources.
 */
package com.belnovo.diodos.util

enum class Purity {
    GOOD,
    NORMAL,
    RISKY
}
