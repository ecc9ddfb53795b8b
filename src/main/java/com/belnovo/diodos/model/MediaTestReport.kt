/*
 * Summarises one streaming test run: the counts, the result list and the duration, stamped with
 * the time the report was created. testResults is an untyped list, so equality depends on its
 * elements' own equals.
 */
package com.belnovo.diodos.model

/**
 * 流媒体测试报告
 */
class MediaTestReport(
    val totalServices: Int,
    val successCount: Int,
    val failedCount: Int,
    val testResults: ArrayList<*>,
    val testDuration: Long
) {
    /**
     * Set when the report is built and compared in equals. So two reports with identical counts
     * made in different milliseconds are unequal.
     */
    val testTime: Long = System.currentTimeMillis()

    /**
     * Returns a percentage: 3 successes out of 4 gives 75.0. With zero services it returns 0
     * instead of the NaN that 0f / 0f would give.
     */
    fun getSuccessRate(): Float {
        return if (totalServices > 0) {
            (successCount.toFloat() / totalServices.toFloat()) * 100
        } else 0f
    }

    override fun hashCode(): Int {
        var result = testTime.hashCode()
        result = 31 * result + totalServices
        result = 31 * result + successCount
        result = 31 * result + failedCount
        result = 31 * result + testResults.hashCode()
        result = 31 * result + testDuration.hashCode()
        // 代理信息始终为空
        result = 31 * result
        return result
    }

    override fun toString(): String {
        return "MediaTestReport(testTime=$testTime, totalServices=$totalServices, successCount=$successCount, failedCount=$failedCount, testResults=$testResults, testDuration=$testDuration, proxyInfo=null)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTestReport) return false

        if (testTime != other.testTime) return false
        if (totalServices != other.totalServices) return false
        if (successCount != other.successCount) return false
        if (failedCount != other.failedCount) return false
        if (testResults != other.testResults) return false
        if (testDuration != other.testDuration) return false

        return true
    }
}
