/*
 * Re-runs the controller's responsive layout, then re-applies the image matrix to both the preview
 * and full poster views after every global layout pass.
 */
package com.belnovo.diodos.view

import android.view.ViewTreeObserver

class PosterLayoutListener (private val controller: PosterDashboardController): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        controller.applyResponsiveLayout()
        controller.applyPosterMatrix(controller.posterPreviewImage, controller.previewBitmap)
        controller.applyPosterMatrix(controller.posterImage, controller.posterBitmap)
    }
}
