/*
 * Bundles untyped hit and miss statistic lists with their largest hit and miss counts.
 */
package com.belnovo.diodos.model

data class RuleStatsData(
    val hitStats: List<Any?>,
    val missStats: List<Any?>,
    val maxHitCount: Long,
    val maxMissCount: Long
)
