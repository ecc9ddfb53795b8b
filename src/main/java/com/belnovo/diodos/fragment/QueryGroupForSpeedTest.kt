/*
 * Queries a proxy group sorted by the fragment's current sort order, switching to the given
 * speed-test profile.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ProxyFragment.queryGroupForSpeedTest(
    groupName: String,
    speedTestProfileUuid: UUID?,
) =
    clashManager.queryProxyGroup(
        groupName,
        currentSort,
        speedTestProfileUuid,
    )
