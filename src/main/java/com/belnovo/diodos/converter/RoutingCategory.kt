/*
 * Groups of routable services; the custom routing screen shows one tab per category, in this
 * order.
 */
package com.belnovo.diodos.converter

enum class RoutingCategory {
    AI,
    STREAMING,
    SOCIAL,
    GAMING,
    DEVELOPER,
    OFFICE,
    EDUCATION,
    FINANCE,
    UTILITY,
    PLATFORM
}
