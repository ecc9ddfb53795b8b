/*
 * Immutable value type describing a selectable region with a match pattern.
 */
package com.belnovo.diodos.converter

data class RoutingRegion(
    val id: String,
    val name: String,
    val pattern: String,
    val icon: String,
    val defaultEnabled: Boolean,
)
