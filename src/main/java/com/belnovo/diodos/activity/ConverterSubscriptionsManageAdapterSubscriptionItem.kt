/*
 * Holds the data for one subscription row, which is passed to the row's click callbacks.
 */
package com.belnovo.diodos.activity

data class SubscriptionItem(
    val id: String,
    val name: String,
    val format: String,
    val lastUpdate: Long,
    val url: String,
    val isCollection: Boolean,
    val sourceCount: Int
)
