/*
 * Window and colour helpers shared by the design dialogs.
 */
package com.belnovo.diodos.design.util

import android.content.Context
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R

fun getPrimaryColor(context: Context): Int = context.getPrimaryColor()

/**
 * Dims what lies behind a dialog window and, where the system allows cross-window blur (API 31
 * and up), blurs it too. The window's own background stays as the caller set it.
 */
fun Window.applyBackground(context: Context) {
    addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    setDimAmount(0.32f)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = context.getSystemService(WindowManager::class.java)
        if (manager != null && manager.isCrossWindowBlurEnabled) {
            addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            attributes = attributes.apply {
                blurBehindRadius = (24 * context.resources.displayMetrics.density).toInt()
            }
        }
    }
}

/**
 * Background of the dashboard page of the main screen.
 */
val Context.dashboardBackgroundColor: Int
    get() = ContextCompat.getColor(this, R.color.fly_dashboard_background)

/**
 * Background of every other page of the main screen.
 */
val Context.defaultBackgroundColor: Int
    get() = ContextCompat.getColor(this, R.color.fly_background)

/**
 * Fill of the card that holds the bottom navigation.
 */
val Context.navigationCardColor: Int
    get() = ContextCompat.getColor(this, R.color.modern_nav_background)

/**
 * Icon and label colour of an unselected navigation item.
 */
val Context.navigationItemColor: Int
    get() = ContextCompat.getColor(this, R.color.modern_nav_icon_unselected)
