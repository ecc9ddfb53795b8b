/*
 * General settings a template carries beside its groups and rules: listener ports, LAN access,
 * mode, log level and the Meta switches. A null field leaves the generator's own default.
 */
package com.belnovo.diodos.converter

data class AdvancedConfig(
    val port: Int? = null,
    val socksPort: Int? = null,
    val mixedPort: Int? = null,
    val allowLan: Boolean? = null,
    val mode: String? = null,
    val logLevel: String? = null,
    val ipv6: Boolean? = null,
    val unifiedDelay: Boolean? = null,
    val tcpConcurrent: Boolean? = null,
    val geodataMode: Boolean? = null
)
