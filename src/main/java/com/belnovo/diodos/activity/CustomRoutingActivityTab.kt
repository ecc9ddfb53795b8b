/*
 * Tabs of the custom routing screen: fixed Regions and Rules tabs, plus one per RoutingCategory.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.converter.RoutingCategory

sealed class CustomRoutingActivityTab {
    object Regions : CustomRoutingActivityTab()
    object Rules : CustomRoutingActivityTab()
    data class Category(val category: RoutingCategory) : CustomRoutingActivityTab()
}
