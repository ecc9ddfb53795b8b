/*
 * Holds a set of general settings in one mutable data class nested in an otherwise empty class.
 * Each setting defaults to null or an empty list, and its matching Boolean defaults to false, so a
 * default instance has no setting marked present.
 */
package com.belnovo.diodos.activity

/**
 * Only encloses GeneralSettings, which is nested rather than inner, so it is created without an
 * instance of this class.
 */
class ConfigVisualEditorActivity {

    /**
     * As a data class, its equals, hashCode and copy cover every constructor property, flags
     * included, and copy shares the list references. Each flag is a separate var, so setting port
     * leaves hasPort unchanged.
     */
    data class GeneralSettings(
        var port: Int? = null,
        var socksPort: Int? = null,
        var mixedPort: Int? = null,
        var redirPort: Int? = null,
        var tproxyPort: Int? = null,
        var bindAddress: String? = null,
        var allowLan: Boolean? = null,
        var lanAllowedIps: List<Any> = emptyList(),
        var lanDisallowedIps: List<Any> = emptyList(),
        var authentication: List<Any> = emptyList(),
        var skipAuthPrefixes: List<Any> = emptyList(),
        var mode: String? = null,
        var logLevel: String? = null,
        var ipv6: Boolean? = null,
        var unifiedDelay: Boolean? = null,
        var tcpConcurrent: Boolean? = null,
        var externalController: String? = null,
        var secret: String? = null,
        var keepAliveInterval: Int? = null,
        var keepAliveIdle: Int? = null,
        var disableKeepAlive: Boolean? = null,
        var findProcessMode: String? = null,
        // Flags marking which of the fields above are present
        var hasPort: Boolean = false,
        var hasSocksPort: Boolean = false,
        var hasMixedPort: Boolean = false,
        var hasRedirPort: Boolean = false,
        var hasTproxyPort: Boolean = false,
        var hasBindAddress: Boolean = false,
        var hasAllowLan: Boolean = false,
        var hasLanAllowedIps: Boolean = false,
        var hasLanDisallowedIps: Boolean = false,
        var hasAuthentication: Boolean = false,
        var hasSkipAuthPrefixes: Boolean = false,
        var hasMode: Boolean = false,
        var hasLogLevel: Boolean = false,
        var hasIpv6: Boolean = false,
        var hasUnifiedDelay: Boolean = false,
        var hasTcpConcurrent: Boolean = false,
        var hasExternalController: Boolean = false,
        var hasSecret: Boolean = false,
        var hasKeepAliveInterval: Boolean = false,
        var hasKeepAliveIdle: Boolean = false,
        var hasDisableKeepAlive: Boolean = false,
        var hasFindProcessMode: Boolean = false,
    )

}
