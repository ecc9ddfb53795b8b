package com.belnovo.diodos.service.usage

/** One sampled connection's usage, with the bytes sent/received and the connection count. */
data class UsageRecord(
    @JvmField val host: String,
    @JvmField val app: String,
    @JvmField val node: String,
    @JvmField val via: String,
    @JvmField val group: String,
    @JvmField val rule: String,
    @JvmField val proxy: Boolean,
    @JvmField val up: Long,
    @JvmField val down: Long,
    @JvmField val conns: Long,
)
