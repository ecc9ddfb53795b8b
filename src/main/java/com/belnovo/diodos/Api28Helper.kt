/*
 * Groups API 28 text, typeface, notification and window calls behind static wrappers. The typeface
 * helpers derive fixed weights from a base face. The layout helpers obtain and configure builders
 * for editable and precomputed text. The window helpers change how the cutout and the navigation
 * divider are drawn.
 */
package com.belnovo.diodos

/**
 * Helper for [android.os.Build.VERSION_CODES.P] APIs.
 */
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.P)
object Api28Helper {
    @JvmStatic fun createMediumTypeface(base: android.graphics.Typeface): android.graphics.Typeface =
        android.graphics.Typeface.create(base, 500, false)

    @JvmStatic fun createSemiBoldTypeface(base: android.graphics.Typeface): android.graphics.Typeface =
        android.graphics.Typeface.create(base, 600, false)

    @JvmStatic fun includePadding(b: android.text.DynamicLayout.Builder): android.text.DynamicLayout.Builder =
        b.setIncludePad(true)

    @JvmStatic fun obtainDynamicLayoutBuilder(
        s: android.text.Editable,
        p: android.text.TextPaint,
    ): android.text.DynamicLayout.Builder =
        android.text.DynamicLayout.Builder.obtain(s, p, 1073741823)

    @JvmStatic fun newPrecomputedParamsBuilder(p: android.text.TextPaint): android.text.PrecomputedText.Params.Builder =
        android.text.PrecomputedText.Params.Builder(p)

    @JvmStatic fun setSemanticActionNone(b: android.app.Notification.Action.Builder) {
        b.setSemanticAction(android.app.Notification.Action.SEMANTIC_ACTION_NONE)
    }

    @JvmStatic fun buildParams(b: android.text.PrecomputedText.Params.Builder) {
        b.build()
    }

    @JvmStatic fun clearNavigationBarDividerColor(w: android.view.Window) {
        w.setNavigationBarDividerColor(android.graphics.Color.TRANSPARENT)
    }

    @JvmStatic fun setLayoutInDisplayCutoutModeShortEdges(lp: android.view.WindowManager.LayoutParams) {
        // Lets content extend into a display cutout on the short edges of the screen.
        lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
