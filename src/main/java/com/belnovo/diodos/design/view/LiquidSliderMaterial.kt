/*
 * Draws a LiquidSlider's track and keeps the slider's liquid effect in step with two keys in the
 * app_settings preferences. refresh reads those keys and the accent colour again, resets motion
 * and drops capture buffers when the effect turns off. While the effect is on and the slider is
 * attached, refresh also turns off clipping on the slider's parent. Parents are shared through a
 * map of OverflowState entries that count users. Each releaseOverflow undoes one claim, and the
 * original clip flags return only when the last user releases.
 */
package com.belnovo.diodos.design.view

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderNode
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import com.belnovo.diodos.design.util.getPrimaryColor
import java.util.WeakHashMap

class LiquidSliderMaterial(@JvmField val owner: LiquidSlider) : SharedPreferences.OnSharedPreferenceChangeListener {
    @JvmField val settings: SharedPreferences = owner.context.getSharedPreferences(
        "app_settings",
        Context.MODE_PRIVATE
    )
    @JvmField val density = owner.resources.displayMetrics.density
    /**
     * Uses the same test as refresh: the effect is on only when the advanced material flag is true
     * and the effect string is exactly "liquid". Missing keys mean off.
     */
    @JvmField var enabled = owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).let { preferences ->
        preferences.getBoolean("navigation_advanced_material", false) &&
            preferences.getString("navigation_material_effect", "gaussian") == "liquid"
    }
    @JvmField val motion = LiquidSwitchMotion(false)
    @JvmField val track = RectF()
    @JvmField val thumb = RectF()
    @JvmField val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    @JvmField val path = Path()
    /**
     * RenderNode exists only on API 29 (Q) and up, so older devices get null here and each use
     * goes through a null-safe call.
     */
    @JvmField val node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) RenderNode("DiodosUiOpticSlider") else null
    @JvmField var bitmap: Bitmap? = null
    @JvmField var bitmapCanvas: Canvas? = null
    @JvmField var optics: LiquidGlassOptics? = null
    var overflowParent: ViewGroup? = null
    @JvmField var lastFrame = 0L
    @JvmField val location = IntArray(2)
    var accent = getPrimaryColor(owner.context)
    /**
     * Sizes are in dp and are scaled by density on every read. At density 2.75 the thumb is 110 by
     * 66 px and the track is 16.5 px tall, and the capture margin 55f truncates to 55.
     */
    val captureMargin: Int get() = (density * 20f).toInt()
    val thumbWidth: Float get() = 40f * density
    val thumbHeight: Float get() = 24f * density
    val trackHeight: Float get() = 6f * density

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key is treated as a possible change to either setting, so it also triggers
        // refresh.
        if (key == null || key == "navigation_advanced_material" || key == "navigation_material_effect") refresh()
    }

    fun refresh() {
        accent = getPrimaryColor(owner.context)
        val preferences = owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val liquid = preferences.getBoolean("navigation_advanced_material", false) &&
            preferences.getString("navigation_material_effect", "gaussian") == "liquid"
        // The steps below run only on a real on/off change. A refresh in the same mode just picks
        // up the accent and checks the parent again.
        if (liquid != enabled) {
            enabled = liquid
            motion.snap(false)
            lastFrame = 0L
            owner.invalidate()
            if (!enabled) {
                // Dropping the display list and buffers when the effect turns off means no capture
                // memory stays held while the plain drawing path is in use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) node?.discardDisplayList()
                bitmap = null
                bitmapCanvas = null
                optics = null
            }
        }
        // The parent is claimed only while the effect is on and the slider is attached. Otherwise
        // next is null, and the check below releases any existing claim.
        val next = if (enabled && owner.isAttachedToWindow) owner.parent as? ViewGroup else null
        if (next !== overflowParent) {
            // The old claim is released before a new one is taken, so a slider that moves to
            // another parent lowers the old count first.
            releaseOverflow()
            next?.let { parent ->
                // Parents shared by several sliders keep clipping off until the last user releases them.
                val state = overflowOwners.getOrPut(parent) { OverflowState(parent.clipChildren, parent.clipToPadding) }
                // getOrPut keeps an existing entry, so the saved flags come only from the first
                // claimant. Later sliders never record the values that are already disabled.
                state.users++
                parent.clipChildren = false
                parent.clipToPadding = false
                overflowParent = parent
            }
        }
        owner.invalidate()
    }

    fun releaseOverflow() {
        val parent = overflowParent ?: return
        // Clearing the field first makes a second call return at once, so one slider never lowers
        // the count twice.
        overflowParent = null
        val state = overflowOwners[parent] ?: return
        state.users--
        if (state.users == 0) {
            parent.clipChildren = state.clipChildren
            parent.clipToPadding = state.clipToPadding
            overflowOwners.remove(parent)
        }
    }

    fun drawTrack(canvas: Canvas) {
        val dark = (owner.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        paint.color = if (dark) ColorUtils.setAlphaComponent(0xFF787880.toInt(), 0x5B) else ColorUtils.setAlphaComponent(0xFF787878.toInt(), 0x33)
        canvas.drawRoundRect(track, trackHeight / 2f, trackHeight / 2f, paint)
        val range = owner.valueTo - owner.valueFrom
        // Example: valueFrom 0, valueTo 100 and value 25 give 0.25, so a 200 px track fills 50 px.
        // Equal bounds give 0 instead of dividing by zero, and values outside the range are
        // clamped.
        val fraction = if (range == 0f) 0f else ((owner.value - owner.valueFrom) / range).coerceIn(0f, 1f)
        // When nothing is filled, only the inactive track is drawn.
        if (fraction <= 0f) return
        val rtl = owner.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val active = RectF(track)
        // In right-to-left layouts the filled part grows from the right edge instead of the left.
        if (rtl) active.left = active.right - active.width() * fraction else active.right = active.left + active.width() * fraction
        // The accent is forced fully opaque whatever alpha getPrimaryColor returned.
        paint.color = ColorUtils.setAlphaComponent(accent, 0xFF)
        canvas.drawRoundRect(active, trackHeight / 2f, trackHeight / 2f, paint)
    }

    companion object {
        /**
         * Keyed by parent view and shared by every slider instance. WeakHashMap holds its keys
         * weakly, so an entry can be dropped once its parent is otherwise unreachable.
         */
        val overflowOwners = WeakHashMap<ViewGroup, OverflowState>()
    }
}
