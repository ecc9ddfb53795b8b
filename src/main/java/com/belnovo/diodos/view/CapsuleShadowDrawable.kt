/*
 * Draws a blurred drop shadow around a capsule rectangle. update stores the rectangle and state,
 * and rebuilds a half-size shadow bitmap only when something changed. draw stretches that bitmap
 * over the capsule grown by fixed padding. Nothing appears until update has run with enabled true
 * and a capsule of at least 1×1.
 */
package com.belnovo.diodos.view

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.ceil

/**
 * 胶囊的模糊阴影——缓存的离屏位图。
 *
 * 几何或明暗/开关状态变化时,用 [BlurMaskFilter] 把阴影画进**半分辨率**位图并缓存;
 * [draw] 只是把缓存位图缩放绘制到胶囊四周,其余刷新全部命中缓存。
 */
class CapsuleShadowDrawable(private val density: Float) : Drawable() {

    private var shadowBitmap: Bitmap? = null
    /**
     * Holds only width, height and the dark flag, so moving a capsule without resizing it reuses
     * the bitmap.
     */
    private var cachedKey: String? = null
    private val capsuleRect = RectF()
    private val dstRect = RectF()
    private var isDark = false
    private var enabled = false

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** 更新几何/状态;仅真实变化时才重建位图(几何未动则命中缓存,零重建成本)。 */
    fun update(rect: RectF, isDark: Boolean, enabled: Boolean) {
        // Compared before the fields are overwritten, because the check needs the old values.
        val changed = rect != capsuleRect || isDark != this.isDark || enabled != this.enabled
        capsuleRect.set(rect)
        this.isDark = isDark
        this.enabled = enabled
        if (!changed) return

        // While disabled, no rebuild happens and draw returns early.
        if (enabled && capsuleRect.width() >= 1f && capsuleRect.height() >= 1f) {
            val key = "${capsuleRect.width()}x${capsuleRect.height()}:$isDark"
            if (key != cachedKey || shadowBitmap == null) {
                cachedKey = key
                drawShadow()
            }
        }
        invalidateSelf()
    }

    private fun drawShadow() {
        val blurDp = 10f
        val offsetDp = 3f
        // At density 2 this gives padX = 32 and padY = 40, the room the blur needs around the
        // shape.
        val padX = ceil(blurDp * 1.6f * density).toInt()
        val padY = ceil(blurDp * 2.0f * density).toInt()
        val shadowSpread = 2f * density // 阴影左右各比胶囊内缩一点
        // Example at density 2: a 200×48 capsule gives w = 264 and h = 128, so the bitmap is
        // 132×64.
        val w = (capsuleRect.width() + padX * 2).toInt()
        val h = (capsuleRect.height() + padY * 2).toInt()

        // The old bitmap is recycled before it is replaced.
        shadowBitmap?.recycle()
        // 半分辨率:位图体积约 1/4;绘制时由 FILTER_BITMAP 双线性放大回胶囊尺寸
        val bw = (w * 0.5f).toInt().coerceAtLeast(1)
        val bh = (h * 0.5f).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // After this scale, drawing uses full-size coordinates while the bitmap holds half of
        // them.
        canvas.scale(0.5f, 0.5f)

        // 画"一个胶囊大小的圆角形",四周留出模糊余量,模糊后纯色剪影即阴影形状
        val shadowRect = RectF(
            padX + shadowSpread,
            padY.toFloat(),
            w - padX - shadowSpread,
            (h - padY).toFloat()
        )
        // Half the height as the radius gives fully round ends.
        val radius = shadowRect.height() / 2f
        val alpha = if (isDark) 112 else 56
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(alpha, 0, 0, 0)
            maskFilter = BlurMaskFilter(blurDp * density, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawRoundRect(RectF(shadowRect).apply { offset(0f, offsetDp * density) },
            radius, radius, p)
        shadowBitmap = bitmap
    }

    override fun draw(canvas: Canvas) {
        if (!enabled) return
        val bmp = shadowBitmap ?: return
        // 16dp and 20dp equal 1.6 and 2.0 times the 10dp blur. The destination therefore matches
        // the full-size bitmap, and this must change together with drawShadow.
        val padX = ceil(16f * density)
        val padY = ceil(20f * density)
        dstRect.set(
            capsuleRect.left - padX,
            capsuleRect.top - padY,
            capsuleRect.right + padX,
            capsuleRect.bottom + padY
        )
        canvas.drawBitmap(bmp, null, dstRect, bitmapPaint)
    }

    override fun setAlpha(alpha: Int) { bitmapPaint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapPaint.colorFilter = colorFilter
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
