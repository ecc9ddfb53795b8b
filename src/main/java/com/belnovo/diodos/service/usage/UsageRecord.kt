package com.belnovo.diodos.service.usage

/** One sampled connection's usage, with the bytes sent/received and the connection count. */
data class UsageRecord(
    val host: String,
    val app: String,
    val node: String,
    val via: String,
    val group: String,
    val rule: String,
    val proxy: Boolean,
    val up: Long,
    val down: Long,
    val conns: Long,
)
