/*
 * Draws the selected-tab indicator behind the bottom navigation items. All geometry comes from the
 * controller's item list, views and container padding, and the style comes from its text and
 * liquid-switch flags. currentPosition is a fractional tab index: whole values sit on a tab and
 * fractions lie between two tabs. While dragging is true, the drawable instead draws dragRectF
 * with fill alpha fading by dragProgress. Text mode gives a rounded pill spanning the item;
 * icon-only mode gives a circle that squashes into an oval near the edges. updateColors runs once
 * in init and must be called again whenever the theme or preferences change.
 */
package com.belnovo.diodos.navigation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.view.animation.PathInterpolatorCompat
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import kotlin.math.min

class ModernBottomNavigationController(private val context: Context) {

    class PillIndicatorDrawable(private val controller: ModernBottomNavigationController) :
        Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val highlightPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        /**
         * Set only through setPositionImmediate in this code; draw reads it through
         * interpolatePixelRange or the equal-width fallback.
         */
        internal var currentPosition = 0f
        var dragProgress = 0f
        var dragging = false
        private val rectF = RectF()
        private var animator: ValueAnimator? = null
        /**
         * Density converts the dp sizes below, for example the 6 dp vertical padding and the 20 dp
         * icon radius, into pixels.
         */
        private val density = controller.context.resources.displayMetrics.density
        private val pillVerticalPadding = 6f * density
        private val pillHorizontalPadding = 2f * density
        private var isAdvancedMaterial = false

        private val springInterpolator = PathInterpolatorCompat.create(0.34f, 1.56f, 0.64f, 1f)

        //Reusable RectF to avoid allocations during animation frames
        private val dragRectF = RectF()


        init {
            updateColors()
        }

