/*
 * Window and colour helpers shared by the design dialogs.
 */
package com.belnovo.diodos.design.util

import android.content.Context
import android.os.Build
import android.view.Window
import android.view.WindowManager

fun getPrimaryColor(context: Context): Int = context.getPrimaryColor()

/**
 * Dims what lies behind a dialog window and, where the system allows cross-window blur (API 31
 * and up), blurs it too. The window's own background stays as the caller set it.
 */
fun Window.applyBackground(context: Context) {
    addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    setDimAmount(0.32f)
    if (Build.VERSION.SDK_INT >= 31) {
        val manager = context.getSystemService(WindowManager::class.java)
        if (manager != null && manager.isCrossWindowBlurEnabled) {
            addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            attributes = attributes.apply {
                blurBehindRadius = (24 * context.resources.displayMetrics.density).toInt()
            }
        }
    }
}
