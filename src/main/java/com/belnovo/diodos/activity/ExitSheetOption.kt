/*
 * Equality, hashing and copy come from the data class over all five properties, and only toString
 * is customised.
 */
package com.belnovo.diodos.activity

/**
 * 出口节点选择面板的选项载体。
 */
data class ExitSheetOption(
    val key: String,
    val label: String,
    val iconName: String,
    val iconUrl: String,
    val enabled: Boolean,
) {
    override fun toString(): String =
        "Option(key=$key, label=$label, iconName=$iconName, iconUrl=$iconUrl, enabled=$enabled)"
}
