/*
 * Wraps graphics, haptics, service and view calls that need API level 29 as static one-line
 * methods, so callers reach them only behind a version check. The RenderNode factories make named
 * nodes. The canvas and node helpers then size, clip and draw into those nodes with fixed
 * arguments, so call sites don't repeat them.
 */
package com.belnovo.diodos

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RecordingCanvas
import android.graphics.Rect
import android.graphics.RenderNode

/**
 * Helper for [android.os.Build.VERSION_CODES.Q] APIs.
 */
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.Q)
object Api29Helper {
    /**
     * The string only labels the node for debugging and doesn't change what it draws.
     */
    @JvmStatic fun makeLiquidButtonHighlightNode() = RenderNode("LiquidButton.highlight")
    @JvmStatic fun makeLiquidSegmentBackdropNode() = RenderNode("LiquidSegment.backdrop")
    @JvmStatic fun makeDesignTopBarButtonNode() = RenderNode("DesignTopBarMaterialButton")
    @JvmStatic fun makeDialogGlassNode() = RenderNode("DialogGlass")

    @JvmStatic fun createPredefinedEffect(): android.os.VibrationEffect =
        android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_CLICK)

    @JvmStatic fun startForegroundWithType(
        s: android.app.Service,
        id: Int,
        n: android.app.Notification,
    ) {
        s.startForeground(id, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    @JvmStatic fun canvas_translate(c: RecordingCanvas) {
        c.translate(1.0f, 1.0f)
    }

    @JvmStatic fun canvas_drawBitmap(c: RecordingCanvas, b: Bitmap, dst: Rect, p: Paint?) {
        // A null source rect draws the whole bitmap, scaled to fill dst.
        c.drawBitmap(b, null, dst, p)
    }

    @JvmStatic fun canvas_clipPath(c: RecordingCanvas, p: Path) {
        c.clipPath(p)
    }

    @JvmStatic fun rendernode_setPosition(n: RenderNode, w: Int, h: Int) {
        // The bounds always start at the node's own origin (0, 0), so only the width and height
        // vary.
        n.setPosition(0, 0, w, h)
    }

    @JvmStatic fun rendernode_useCompositingLayer(n: RenderNode, usage: Paint?) {
        // Forces an offscreen layer. If a paint is given, its alpha and blending apply when that
        // layer is composited.
        n.setUseCompositingLayer(true, usage)
    }

    @JvmStatic fun view_setForceDarkAllowed(v: android.view.View) {
        // Opts this view out of the system's automatic dark theming.
        v.setForceDarkAllowed(false)
    }

    @JvmStatic fun saveAttrData(
        pager: androidx.viewpager2.widget.ViewPager2,
        ctx: android.content.Context,
        attrs: IntArray, set: android.util.AttributeSet?,
        a: android.content.res.TypedArray,
    ) {
        pager.saveAttributeDataForStyleable(ctx, attrs, set, a, 0, 0)
    }
}
