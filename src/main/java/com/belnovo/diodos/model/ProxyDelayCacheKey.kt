package com.belnovo.diodos.model

import java.util.UUID

/**
 * Cache key for the delay of a proxy inside a group of a profile
 *
 * @property groupName Name of the proxy group
 * @property proxyName Proxy inside the group
 */
data class ProxyDelayCacheKey(val profileUuid: UUID, val groupName: String, val proxyName: String)
