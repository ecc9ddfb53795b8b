/*
 * Sets and clears the light-appearance bits of the status and navigation bars through a
 * WindowInsetsController on API 30 and above. It can also turn off decor fitting so content lays
 * out behind the bars. Each call passes a value and a mask: the mask names which bits change and
 * the value gives their new state, so bits outside the mask keep their state.
 */
package com.belnovo.diodos

import android.os.Build
import android.view.Window
import android.view.WindowInsetsController

import androidx.annotation.RequiresApi

/**
 * Helper for [android.os.Build.VERSION_CODES.R] APIs.
 */
@RequiresApi(Build.VERSION_CODES.R)
object Api30Helper {
    @JvmStatic fun setLightNavigationBarAppearance(c: WindowInsetsController) {
        // The flag appears as both value and mask, so only the navigation-bar bit is switched on.
        c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    @JvmStatic fun clearLightNavigationBarAppearance(c: WindowInsetsController) {
        // A value of 0 with the navigation flag as the mask clears only that bit and leaves the
        // status-bar setting alone.
        c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    @JvmStatic fun setSwipeTransientBarsBehavior(c: WindowInsetsController) {
        // Hidden bars come back for a while after a swipe from the screen edge.
        c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    @JvmStatic fun clearLightSystemBarsAppearance(c: WindowInsetsController) {
        c.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    @JvmStatic fun setLightSystemBarsAppearance(c: WindowInsetsController) {
        c.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    @JvmStatic fun clearLightStatusBarAppearance(c: WindowInsetsController) {
        c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }

    @JvmStatic fun setLightStatusBarAppearance(c: WindowInsetsController) {
        c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }

    @JvmStatic fun disableDecorFitsSystemWindows(w: Window) {
        // With false, the window stops padding its content for the system bars, so the views must
        // apply the insets themselves.
        w.setDecorFitsSystemWindows(false)
    }
}