        override fun draw(canvas: Canvas) {
            val count = controller.navigationItems.size
            // Nothing is drawn until there are items, views and non-empty bounds. This also keeps
            // the later division by count and the view indexing from running on an empty list.
            if (count <= 0 || controller.navigationViews.isEmpty() || bounds.width() <= 0 || bounds.height() <= 0) return

            val isTextEnabled = controller.isNavigationTextEnabled()

            val rect = rectF
            val dr = dragRectF
            val p = paint
            val container = controller.navigationContainer

            if (isTextEnabled) {
                if (dragging) {
                    if (dr.width() > 1f) {
                        val alpha = p.alpha
                        // The fill fades as the drag progresses: alpha 200 with dragProgress 0.25
                        // draws at 150. The original alpha is restored afterward, so the paint is
                        // not permanently changed.
                        p.alpha = ((alpha) * (1f - dragProgress)).toInt().coerceIn(0, 255)
                        val radius = min(dr.height(), dr.width()) / 2
                        canvas.drawRoundRect(dr, radius, radius, p)
                        p.alpha = alpha
                    }
                } else {
                    // Real view edges are preferred. When views are not laid out yet, the width
                    // inside the container padding is split evenly.
                    val pixelRange = interpolatePixelRange(count)

                    val itemW: Float
                    val left: Float
                    var right: Float
                    if (pixelRange != null) {
                        left = pixelRange[0]
                        right = pixelRange[1]
                    } else {
                        val paddingStart = container.paddingStart
                        val paddingEnd = container.paddingEnd
                        // Bounds 400, padding 20 on each side and 4 items give itemW 90.
                        // currentPosition 1.5 then gives left 155 and right 245.
                        itemW = (bounds.width() - paddingStart - paddingEnd).toFloat() / count
                        left = paddingStart + (currentPosition * itemW)
                        right = left + itemW
                    }

                    var l = left.coerceAtLeast(0f)
                    var r = right.coerceAtMost(bounds.width().toFloat())
                    // Only the non-liquid pill is inset 2 dp on each side, leaving gaps between
                    // neighbouring tabs.
                    if (!controller.isLiquidSwitchEnabled()) {
                        l += pillHorizontalPadding
                        r -= pillHorizontalPadding
                    }
                    if (r < l) {
                        // If the inset makes the width negative (right < left), both edges
                        // collapse to their midpoint, giving an empty pill rather than an inverted
                        // rect.
                        val mid = (l + r) / 2; l = mid; r = mid
                    }

                    // Liquid mode centres a pill 56 dp tall: in an 80 dp-high drawable, vp is 12
                    // dp at top and bottom.
                    val vp = if (controller.isLiquidSwitchEnabled()) {
                        (bounds.height() - (56f * density)) / 2f
                    } else pillVerticalPadding
                    val t = vp
                    val b = bounds.height() - vp
                    // Half the pill height as the corner radius gives fully rounded ends.
                    val corner = (b - t) / 2

                    rect.set(l, t, r, b)
                    canvas.drawRoundRect(rect, corner, corner, p)

                    if (borderPaint.color != Color.TRANSPARENT) {
                        // The border rect is inset by half the stroke width so the stroke lies
                        // inside the filled pill and is not clipped at its edge.
                        val ins = borderPaint.strokeWidth / 2
                        rect.set(l + ins, t + ins, r - ins, b - ins)
                        canvas.drawRoundRect(rect, corner - ins, corner - ins, borderPaint)
                    }

                    // The highlight is inset past the whole border stroke, so it sits just inside
                    // the border.
                    if (isAdvancedMaterial && highlightPaint.color != Color.TRANSPARENT) {
                        val ins = (highlightPaint.strokeWidth / 2) + borderPaint.strokeWidth
                        rect.set(l + ins, t + ins, r - ins, b - ins)
                        canvas.drawRoundRect(rect, corner - ins, corner - ins, highlightPaint)
                    }
                }
            } else {
                if (dragging) {
                    if (dr.width() > 1f) {
                        val alpha = p.alpha
                        p.alpha = ((alpha) * (1f - dragProgress)).toInt().coerceIn(0, 255)
                        canvas.drawOval(dr, p)
                        p.alpha = alpha
                    }
                } else {
                    val pixelRange = interpolatePixelRange(count)
                    var iconCenterX: Float
                    val itemW: Float
                    if (pixelRange != null) {
                        iconCenterX = (pixelRange[0] + pixelRange[1]) / 2
                    } else {
                        val paddingStart = container.paddingStart
                        val paddingEnd = container.paddingEnd
                        itemW = (bounds.width() - paddingStart - paddingEnd).toFloat() / count
                        iconCenterX = paddingStart + (currentPosition * itemW) + (itemW / 2)
                    }
                    val cy = bounds.height() / 2f

                    var baseRadius = 20f * density
                    val circleWidth = baseRadius * 2

                    // The oval logic runs only when the drawable can hold a full circle; narrower
                    // bounds get a plain circle at the icon centre.
                    if (bounds.width() >= circleWidth) {
                        // PROXIMITY CLAMPING: Calculate distance to edges
                        val rightEdge = bounds.width() - baseRadius
                        var proximity = 0f

                        if (iconCenterX < baseRadius) {
                            proximity = baseRadius - iconCenterX
                        } else if (iconCenterX > rightEdge) {
                            proximity = iconCenterX - rightEdge
                        }

                        // Defaults
                        var finalRadiusX = baseRadius
                        var finalRadiusY = baseRadius
                        var finalCx = iconCenterX

                        // If within danger zone (from start or end)
                        if (proximity > 0f) {
                            // Radius 20 and icon centre 10 give proximity 10 and factor 0.5. The
                            // oval then has radiusX 17 and radiusY 21.5, with its centre at 17, so
                            // it touches the left edge without crossing it.
                            val factor = (proximity / baseRadius).coerceAtMost(1f)
                            // Compress down to 70% width
                            val compression = 0.3f * factor

                            // Reduce width
                            val newRx = baseRadius * (1f - compression)

                            // Expand height (Bubble Stretch)
                            // Increase height by up to 15%
                            val stretch = 0.15f * factor
                            val newRy = baseRadius * (1f + stretch)

                            finalRadiusX = newRx

                            finalRadiusY = newRy

                            // Anchor logic: Expand to STAY INSIDE.
                            // Left: Anchor Left. Right: Anchor Right.

                            finalCx = if (iconCenterX < baseRadius) {
                                newRx
                            } else {
                                bounds.width() - newRx
                            }

                        }

                        rect.set(
                            finalCx - finalRadiusX,
                            cy - finalRadiusY, // Use cy - finalRadiusY for correct vertical centering
                            finalCx + finalRadiusX,
                            cy + finalRadiusY
                        )
                        canvas.drawOval(rect, p)
                    } else {
                        canvas.drawCircle(iconCenterX, cy, baseRadius, p)
                    }
                }
            }
        }

        /**
         * Maps currentPosition to pixel left and right edges by interpolating between neighbouring
         * views' layout edges. Positions outside 0 to count-1 are extrapolated by one slot width
         * per tab. It returns null before the first view has a width.
         */
        private fun interpolatePixelRange(count: Int): FloatArray? {
            val refView = controller.navigationViews.firstOrNull() ?: return null
            if (refView.width <= 0) return null
            val left = FloatArray(count); for (i in 0 until count) left[i] =
                controller.navigationViews[i].left.toFloat()
            val right = FloatArray(count); for (i in 0 until count) right[i] =
                controller.navigationViews[i].right.toFloat()
            val pos = currentPosition
            return when {
                // With left[0] 0, left[1] 100 and position -0.3, both edges shift by -30,
                // overshooting the first tab.
                pos < 0f -> {
                    val slotWidth =
                        if (count > 1) left[1] - left[0] else refView.width.toFloat(); val offset =
                        pos * slotWidth; floatArrayOf(left[0] + offset, right[0] + offset)
                }

                pos > (count - 1).toFloat() -> {
                    val slotWidth =
                        if (count > 1) left[count - 1] - left[count - 2] else refView.width.toFloat(); val offset =
                        (pos - (count - 1).toFloat()) * slotWidth; floatArrayOf(
                        left[count - 1] + offset,
                        right[count - 1] + offset
                    )
                }

                else -> {
                    // Capping the index at count-2 keeps index+1 valid. Position 2.0 with 3 items
                    // uses index 1 and fraction 1.0, which lands exactly on the last view.
                    val index = pos.toInt().coerceAtMost(count - 2);
                    val fraction = pos - index
                    floatArrayOf(
                        left[index] + (left[index + 1] - left[index]) * fraction,
                        right[index] + (right[index + 1] - right[index]) * fraction
                    )
                }
            }
        }

