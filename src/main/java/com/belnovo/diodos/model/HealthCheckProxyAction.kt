/*
 * Runs a health check on one named proxy within a group, via withClash.
 */
package com.belnovo.diodos.model

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.healthCheckProxyAction(
    groupName: String, proxyName: String
) = withClash {
    healthCheckProxy(groupName, proxyName)
}
