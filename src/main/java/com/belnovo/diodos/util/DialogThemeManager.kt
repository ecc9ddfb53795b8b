/*
 * Rounds a dialog's corners: the window background stays as the caller set it, and the dialog's
 * root view is clipped to a rounded outline so its own background shows with round corners.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window

object DialogThemeManager {

    private const val CORNER_RADIUS_DP = 20f

    @JvmStatic
    fun applyDialogRoundedCorners(window: Window, context: Context) {
        val radius = CORNER_RADIUS_DP * context.resources.displayMetrics.density
        val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = if (content.childCount > 0) content.getChildAt(0) else content
        root.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        root.clipToOutline = true
    }
}
