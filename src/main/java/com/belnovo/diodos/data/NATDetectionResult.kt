/*
 * Result of a NAT check: the detected type plus nullable external and local endpoints.
 */
package com.belnovo.diodos.data

data class NATDetectionResult(
    val natType: NATType,
    val externalIP: String?,
    val externalPort: Int?,
    val localIP: String?,
    val localPort: Int?,
    val isSuccess: Boolean = true,
    val errorMessage: String? = null
)
