/*
 * Holds a rule's type, value and exit, with patterns for dotted-quad addresses with an optional
 * prefix length, lowercase multi-label domains and lowercase keywords.
 */
package com.belnovo.diodos.converter

/**
 * User-defined routing rule.
 */
data class CustomRule(
    val type: String,
    val value: String,
    val exit: String,
) {
    companion object {
        val ipv4 = Regex("^(\\d{1,3}\\.){3}\\d{1,3}(/\\d{1,2})?$")
        val domain = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
        val keyword = Regex("^[a-z0-9-]+$")
    }
}
