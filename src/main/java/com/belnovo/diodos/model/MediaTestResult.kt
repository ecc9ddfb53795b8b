/*
 * Describes the outcome of checking one service: whether it is available and fully supported, a
 * message, and an optional region, IP, DNS status and log path. It is compared by value over all
 * eight fields, and each null field hashes as 0.
 */
package com.belnovo.diodos.model

/**
 * 测试结果类
 */
class MediaTestResult(
    val available: Boolean,
    val fullSupport: Boolean,
    val message: String,
    val region: String? = null,
    val checkTime: Long = 0L,
    val ipInfo: String? = null,      // IP信息
    val dnsStatus: String? = null,   // DNS状态信息
    val logPath: String? = null      // 日志文件路径
) {
    /**
     * Uses the usual chain of multiplying by 31, so field order matters: swapping the values of
     * two fields changes the hash.
     */
    override fun hashCode(): Int {
        var result = available.hashCode()
        result = 31 * result + fullSupport.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + (region?.hashCode() ?: 0)
        // checkTime defaults to 0, so results built without it share that value. Two otherwise
        // identical results with different check times are unequal.
        result = 31 * result + checkTime.hashCode()
        result = 31 * result + (ipInfo?.hashCode() ?: 0)
        result = 31 * result + (dnsStatus?.hashCode() ?: 0)
        result = 31 * result + (logPath?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MediaTestResult(available=$available, fullSupport=$fullSupport, message=$message, region=$region, checkTime=$checkTime, ipInfo=$ipInfo, dnsStatus=$dnsStatus, logPath=$logPath)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTestResult) return false

        if (available != other.available) return false
        if (fullSupport != other.fullSupport) return false
        if (message != other.message) return false
        if (region != other.region) return false
        if (checkTime != other.checkTime) return false
        if (ipInfo != other.ipInfo) return false
        if (dnsStatus != other.dnsStatus) return false
        if (logPath != other.logPath) return false

        return true
    }
}
