package com.belnovo.diodos.navigation

/**
 * Represents an item in the bottom navigation
 */
data class NavigationItem(
    val id: String,
    val titleRes: Int,
    val iconRes: Int,
    val fragmentClass: String,
    var isEnabled: Boolean,
    var order: Int
)
