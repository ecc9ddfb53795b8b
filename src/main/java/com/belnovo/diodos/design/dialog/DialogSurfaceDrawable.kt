/*
 * The card surface of a skinned dialog or sheet: a rounded rectangle filled with the surface
 * colour and edged with a hairline. Mode 1 is the plain opaque surface; modes 2 (blur behind) and 3
 * (liquid) let the window behind show through a translucent fill.
 */
package com.belnovo.diodos.design.dialog

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class DialogSurfaceDrawable(
    context: Context,
    private val cornerRadius: Float,
    private val mode: Int = 1,
    color: Int = defaultColor(context),
) : Drawable() {

    constructor(context: Context, cornerRadius: Int) : this(context, cornerRadius.toFloat())

    private val density = context.resources.displayMetrics.density

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = if (mode == 1) color or 0xFF000000.toInt() else color
    }

    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        this.color = if (isNight(context)) 0x33FFFFFF else 0x1A000000
    }

    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fill)
        val inset = edge.strokeWidth / 2f
        rect.inset(inset, inset)
        canvas.drawRoundRect(rect, cornerRadius - inset, cornerRadius - inset, edge)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private fun isNight(context: Context): Boolean =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        fun defaultColor(context: Context): Int =
            if (isNight(context)) 0xFF1C1C1E.toInt() else 0xFFFFFFFF.toInt()
    }
}
