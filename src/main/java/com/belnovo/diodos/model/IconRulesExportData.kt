package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * 图标规则导出数据结构
 */
@Serializable
data class IconRulesExportData(
    val version: String, // 导出格式版本
    val exportTime: Long, // 导出时间戳
    val rules: List<ProxyIconRule> // 规则列表
) {
    // 以当前格式版本创建导出数据
    constructor(exportTime: Long, rules: List<ProxyIconRule>) : this("1.0", exportTime, rules)
}
