package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * 规则命中统计条目。
 */
@Serializable
data class RuleHitStat(
    val index: Int,
    val type: String,
    val payload: String,
    val proxy: String,
    val hitCount: Long,
)
