package com.belnovo.diodos.adapter

/** 代理项数据类 */
data class ProxyItem(
    val name: String,
    val type: String,
    val server: String?,
    val port: String?,
)
