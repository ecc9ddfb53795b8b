/*
 * Health-checks one proxy of a group, then queries its delay; the block ends with that query.
 */
package com.belnovo.diodos.model

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.healthCheckProxyDelayAction(groupName: String, proxyName: String) = withClash {
    healthCheckProxy(groupName, proxyName)
    queryProxyDelay(groupName, proxyName)
}
