/*
 * Immutable description of a ready-made config: its proxy groups and rule lines, with DNS and
 * advanced settings optional.
 */
package com.belnovo.diodos.converter

data class ConfigTemplate(
    val id: String,
    val name: String,
    val description: String,
    val category: ConfigCategory,
    val proxyGroups: List<ProxyGroup>,
    val rules: List<String>,
    val dnsConfig: DnsConfig? = null,
    val advancedConfig: AdvancedConfig? = null
)
