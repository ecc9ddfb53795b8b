/*
 * Result of a NAT check: the detected type plus nullable external and local endpoints.
 */
package com.belnovo.diodos.data

data class NATDetectionResult(
    val natType: NATType,
    val externalIP: String? = null,
    val externalPort: Int? = null,
    val localIP: String? = null,
    val localPort: Int? = null,
    val isSuccess: Boolean = true,
    val errorMessage: String? = null
)
