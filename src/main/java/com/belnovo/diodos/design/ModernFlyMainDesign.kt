/*
 * Requests of the main screen's modern bottom navigation, which the navigation host (the modern
 * design in MainActivity.modernDesign) hands to MainActivity: show the page of a navigation item
 * and mark its tab, rebuild the bar after the items changed, or toggle the proxy service.
 */
package com.belnovo.diodos.design

import com.belnovo.diodos.navigation.NavigationItem

object ModernFlyMainDesign {
    sealed class Request {
        /** Shows navigationItem's page and selects the tab at index. */
        data class SwitchToFragment(val navigationItem: NavigationItem, val index: Int) : Request()

        object RefreshNavigation : Request()

        object ToggleService : Request()
    }
}
