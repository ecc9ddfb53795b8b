/*
 * Asks clashManager to refresh the profile's proxy groups using the fragment's current sort.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ProxyFragment.refreshProxyGroupsOnline(profileUuid: UUID?) =
    clashManager.refreshProxyGroups(profileUuid, currentSort)
