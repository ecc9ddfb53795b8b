/*
 * Plain value types for parsed configuration: provider entries with optional health checks,
 * proxies, proxy groups, and result holders that bundle lists of these. No type here has
 * behaviour; MutableProvider keeps nullable, mutable fields, while Provider and HealthCheck are
 * immutable.
 */
package com.belnovo.diodos.util

object ConfigParser {

    data class HealthCheck(
        val enable: Boolean,
        val interval: Int,
        val url: String
    )

    /**
     * Only interval, healthCheck and prefix have defaults; url and path are both nullable with no
     * default, so callers must pass them even when absent.
     */
    data class Provider(
        val name: String,
        val type: String,
        val url: String?,
        val path: String?,
        val category: String,
        val interval: Int = 3600,
        val healthCheck: HealthCheck? = null,
        val prefix: String? = null
    )

    /**
     * Carries no message or cause.
     */
    class UnsupportedLargeConfigException : Exception()

    // Helper to accumulate data for a provider
    data class MutableProvider(
        val name: String,
        val category: String,
        var type: String = "http",
        var url: String? = null,
        var path: String? = null,
        var interval: Int = 3600,
        var prefix: String? = null,
        var healthCheckEnable: Boolean? = null,
        var healthCheckInterval: Int? = null,
        var healthCheckUrl: String? = null
    )

    /**
     * Fields are ArrayList rather than List, so holders can still add entries after construction.
     */
    data class ParseResult(
        val proxyProviders: ArrayList<Provider>,
        val ruleProviders: ArrayList<Provider>
    )

    /**
     * Only name and type are required; every connection detail may be null.
     */
    data class ProxyConfig(
        val name: String,
        val type: String,
        val server: String?,
        val port: Int?,
        val cipher: String?,
        val password: String?,
        val uuid: String?,
        val alterId: Int?,
        val network: String?,
        val tls: Boolean?,
        val skipCertVerify: Boolean?,
        val servername: String?
    )

    /**
     * The lists and four include/hidden flags are non-null, so their absence cannot be told apart
     * from empty or false.
     */
    data class ProxyGroupConfig(
        val name: String,
        val type: String,
        val proxies: List<String>,
        val use: List<String>,
        val url: String?,
        val interval: Int?,
        val lazy: Boolean?,
        val timeout: Int?,
        val maxFailedTimes: Int?,
        val disableUdp: Boolean?,
        val interfaceName: String?,
        val routingMark: Int?,
        val icon: String?,
        val hidden: Boolean,
        val includeAll: Boolean,
        val includeAllProxies: Boolean,
        val includeAllProviders: Boolean,
        val filter: String?,
        val excludeFilter: String?,
        val excludeType: String?,
        val expectedStatus: String?
    )

    data class ConfigParseResult(
        val proxyProviders: ArrayList<Provider>,
        val ruleProviders: ArrayList<Provider>,
        val proxyGroups: ArrayList<ProxyGroupConfig>,
        val proxies: ArrayList<ProxyConfig>
    )
}
