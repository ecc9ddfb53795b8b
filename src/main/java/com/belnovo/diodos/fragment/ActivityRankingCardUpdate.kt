/*
 * Refreshes the data map of one dashboard ranking card, then tells the adapter about the change.
 * When isClashRunning is true, a top-connections snapshot is fed into connectionTrafficManager,
 * ranking data is read from that manager, and rule hit and miss stats are fetched; each fetch can
 * fail on its own without stopping the update. When it is false, only non-empty ranking data is
 * set and the function returns before the adapter step. An outer failure falls back to ranking
 * data or an empty map, so the card always receives data.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.model.ConnectionSnapshot
import com.belnovo.diodos.model.RuleHitStat
import com.belnovo.diodos.model.RuleMissStat
import com.belnovo.diodos.model.RuleStatsData
import com.belnovo.diodos.view.DashboardCard
import com.google.gson.Gson
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activity ranking card data update with Rule Stats request.
 */
internal suspend fun DashboardNewFragment.updateActivityRankingCard(
    card: DashboardCard
) {
    // Exceptions thrown outside the inner try blocks, such as from getActivityRankingData or
    // setData, land in the outer catch, which still reaches the adapter step.
    try {
        if (isClashRunning) {
            // Refresh connection data from the top connections snapshot
            try {
                val topJson: String = clashManager.queryTopConnections()
                // JSON decoding runs on Dispatchers.Default, off the calling dispatcher.
                val snapshot: ConnectionSnapshot = withContext(Dispatchers.Default) {
                    Gson().fromJson(topJson, ConnectionSnapshot::class.java)
                }
                // If the query or parse throws, this step is skipped and ranking uses the
                // connections the manager already holds.
                connectionTrafficManager.updateConnections(snapshot.connections)
            } catch (e: Exception) {
                Log.w("DashboardNewFragment", "queryTopConnections failed: ${e.message}")
            }

            // Load ranking data, then rule hit and miss stats
            val rankingDataResult = connectionTrafficManager.getActivityRankingData()

            // Hit and miss stats succeed or fail together: if either query or parse throws, both
            // are dropped and the value is null.
            val ruleStatsDataResult: RuleStatsData? = try {
                val hitResult: String = clashManager.queryRuleHitStats()
                val missResult: String = clashManager.queryRuleMissStats()

                val hitStats: List<RuleHitStat> =
                    Gson().fromJson(hitResult, Array<RuleHitStat>::class.java).toList()

                val missStats: List<RuleMissStat> =
                    Gson().fromJson(missResult, Array<RuleMissStat>::class.java).toList()

                // Maxima fall back to 0 for empty lists; hit counts 3, 9, 5 give maxHit 9.
                val maxHit = hitStats.maxOfOrNull { it.hitCount } ?: 0L
                val maxMiss = missStats.maxOfOrNull { it.missCount } ?: 0L
                RuleStatsData(hitStats, missStats, maxHit, maxMiss)
            } catch (e: Exception) {
                Log.w("DashboardNewFragment", "Rule stats failed: ${e.message}")
                null
            }

            // Set all data at once
            val newData = mutableMapOf<String, Any>("rankingData" to rankingDataResult)
            if (ruleStatsDataResult != null) {
                newData["ruleStatsData"] = ruleStatsDataResult
            }
            card.data = newData
        } else {
            val rankingData = connectionTrafficManager.getActivityRankingData()
            // Empty topConnections produce an empty map instead of empty ranking data.
            val dataToSet = if (rankingData.topConnections.isNotEmpty()) {
                Collections.singletonMap<String, Any>("rankingData", rankingData)
            } else {
                emptyMap()
            }
            card.data = dataToSet
            // The adapter is not refreshed on this path
            return
        }
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to update activity ranking: ${e.message}")
        // Always show card, even with empty data
        try {
            val rankingData = connectionTrafficManager.getActivityRankingData()
            val dataToSet = if (rankingData.topConnections.isNotEmpty()) {
                Collections.singletonMap<String, Any>("rankingData", rankingData)
            } else {
                emptyMap()
            }
            card.data = dataToSet
        } catch (e2: Exception) {
            // If even the fallback throws, the card still gets an empty map.
            card.data = emptyMap()
        }
    }

    // Update adapter
    if (!isDragging && !isEditMode) {
        // Every position holding an ACTIVITY_RANKING card is notified, but only when not dragging
        // and not in edit mode.
        indicesOfType(dashboardCards, DashboardCard.CardType.ACTIVITY_RANKING).forEach { index ->
            draggableAdapter.notifyItemChanged(index)
        }
    }
}
