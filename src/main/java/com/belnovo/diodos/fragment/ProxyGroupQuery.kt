/*
 * Queries a group for speed testing using the fragment's current sort and the given profile UUID.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.ProxyGroup
import java.util.UUID

suspend fun queryProxyGroupForSpeedTest(
    fragment: ProxyFragment,
    groupName: String,
    speedTestProfileUuid: UUID
): ProxyGroup {
    return fragment.clashManager.queryProxyGroup(groupName, fragment.currentSort, speedTestProfileUuid)
}
