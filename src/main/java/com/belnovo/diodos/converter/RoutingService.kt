/*
 * Immutable description of a routable service; unless given, its exit is "proxy" and no regions
 * are preferred or excluded.
 */
package com.belnovo.diodos.converter

data class RoutingService(
    val id: String,
    val name: String,
    val category: RoutingCategory,
    val icon: String,
    val matchers: List<String>,
    val defaultEnabled: Boolean,
    val defaultExit: String = "proxy",
    val preferredRegions: List<String> = emptyList(),
    val excludedRegions: Set<String> = emptySet(),
)
