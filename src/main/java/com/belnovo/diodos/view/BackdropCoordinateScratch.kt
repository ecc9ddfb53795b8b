/*
 * Screen-location arrays reused by BlurEngineLayout.drawBlurRect, so no arrays are allocated per
 * frame.
 */
package com.belnovo.diodos.view

class BackdropCoordinateScratch {
    val canvasOrigin = IntArray(2)
    val sourceOrigin = IntArray(2)
}
