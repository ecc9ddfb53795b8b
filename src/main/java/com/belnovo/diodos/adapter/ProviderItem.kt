package com.belnovo.diodos.adapter

/** 提供者项数据类 */
data class ProviderItem(
    val name: String,
    val categoryLabel: String,
    val type: String,
    val detail: String,
)
