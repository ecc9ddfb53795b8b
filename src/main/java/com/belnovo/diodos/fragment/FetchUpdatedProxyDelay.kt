/*
 * Runs a delay health check for one proxy within the named group.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Proxy

internal suspend fun ProxyFragment.fetchUpdatedProxyDelay(
    groupName: String,
    proxy: Proxy,
) = clashManager.healthCheckProxyDelay(groupName, proxy.name)
