/*
 * Holds one service's line in a test report: its name, message, optional region, category id and
 * success flag. Equality and hashing use all five fields, and a null region hashes as 0, so it
 * equals only another null region.
 */
package com.belnovo.diodos.model

/**
 * 检测报告使用的流媒体信息
 */
class MediaTestReportItem(
    val serviceName: String,
    val message: String,
    val region: String?,
    val categoryId: String,
    val isSuccess: Boolean
) {

    override fun hashCode(): Int {
        var result = serviceName.hashCode()
        // hashCode and equals take the fields in the same order, with isSuccess second, unlike the
        // constructor.
        result = 31 * result + isSuccess.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + categoryId.hashCode()
        return result
    }

    override fun toString(): String {
        return "MediaTestReportItem(serviceName=$serviceName, isSuccess=$isSuccess, message=$message, region=$region, categoryId=$categoryId)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTestReportItem) return false

        if (serviceName != other.serviceName) return false
        if (isSuccess != other.isSuccess) return false
        if (message != other.message) return false
        if (region != other.region) return false
        if (categoryId != other.categoryId) return false

        return true
    }
}
