/*
 * Computes the brightness of the bitmap's top area on the IO dispatcher and, when that succeeds,
 * passes it to the status bar appearance. Any exception leaves the status bar untouched.
 */
package com.belnovo.diodos.view

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 背景加载完成后在 IO 线程读取顶部区域亮度，成功时应用到状态栏外观；计算失败时不做改动。
 */
internal suspend fun PosterDashboardController.applyLuminanceStatusBar(
    bitmap: Bitmap,
    viewWidth: Int,
    viewHeight: Int,
    userScale: Float,
    userOffsetX: Float,
    userOffsetY: Float,
    sampleHeight: Int
) {
    val luminance = withContext(Dispatchers.IO) {
        try {
            computeTopAreaLuminance(bitmap, viewWidth, viewHeight, userScale, userOffsetX, userOffsetY, sampleHeight)
        } catch (e: Exception) {
            Log.w("PosterDashboard", "computeTopAreaLuminance failed", e)
            // The exception is logged and turned into null, so the coroutine keeps running.
            null
        }
    }
    // A null result skips the update and keeps the current appearance.
    if (luminance != null) {
        applyStatusBarAppearance(luminance)
    }
}
