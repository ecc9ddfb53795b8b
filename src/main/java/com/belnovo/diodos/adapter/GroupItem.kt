/*
 * Immutable row model for one group entry, with hand-written hashing and text output.
 */
package com.belnovo.diodos.adapter

/** 分组项数据类 */
data class GroupItem(
    val name: String,
    val proxiesCount: Int,
    val useCount: Int,
    val type: String,
) {
    /**
     * Folds all four fields with multiplier 31, so items equal by data-class equals also hash
     * equally.
     */
    override fun hashCode(): Int = ((name.hashCode() * 31 + type.hashCode()) * 31 + proxiesCount) * 31 + useCount

    override fun toString(): String =
        "GroupItem(name=$name, type=$type, proxiesCount=$proxiesCount, useCount=$useCount)"
}
