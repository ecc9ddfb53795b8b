/*
 * Tracks one streaming service under test: a fixed name and description, plus a status code,
 * result text and region that a test fills in later. Status uses private Int codes 1 to 4, so code
 * outside the class can only set raw numbers.
 */
package com.belnovo.diodos.model

/**
 * 流媒体服务数据类
 */
class MediaService(
    val name: String,
    val description: String
) {
    var status: Int = FIELD_IDLE

    var result: String? = null
    var region: String? = null

    /**
     * Compares the mutable fields too, so equality and hash change as a test moves through its
     * states.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaService) return false

        if (name != other.name) return false
        if (description != other.description) return false
        if (status != other.status) return false
        if (result != other.result) return false
        if (region != other.region) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + description.hashCode()
        // 状态按从0开始的序号参与哈希
        result = 31 * result + (status - 1)
        result = 31 * result + (this.result?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Any status outside 1 to 4 prints as the text null.
        val statusName = when (status) {
            FIELD_IDLE -> "IDLE"
            FIELD_TESTING -> "TESTING"
            FIELD_SUCCESS -> "SUCCESS"
            FIELD_FAILED -> "FAILED"
            else -> "null"
        }
        return "MediaService(name=$name, description=$description, status=$statusName, result=$result, region=$region)"
    }

    private companion object {
        const val FIELD_IDLE = 1
        const val FIELD_TESTING = 2
        const val FIELD_SUCCESS = 3
        const val FIELD_FAILED = 4
    }
}
