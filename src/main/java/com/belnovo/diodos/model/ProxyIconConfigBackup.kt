package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * 代理图标配置完整备份模型
 * 包含配置、规则和图标缓存
 */
@Serializable
data class ProxyIconConfigBackup(
    val enabled: Boolean = true,
    val rules: List<ProxyIconRuleBackup> = emptyList(),
    val iconCacheFiles: Map<String, String> = emptyMap()
)
