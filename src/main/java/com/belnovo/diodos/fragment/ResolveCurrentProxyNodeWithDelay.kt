/*
 * Works out which proxy node the dashboard shows for the first proxy group, along with its group
 * and delay, and writes them to shared preferences only when they change. It reads group names and
 * a group summary from clashManager and follows nested selections through findRealProxyNode for
 * ordinary groups. It sets currentProxyNode, currentProxyGroupName and currentProxyDelay on the
 * fragment, while the lastSaved fields hold what was last written.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import com.belnovo.diodos.meta.R
import kotlin.collections.first

internal suspend fun DashboardNewFragment.resolveCurrentProxyNodeWithDelay() {
        // Group names are requested without excluding unselectable groups. An empty result sets a
        // placeholder node, a delay of -1 and an empty group name.
        val proxyGroups = clashManager.queryProxyGroupNames(excludeNotSelectable = false)
        if (proxyGroups.isEmpty()) {
            currentProxyNode = getString(R.string.no_available_proxy_groups)
            currentProxyDelay = -1
            currentProxyGroupName = ""
            return
        }

        val mainGroupName = proxyGroups.first()
        val selector = clashManager.queryProxyGroupSummary(mainGroupName, false)
        // This set of all group names is passed to findRealProxyNode together with an empty
        // visited set and a depth of 0.
        val selectableSet = proxyGroups.toHashSet()

        val displayNameHint: String
        val displayGroupHint: String

        when {
            selector.type == com.belnovo.diodos.model.Proxy.Type.SMART -> {
                // Smart groups show a formatted group name and no delay
                displayNameHint = formatSmartGroupDisplayName(mainGroupName)
                displayGroupHint = mainGroupName
                currentProxyNode = displayNameHint
                currentProxyGroupName = mainGroupName
                currentProxyDelay = -1
            }
            selector.now == "DIRECT" -> {
                // Direct proxy has no delay
                displayNameHint = mainGroupName
                displayGroupHint = mainGroupName
                currentProxyNode = displayNameHint
                currentProxyGroupName = displayGroupHint
                currentProxyDelay = -1 // No delay for direct
            }
            else -> {
                val visited = LinkedHashSet<String>()
                val (resolvedNode, resolvedGroup) = findRealProxyNode(
                    selector.now,
                    mainGroupName,
                    0,
                    visited,
                    selectableSet,
                    selector
                )
                displayNameHint = resolvedNode
                displayGroupHint = resolvedGroup
                currentProxyNode = displayNameHint
                currentProxyGroupName = displayGroupHint
                // The delay is looked up for the resolved node and group rather than the main
                // group, then narrowed to Int.
                val realDelay = getRealProxyDelay(displayNameHint, displayGroupHint)
                currentProxyDelay = realDelay.toInt() // Save real delay value for caching
            }
        }
        
        // Save to cache, avoid repeated updates
        if (currentProxyNode.isNotEmpty() && 
            (currentProxyNode != lastSavedProxyNode || 
             currentProxyGroupName != lastSavedProxyGroup || 
             currentProxyDelay != lastSavedProxyDelay)) {
            // The write is skipped when the node is empty or when node, group and delay all equal
            // the last saved values. The lastSaved fields are updated only after the editor chain
            // runs, so a thrown exception leaves them unchanged and the next call tries again.
            try {
                context?.getSharedPreferences("dashboard_proxy_cache", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putString("proxy_node", currentProxyNode)
                    ?.putInt("proxy_delay", currentProxyDelay)
                    ?.putString("proxy_group", currentProxyGroupName)
                    ?.apply()
                
                lastSavedProxyNode = currentProxyNode
                lastSavedProxyGroup = currentProxyGroupName
                lastSavedProxyDelay = currentProxyDelay
            } catch (e: Exception) {
                // Ignore cache save failure
            }
        }
    }
