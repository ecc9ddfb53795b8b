/*
 * Receives the backdrop luminance a blurred container measures and hands it to the shared
 * callback chosen by classId (SharedCapturingCallback; 4 switches the navigation bar's contrast
 * mode).
 */
package com.belnovo.diodos.util

class BackdropLuminanceListener(classId: Int, captured: Any?) : (Float) -> Unit {
    private val callback = SharedCapturingCallback(classId, captured)

    override fun invoke(luminance: Float) {
        callback(luminance)
    }
}