        fun setPositionImmediate(position: Int) {
            // The running animator is cancelled first so that it cannot overwrite the new position
            // on its next frame.
            animator?.cancel(); currentPosition = position.toFloat(); invalidateSelf()
        }

        fun endDrag() {
            // Does nothing when not dragging, so it can be called unconditionally without an extra
            // redraw.
            if (!dragging) return; dragging = false; dragProgress = 0f; invalidateSelf()
        }

        fun updateColors() {
            val systemContext = ThemeManager.systemContext
            val isDark = ThemeManager.getCurrentIsDarkMode(controller.context)
            // The advanced-material flag is re-read from preferences on every call; the pill style
            // only changes when updateColors runs again.
            isAdvancedMaterial = controller.context.getSharedPreferences(
                "app_settings",
                Context.MODE_PRIVATE
            ).getBoolean("navigation_advanced_material", false)

            // Three text-mode styles exist: liquid, advanced material and plain. Icon-only mode
            // ignores isAdvancedMaterial for colours.
            if (controller.isNavigationTextEnabled()) {
                if (controller.isLiquidSwitchEnabled()) {
                    val darkTint = 0x1A000000
                    val darkMode = 0x1AFFFFFF.toInt()
                    // The base and end colours are swapped between dark and light mode, and both
                    // are passed with contrastProgress to blend.
                    val base = if (isDark) darkMode else darkTint
                    val end = if (isDark) 0x1A000000 else 0x1AFFFFFF

                    paint.color = ModernBottomNavigationController.blend(base, controller.contrastProgress, end)
                    borderPaint.color = Color.TRANSPARENT
                    highlightPaint.color = Color.TRANSPARENT
                } else if (isAdvancedMaterial) {
                    paint.color = if (isDark) Color.argb(100, 0, 0, 0) else Color.argb(
                        160,
                        240,
                        240,
                        240
                    )
                    // Both outline paints are transparent here, so draw skips them and their
                    // stroke widths have no visible effect.
                    borderPaint.color = Color.TRANSPARENT
                    borderPaint.strokeWidth = 0.75f * density
                    highlightPaint.color = Color.TRANSPARENT
                    highlightPaint.strokeWidth = 0.5f * density
                } else {
                    paint.color = if (isDark) Color.BLACK else Color.argb(255, 235, 235, 235)
                    // In dark mode the plain pill has no border; in light mode the faint border
                    // stroke is 0.5 dp wide.
                    borderPaint.color = if (isDark) Color.TRANSPARENT else Color.argb(
                        10,
                        0,
                        0,
                        0
                    )
                    borderPaint.strokeWidth = 0.5f * density
                    highlightPaint.color = Color.TRANSPARENT
                }
            } else {
                try {
                    ThemeManager.getCurrentIsDarkMode(controller.context)
                } catch (e: Exception) {
                }
                // For icon-only mode, match the primary color of the theme
                val prefs = controller.context.getSharedPreferences(
                    "ui_theme_preferences",
                    Context.MODE_PRIVATE
                )
                // A missing id, or one matching no ThemeColor, falls back to BLUE.
                val themeIdName = prefs.getString("theme_color_id", null)
                val currentTheme = themeIdName?.let {
                    ThemeColorManager.ThemeColor.values().find { t -> t.id == it }
                } ?: ThemeColorManager.ThemeColor.BLUE

                // Only CUSTOM reads a stored light colour, defaulting to the theme's own
                // lightColor when none is saved.
                val lightPrimary = if (currentTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", currentTheme.lightColor)
                } else {
                    currentTheme.lightColor
                }
                // Use 12.5% opacity of the light primary color for the pill background
                paint.color = (lightPrimary and 0x00FFFFFF) or 0x20000000

                borderPaint.color = Color.TRANSPARENT
                highlightPaint.color = Color.TRANSPARENT
            }
            // Colours can change while visible, so a redraw is requested every time.
            invalidateSelf()
        }

        /**
         * Only the fill paint takes the alpha and the colour filter; the border and highlight
         * paints keep their own values.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Always translucent, because every fill style includes partial alpha, or a fading alpha
         * while dragging.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
