/*
 * Draws a custom switch that stands in for a CompoundButton's own drawing and handles its touch
 * input. The thumb slides over a rounded track and swells into a glass-like lens while pressed. On
 * hardware-accelerated API 33+ canvases, each frame snapshots the parent row into a bitmap, draws
 * a scaled copy of the track into it, and renders that through refraction, inner-shadow and
 * highlight shaders held by LiquidSwitchLens. Elsewhere, a clipped and scaled track stands in for
 * the lens. LiquidSwitchMotion holds the animated position, press progress and stretch; draw steps
 * it each frame, and onTouchEvent retargets it. refresh re-reads two preferences and turns off
 * clipping on the parent and grandparent, using a reference count shared by all instances.
 */
package com.belnovo.diodos.design.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.core.graphics.ColorUtils

import com.belnovo.diodos.design.util.getPrimaryColor

import java.util.WeakHashMap

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Each switch owns one instance, which keeps the drawn checked state, gesture state and the lens
 * resources between frames.
 */
class LiquidSwitchMaterial(@JvmField val owner: CompoundButton) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared by every instance, so several switches in the same row share one record per parent.
     */
    companion object {
        /**
         * Holds a parent's clip flags from before the first switch changed them, plus how many
         * switches currently depend on that parent not clipping.
         */
        class OverflowState(
            val clipChildren: Boolean,
            val clipToPadding: Boolean,
        ) {
            /**
             * Raised in refresh and lowered in releaseOverflow. When it reaches zero, the saved
             * flags are restored and the entry is removed.
             */
            var users = 0
        }

        /**
         * Weak keys let a detached parent be collected even if it was never released.
         */
        val overflowOwners = WeakHashMap<ViewGroup, OverflowState>()
    }

    @JvmField val settings =
        owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    @JvmField val theme =
        owner.context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
    /**
     * Base unit for all geometry. With a display density of 2.5 it is 2.0, which makes the track
     * 128×56 px.
     */
    @JvmField val density = owner.resources.displayMetrics.density * 0.8f
    /**
     * The display density itself, the unit of the switch's measured height.
     */
    @JvmField val displayDensity = owner.resources.displayMetrics.density
    /**
     * Read once at construction and changed only through refresh.
     */
    @JvmField var enabled = readEnabled()
    val motion = LiquidSwitchMotion(owner.isChecked)
    val track = RectF()
    val thumb = RectF()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val path = Path()
    /**
     * Created lazily on the first lens frame and dropped by releaseLens.
     */
    var lens: LiquidSwitchLens? = null
    /**
     * Zero means no animation is running, so the next step uses a nominal 1/60 s frame.
     */
    @JvmField var lastFrame = 0L
    /**
     * The checked state last handed to motion. draw compares it with owner.isChecked to catch
     * changes made outside a gesture.
     */
    var checked = owner.isChecked
    var accent = owner.context.getPrimaryColor()
    val slop = ViewConfiguration.get(owner.context).scaledTouchSlop
    /**
     * INVALID_POINTER_ID means no gesture is being tracked.
     */
    var pointer = MotionEvent.INVALID_POINTER_ID
    var downX = 0f
    var downY = 0f
    /**
     * Position at ACTION_DOWN, either 0 or 1, from which the drag offset is measured.
     */
    var downFraction = 0f
    var dragging = false
    /**
     * Set when a mainly vertical move beats the slop before any drag starts. It stays set until
     * the next ACTION_DOWN, so the release does not toggle.
     */
    var cancelled = false
    /**
     * The parents this instance has counted in overflowOwners, kept so that releaseOverflow lowers
     * exactly those counts.
     */
    val overflowParents = ArrayList<ViewGroup>()

    fun draw(canvas: Canvas) {
        // Catches checked changes made outside a gesture, passing whether no pointer is currently
        // down.
        if (checked != owner.isChecked) {
            checked = owner.isChecked
            motion.select(checked, pointer == MotionEvent.INVALID_POINTER_ID)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            val now = SystemClock.uptimeMillis()
            // Frame time is clamped to 0–64 ms, so a long pause cannot make the spring jump.
            val elapsed = if (lastFrame == 0L) {
                1f / 60f
            } else {
                ((now - lastFrame) / 1000f).coerceIn(0f, 0.064f)
            }
            lastFrame = now
            // Keeps scheduling frames while motion reports it is still moving. Otherwise it resets
            // the clock so the next animation starts fresh.
            if (motion.step(elapsed)) owner.postInvalidateOnAnimation() else lastFrame = 0L
        } else {
            // With system animations turned off, the switch jumps straight to its final state.
            motion.snap(checked)
        }

        // RTL gives 1, which pins the track to the left padding. LTR gives -1, which places it
        // against the right padding.
        val max = if (owner.layoutDirection == View.LAYOUT_DIRECTION_RTL) 1f else -1f
        val start = if (max > 0f) {
            owner.paddingLeft.toFloat()
        } else {
            owner.width - owner.paddingRight - 64f * density
        }
        val center = (owner.paddingTop + owner.height - owner.paddingBottom) / 2f
        track.set(start, center - 14f * density, start + 64f * density, center + 14f * density)
        // In RTL the position is mirrored, so a checked switch has its thumb at the left.
        val travel = (if (max > 0f) 1f - (motion.position as LiquidSwitchMotion.Spring).value else (motion.position as LiquidSwitchMotion.Spring).value)
            .coerceIn(0f, 1f)
        // The thumb moves 20 units. With density 2, the left edge goes from track.left + 4 px at
        // travel 0 to track.left + 44 px at travel 1, and the 80 px thumb stays 4 px inside the
        // 128 px track.
        val left = track.left + (2f + 20f * travel) * density
        thumb.set(left, center - 12f * density, left + 40f * density, center + 12f * density)

        // A disabled switch is drawn into a layer at 97/255 opacity, so the track, thumb and lens
        // all fade together.
        val layer = if (owner.isEnabled) canvas.save() else
            canvas.saveLayerAlpha(0f, 0f, owner.width.toFloat(), owner.height.toFloat(), 97)
        drawTrack(canvas)
        val count = canvas.save()
        // The thumb stretch is applied around its center and lasts until count is restored near
        // the end, after the lens and overlay are drawn.
        canvas.scale(motion.stretchX, motion.stretchY, thumb.centerX(), thumb.centerY())
        paint.color = Color.WHITE
        paint.setShadowLayer(4f * density, 0f, 2f * density, 0x0D000000)
        canvas.drawRoundRect(thumb, 12f * density, 12f * density, paint)
        paint.clearShadowLayer()

        // The lens path needs RuntimeShader and RenderNode, which require API 33 and a hardware
        // canvas. It is skipped while the press progress is essentially zero.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            canvas.isHardwareAccelerated &&
            motion.progress > 0.001f
        ) {
            val heavy = lens ?: LiquidSwitchLens(owner).also { lens = it }
            val expansion = motion.progress
            val renderStretchX = motion.stretchX
            val renderStretchY = motion.stretchY
            val host = heavy.owner
            val row = host.parent as? View
            // A captureFailed lens never tries again, and the fallback branch below does not run
            // either.
            if (!heavy.captureFailed && host.width > 0 && host.height > 0 && row != null) {
                val margin = heavy.captureMargin
                // The bitmap extends margin pixels past the host on every side and is recreated
                // only when that size changes.
                val bitmapWidth = host.width + margin * 2
                val bitmapHeight = host.height + margin * 2
                var bitmap = heavy.bitmap
                if (bitmap == null || bitmap.width != bitmapWidth || bitmap.height != bitmapHeight) {
                    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                    heavy.bitmap = bitmap
                    heavy.bitmapCanvas = Canvas(bitmap)
                }
                val bitmapCanvas = heavy.bitmapCanvas
                if (bitmapCanvas != null) {
                    // The bitmap is reused, so it must be cleared before each capture.
                    bitmap.eraseColor(Color.TRANSPARENT)
                    host.getLocationInWindow(heavy.location)
                    val captureCount = bitmapCanvas.save()
                    val offset = margin.toFloat()
                    bitmapCanvas.translate(offset, offset)
                    // Snapshot the surrounding row; a failed capture disables the lens for good.
                    val captured = try {
                        // The flag is held true only for the duration of captureRow and is
                        // restored to its earlier value even when captureRow throws.
                        val previous = capturing
                        capturing = true
                        try {
                            heavy.captureRow(row, bitmapCanvas)
                        } finally {
                            capturing = previous
                        }
                        true
                    } catch (e: RuntimeException) {
                        heavy.captureFailed = true
                        Log.w("LiquidSwitch", "Row capture failed", e)
                        false
                    } finally {
                        // Runs whether or not the capture succeeded, so the margin translation
                        // never carries over into the next frame's drawing.
                        bitmapCanvas.restoreToCount(captureCount)
                        heavy.ancestors.clear()
                    }
                    if (captured) {
                        // Draw the magnified track under the thumb into the snapshot.
                        val backdropCount = bitmapCanvas.save()
                        bitmapCanvas.translate(offset, offset)
                        // Horizontal scale is expansion/12 + 2/3 and vertical scale is 0.75 ×
                        // expansion. At full expansion both are 0.75; at 0.5 they are about 0.708
                        // and 0.375.
                        bitmapCanvas.scale(
                            expansion / 12f + 2f / 3f,
                            expansion * 0.75f,
                            thumb.centerX(),
                            thumb.centerY(),
                        )
                        drawTrack(bitmapCanvas)
                        bitmapCanvas.restoreToCount(backdropCount)

                        val width = thumb.width()
                        val height = thumb.height()
                        val lensDensity = heavy.density
                        val padding = lensDensity * 20f
                        val paddedSize = padding * 2
                        // The node is larger than the thumb by padding on every side, which gives
                        // the blur and refraction room past the thumb's edge.
                        heavy.node.setPosition(0, 0, (width + paddedSize).toInt(), (paddedSize + height).toInt())
                        val recording = heavy.node.beginRecording()
                        val radius = height / 2f
                        // Undo the thumb stretch so the refracted content stays undistorted.
                        recording.scale(1f / renderStretchX, 1f / renderStretchY, width / 2f + padding, padding + radius)
                        val lensPaint = heavy.paint
                        // Host coordinate p sits at bitmap p + offset. This placement puts the
                        // thumb's top-left corner at (padding, padding) inside the node.
                        recording.drawBitmap(bitmap, padding - thumb.left - offset, padding - thumb.top - offset, lensPaint)
                        heavy.node.endRecording()

                        heavy.refraction.setFloatUniform("size", width, height)
                        heavy.refraction.setFloatUniform("offset", -padding, -padding)
                        heavy.refraction.setFloatUniform("cornerRadii", radius, radius, radius, radius)
                        heavy.refraction.setFloatUniform(
                            "refractionHeight",
                            (5f * lensDensity * expansion).coerceAtLeast(0.001f),
                        )
                        heavy.refraction.setFloatUniform("refractionAmount", -10f * lensDensity * expansion)
                        heavy.refraction.setFloatUniform("depthEffect", 1f)
                        heavy.refraction.setFloatUniform("chromaticAberration", 0f)
                        val effect = RenderEffect.createRuntimeShaderEffect(heavy.refraction, "content")
                        // The blur fades out as the lens expands. At expansion 1 the blur is 0, so
                        // only the refraction effect is used.
                        val blur = (1f - expansion) * (8f * lensDensity)
                        heavy.node.setRenderEffect(
                            if (blur > 0.01f) {
                                RenderEffect.createChainEffect(
                                    effect,
                                    RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP),
                                )
                            } else {
                                effect
                            },
                        )

                        val thumbCount = canvas.save()
                        // From here on, the thumb's top-left corner is the origin and drawing is
                        // clipped to its rounded outline.
                        canvas.translate(thumb.left, thumb.top)
                        val localThumb = heavy.localThumb
                        localThumb.set(0f, 0f, width, height)
                        val clip = heavy.path
                        clip.reset()
                        clip.addRoundRect(localThumb, radius, radius, Path.Direction.CW)
                        canvas.clipPath(clip)
                        val nodeCount = canvas.save()
                        // Shifts back by padding so the node's thumb region lines up with the
                        // clip.
                        canvas.translate(-padding, -padding)
                        canvas.drawRenderNode(heavy.node)
                        canvas.restoreToCount(nodeCount)

                        heavy.innerShadow.setFloatUniform("size", width, height)
                        heavy.innerShadow.setFloatUniform("radius", 4f * lensDensity * expansion)
                        heavy.innerShadow.setFloatUniform("alpha", expansion)
                        // The shared lens paint is borrowed for the inner shadow, and its shader
                        // is cleared straight after so the next frame's drawBitmap is unaffected.
                        lensPaint.shader = heavy.innerShadow
                        canvas.drawRect(localThumb, lensPaint)
                        lensPaint.shader = null

                        heavy.highlight.setFloatUniform("size", width, height)
                        heavy.highlight.setFloatUniform("cornerRadii", radius, radius, radius, radius)
                        heavy.highlight.setColorUniform("color", Color.WHITE)
                        heavy.highlight.setFloatUniform("angle", 45f)
                        heavy.highlightNode.setPosition(0, 0, width.toInt(), height.toInt())
                        val highlightCanvas = heavy.highlightNode.beginRecording()
                        lensPaint.shader = heavy.highlight
                        // Highlight opacity rises with expansion, reaching 96 of 255 when fully
                        // expanded.
                        lensPaint.alpha = (expansion * 96.9f).toInt()
                        lensPaint.style = Paint.Style.STROKE
                        lensPaint.strokeWidth = lensDensity / 3f
                        // Insetting by half the stroke keeps the whole stroke inside the node
                        // bounds.
                        localThumb.inset(lensPaint.strokeWidth / 2f, lensPaint.strokeWidth / 2f)
                        highlightCanvas.drawRoundRect(
                            localThumb,
                            localThumb.height() / 2f,
                            localThumb.height() / 2f,
                            lensPaint,
                        )
                        heavy.highlightNode.endRecording()
                        heavy.highlightNode.setRenderEffect(heavy.highlightBlurEffect)
                        canvas.drawRenderNode(heavy.highlightNode)
                        lensPaint.shader = null
                        // Restores the paint to opaque fill so that later bitmap draws with it are
                        // not faded or stroked.
                        lensPaint.alpha = 255
                        lensPaint.style = Paint.Style.FILL
                        canvas.restoreToCount(thumbCount)
                    }
                }
            }
        } else if (motion.progress > 0f) {
            val heavyCount = canvas.save()
            path.reset()
            path.addRoundRect(thumb, 12f * density, 12f * density, Path.Direction.CW)
            canvas.clipPath(path)
            canvas.scale(
                motion.progress / 12f + 2f / 3f,
                motion.progress * 0.75f,
                thumb.centerX(),
                thumb.centerY(),
            )
            drawTrack(canvas)
            canvas.restoreToCount(heavyCount)
        }
        // The solid white cover fades as the press progresses: alpha 255 at rest, 127 at progress
        // 0.5, 0 when fully pressed. This lets the lens or track copy show through.
        paint.color = ColorUtils.setAlphaComponent(Color.WHITE, ((1f - motion.progress) * 255).toInt())
        canvas.drawRoundRect(thumb, 12f * density, 12f * density, paint)
        canvas.restoreToCount(count)
        canvas.restoreToCount(layer)
    }

    /**
     * Skips any animation: motion snaps to the current checked state and the frame clock is reset.
     */
    fun jumpToCurrentState() {
        checked = owner.isChecked
        motion.snap(checked)
        lastFrame = 0L
        owner.invalidate()
    }

    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences?,
        key: String?,
    ) {
        // Any change to the theme file, a cleared file (null key), or either effect setting
        // triggers a refresh. Other keys in app_settings are ignored.
        @Suppress("ComplexCondition")
        if (preferences === theme || key == null ||
                key == "navigation_advanced_material" ||
                key == "navigation_material_effect"
        ) {
            refresh()
        }
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // If the switch or any ancestor is disabled, any gesture in progress is cancelled and the
        // event is declined.
        var current: View? = owner
        while (current != null) {
            if (!current.isEnabled) {
                cancelGesture()
                return false
            }
            current = current.parent as? View
        }
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointer = event.getPointerId(0)
                downX = event.x
                downY = event.y
                // Dragging starts from the current end of the track, not from where the thumb is
                // drawn.
                downFraction = if (owner.isChecked) 1f else 0f
                dragging = false
                cancelled = false
                owner.isPressed = true
                motion.down()
                owner.postInvalidateOnAnimation()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointer)
                if (index < 0) {
                    cancelGesture()
                    return false
                }
                val dx = event.getX(index) - downX
                val dy = event.getY(index) - downY
                // Vertical intent wins only if it shows up before a horizontal drag has begun.
                if (!dragging && abs(dy) > slop && abs(dy) > abs(dx)) {
                    cancelled = true
                    owner.isPressed = false
                    motion.select(owner.isChecked, false)
                }
                if (!cancelled && (dragging || abs(dx) > slop)) {
                    dragging = true
                    // Once a horizontal drag starts, ancestors are asked not to intercept, so a
                    // scrolling parent does not steal the gesture.
                    owner.parent?.requestDisallowInterceptTouchEvent(true)
                    val direction = if (owner.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
                    // A 20-unit drag covers the full range. With density 2, dx = 20 px from
                    // unchecked gives 0.5. RTL flips the sign.
                    val fraction = (downFraction + (dx / (20f * density)) * direction)
                        .coerceIn(0f, 1f)
                    (motion.position as LiquidSwitchMotion.Spring).target = fraction
                }
                owner.postInvalidateOnAnimation()
                true
            }
            MotionEvent.ACTION_UP -> {
                if (pointer == MotionEvent.INVALID_POINTER_ID) return false
                // After a drag, the switch toggles only if the target landed on the other side of
                // 0.5. A tap without drag gives !isChecked != isChecked, which is always true, so
                // it always toggles unless cancelled.
                val commit = !cancelled &&
                    (if (dragging) (motion.position as LiquidSwitchMotion.Spring).target >= 0.5f else !owner.isChecked) != owner.isChecked
                if (commit) {
                    // A non-clickable switch passes the toggle to the nearest clickable ancestor
                    // that has a listener.
                    if (owner.isClickable) {
                        owner.performClick()
                    } else {
                        // Let a clickable row handle the toggle, else click the switch itself.
                        var parent = owner.parent as? View
                        var handled = false
                        while (parent != null) {
                            if (parent.isClickable && parent.hasOnClickListeners()) {
                                parent.performClick()
                                handled = true
                                break
                            }
                            parent = parent.parent as? View
                        }
                        if (!handled) owner.performClick()
                    }
                }
                // Re-reads the state after performClick, so motion settles on whatever the click
                // listener produced.
                checked = owner.isChecked
                motion.select(checked, false)
                pointer = MotionEvent.INVALID_POINTER_ID
                owner.isPressed = false
                owner.parent?.requestDisallowInterceptTouchEvent(false)
                owner.postInvalidateOnAnimation()
                true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The gesture is cancelled only when the tracked pointer lifts; other pointers
                // lifting are ignored.
                if (event.getPointerId(event.actionIndex) == pointer) cancelGesture()
                owner.postInvalidateOnAnimation()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelGesture()
                owner.postInvalidateOnAnimation()
                true
            }
            else -> {
                owner.postInvalidateOnAnimation()
                true
            }
        }
    }

    /**
     * Returns motion to the current checked state without toggling, clears the pointer and press,
     * and lets ancestors intercept again.
     */
    fun cancelGesture() {
        val checkedState = owner.isChecked
        motion.select(checkedState, false)
        pointer = MotionEvent.INVALID_POINTER_ID
        owner.isPressed = false
        owner.parent?.requestDisallowInterceptTouchEvent(false)
    }

    fun drawTrack(canvas: Canvas) {
        val night = owner.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // These are fixed translucent grays for the unchecked track, chosen by night mode.
        val off = if (night) 0x5C787880 else 0x33787878
        val on = ColorUtils.setAlphaComponent(accent, 255)
        // The track color follows the animated position, not the checked state, so it changes
        // colour continuously during a drag.
        paint.color = ColorUtils.blendARGB(off, on, (motion.position as LiquidSwitchMotion.Spring).value.coerceIn(0f, 1f))
        canvas.drawRoundRect(track, 14f * density, 14f * density, paint)
    }

    /**
     * Both settings must agree. A missing effect value falls back to gaussian, which leaves the
     * effect off.
     */
    fun readEnabled() = settings.getBoolean("navigation_advanced_material", false) &&
        settings.getString("navigation_material_effect", "gaussian") == "liquid"

    fun refresh() {
        accent = owner.context.getPrimaryColor()
        val nextEnabled = readEnabled()
        // A change in the enabled state ends any gesture, snaps the animation, and asks for a new
        // layout. Turning the effect off also frees the lens.
        if (enabled != nextEnabled) {
            cancelGesture()
            enabled = nextEnabled
            jumpToCurrentState()
            owner.requestLayout()
            if (!enabled) releaseLens()
        }
        // The row and its parent are claimed only while the effect is enabled and attached.
        // Otherwise the list is empty, and every held claim is released below.
        val parents = buildList {
            if (enabled && owner.isAttachedToWindow) {
                val row = owner.parent as? ViewGroup
                if (row != null) {
                    add(row)
                    (row.parent as? ViewGroup)?.let(::add)
                }
            }
        }
        // When the same parents are already held, in the same order, the counts stay as they are
        // and only a redraw is needed.
        if (parents.size == overflowParents.size && parents.indices.all { parents[it] === overflowParents[it] }) {
            owner.invalidate()
            return
        }
        releaseOverflow()
        for (parent in parents) {
            val state = overflowOwners.getOrPut(parent) {
                // The original flags are recorded only by the first switch to claim this parent.
                // Later claims only raise the count.
                OverflowState(parent.clipChildren, parent.clipToPadding)
            }
            state.users++
            parent.clipChildren = false
            parent.clipToPadding = false
            overflowParents += parent
        }
        owner.invalidate()
    }

    fun releaseOverflow() {
        if (overflowParents.isEmpty()) return
        for (parent in overflowParents) {
            // Parents that no longer have an entry are skipped.
            val state = overflowOwners[parent] ?: continue
            if (--state.users == 0) {
                parent.clipChildren = state.clipChildren
                parent.clipToPadding = state.clipToPadding
                overflowOwners.remove(parent)
            }
        }
        overflowParents.clear()
    }

    fun releaseLens() {
        // The lens type is only created on API 33+, so earlier versions only clear the reference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val heavy = lens
            if (heavy != null) {
                heavy.paint.shader = null
                heavy.node.discardDisplayList()
                heavy.highlightNode.discardDisplayList()
                heavy.node.setRenderEffect(null)
                heavy.highlightNode.setRenderEffect(null)
                heavy.bitmap = null
                heavy.bitmapCanvas = null
                heavy.ancestors.clear()
                heavy.captureFailed = false
            }
        }
        lens = null
    }
}
