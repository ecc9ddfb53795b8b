/*
 * Describes one proxy group that refers to its member proxies by name, with a default test url and
 * an interval of 300.
 */
package com.belnovo.diodos.converter

data class ProxyGroup(
    val name: String,
    val type: String,
    val proxies: List<String> = emptyList(),
    val filter: String? = null,
    val url: String = "http://www.gstatic.com/generate_204",
    val interval: Int = 300,
    val tolerance: Int? = null,
    val strategy: String? = null,
    val icon: String? = null
)
