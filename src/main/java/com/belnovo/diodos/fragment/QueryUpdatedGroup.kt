/*
 * Fetches one proxy group by name from clashManager, sorted by currentSort and scoped to the given
 * profile.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.ProxyGroup
import java.util.UUID

internal suspend fun ProxyFragment.queryUpdatedGroup(
    groupName: String,
    refreshProfileUuid: UUID?,
): ProxyGroup =
    clashManager.queryProxyGroup(
        groupName,
        currentSort,
        refreshProfileUuid,
    )
