package com.belnovo.diodos.view

/**
 * Holds one route stop: coordinates, an optional label and a viaHidden flag.
 */
data class RoutePoint(
    val latitude: Double,
    val longitude: Double,
    val label: String?,
    val viaHidden: Boolean,
)
