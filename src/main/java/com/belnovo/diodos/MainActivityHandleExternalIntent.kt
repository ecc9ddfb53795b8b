/*
 * Waits 500 ms, then shows the config screen: through a navigation item in the modern design, or
 * else through a ConfigFragment with bottom-navigation index 1.
 */
package com.belnovo.diodos

import com.belnovo.diodos.fragment.ConfigFragment
import kotlinx.coroutines.delay

suspend fun MainActivity.handleExternalIntentDelayed() {
    delay(500L)

    if (useModernNavigation && modernDesign != null) {
        switchToNavigationItem("config")
    } else {
        mainDesign.switchFragment(this@handleExternalIntentDelayed, ConfigFragment())
        mainDesign.updateBottomNavigation(1)
    }
}
