/*
 * Adds a liquid press effect to a host FrameLayout, which passes its draw, touch and attach/detach
 * calls in here. onTouchEvent writes finger positions and the press target into a
 * LiquidInteractiveHighlight. draw then steps that highlight's springs once per frame, turns the
 * press value and drag offset into a translate, a scale and an additive sheen, and keeps posting
 * frames until the springs settle. refresh runs from attach and on changes to two settings keys;
 * it turns clipping off on the owner and on an ancestor chain whose original flags are
 * reference-counted in overflowOwners, shared by all instances. detach must run so those ancestors
 * get their flags back.
 */
package com.belnovo.diodos.design.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.graphics.ColorUtils

import java.util.ArrayList
import java.util.WeakHashMap

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Liquid press material for a host [FrameLayout]:
 *
 *  1. While pressed, the content is scaled up slightly (`pressScale = 1 + 4dp/H * t`) and stretched along the drag
 *     direction, with the stretch saturated through `tanh`.
 *
 *  2. The content follows the finger with a rubber-band offset clamped to the short side.
 *
 *  3. A press sheen (flat white wash plus a radial spotlight under the finger) is drawn with `PLUS` blending; with
 *     [glassChrome] the content is clipped to a capsule and a hairline rim is drawn on top.
 *
 * When the advanced navigation material is enabled with the liquid effect, the host and its ancestors stop clipping
 * their children so the enlarged content can draw outside the host bounds.
 */
internal class LiquidButtonMaterial(
    private val owner: FrameLayout,
    /**
     * When `true`, the content and the sheen are clipped to a capsule and a rim is drawn; when `false`, only the
     * sheen is clipped.
     */
    private val glassChrome: Boolean = true,
    /**
     * Maps the release position to the view that should be clicked; `null`, or a `null` result, clicks the owner.
     */
    private val resolveClick: ((x: Float, y: Float) -> View?)? = null,
    /** Corner radius of the sheen clip when [glassChrome] is `false`; `null` or negative = half the short side. */
    private val resolveSheenCornerRadius: (() -> Float)? = null
) : android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used only to register and unregister the change listener; refresh reads the same preferences
     * file again on its own.
     */
    private val settings = owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Pixels per dp, used for the 4dp press growth and the 0.5dp fallback rim stroke.
     */
    private val density = owner.resources.displayMetrics.density

    /**
     * Holds the press spring, the finger-position springs and the touch-down point; onTouchEvent
     * writes them and draw and drawSheen read them.
     */
    private val highlight = LiquidInteractiveHighlight()

    /** Hardware rim renderer; `null` below API 33. */
    private val rim: LiquidButtonRim? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) LiquidButtonRim(owner) else null

    /** The effect is enabled (Advanced material + Liquid). */
    @JvmField var enabled = owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).let { prefs ->
        prefs.getBoolean("navigation_advanced_material", false) &&
            prefs.getString("navigation_material_effect", "gaussian") == "liquid"
    }

    /**
     * Shared by the fallback rim and drawSheen; each hands it back as a white fill with SRC_OVER
     * blending, so the other starts from a known state.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for both the capsule clip and the sheen clip, and reset before each use.
     */
    private val path = Path()
    private val rimRect = RectF()

    /**
     * Ancestors whose clipChildren/clipToPadding were turned off for this host; their original values are kept in
     * [overflowOwners] with a reference count and restored by [releaseOverflow].
     */
    private val overflowParents = ArrayList<ViewGroup>()

    /**
     * The owner's own clipToOutline/clipChildren/clipToPadding values, restored when the effect is disabled.
     */
    private var restClipToOutline = owner.clipToOutline
    private var restClipChildren = owner.clipChildren
    private var restClipToPadding = owner.clipToPadding

    /** Uptime of the previous animation frame; 0 when idle. */
    private var lastFrame = 0L

    /**
     * Captures the owner's clip flags, starts listening to the settings and applies them.
     */
    fun attach() {
        // Captured before refresh changes them, so the disabled branch of refresh restores the
        // flags the owner had when attach ran.
        restClipToOutline = owner.clipToOutline
        restClipChildren = owner.clipChildren
        restClipToPadding = owner.clipToPadding
        settings.registerOnSharedPreferenceChangeListener(this)
        refresh()
    }

    /**
     * Stops reacting to settings, hands the ancestor chain back and settles the highlight;
     * clearing lastFrame makes the next animation start with the default step.
     */
    fun detach() {
        settings.unregisterOnSharedPreferenceChangeListener(this)
        if (enabled) {
            owner.clipToOutline = restClipToOutline
            owner.clipChildren = restClipChildren
            owner.clipToPadding = restClipToPadding
        }
        releaseOverflow()
        highlight.snap()
        lastFrame = 0L
    }

    /**
     * Re-reads the settings and updates the clipping of the owner and of its ancestor chain.
     *
     * When enabled, the owner stops clipping and every ancestor up to `android.R.id.content` (at most 8 levels)
     * stops clipping its children and padding. Otherwise the owner's rest values are restored and the ancestors
     * are released.
     */
    fun refresh() {
        val prefs = owner.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Both must hold: advanced material on and the effect exactly "liquid"; missing keys read
        // as off and "gaussian".
        enabled = prefs.getBoolean("navigation_advanced_material", false) &&
            prefs.getString("navigation_material_effect", "gaussian") == "liquid"
        // Disabled: settle the highlight and put back the captured owner flags. Enabled: all three
        // clip flags are turned off.
        if (!enabled) {
            highlight.snap()
            owner.clipToOutline = restClipToOutline
            owner.clipChildren = restClipChildren
            owner.clipToPadding = restClipToPadding
        } else {
            // The squashed and shifted content draws beyond the host bounds.
            owner.clipToOutline = false
            owner.clipChildren = false
            owner.clipToPadding = false
        }
        // When the effect is off or the owner is not in a window, the chain is empty, so any
        // ancestors held so far are released below.
        val chain: List<ViewGroup> = if (!enabled || !owner.isAttachedToWindow) {
            emptyList()
        } else {
            buildList {
                // A parent that is not a ViewGroup ends the walk early.
                var cur: ViewGroup? = owner.parent as? ViewGroup
                var level = 0
                // Walks up to and including the content container, at most 8 levels.
                while (cur != null && level < 8) {
                    add(cur)
                    if (cur.id == android.R.id.content) break
                    cur = cur.parent as? ViewGroup
                    level++
                }
            }
        }
        // Same ancestors in the same order, compared by identity, means nothing changes; skipping
        // here also keeps this instance from being counted twice as a user of each ancestor.
        if (chain.size == overflowParents.size && chain.zip(overflowParents).all { (a, b) -> a === b }) {
            owner.invalidate()
            return
        }
        // Releasing before re-acquiring keeps the counts balanced when the chain changes, for
        // example after the owner moves to another parent.
        releaseOverflow()
        chain.forEach { ancestor ->
            val state = overflowOwners.getOrPut(ancestor) {
                OverflowState(ancestor.clipChildren, ancestor.clipToPadding)
            }
            state.users++
            ancestor.clipChildren = false
            ancestor.clipToPadding = false
            overflowParents += ancestor
        }
        owner.invalidate()
    }

    /** Releases the ancestor chain; an ancestor gets its original clip flags back when its last user lets go. */
    fun releaseOverflow() {
        // Each held ancestor is decremented once; its flags are restored only when the count
        // reaches zero, and ancestors no longer in the map are skipped.
        overflowParents.forEach { p ->
            overflowOwners[p]?.let { state ->
                if (--state.users == 0) {
                    p.clipChildren = state.clipChildren
                    p.clipToPadding = state.clipToPadding
                    overflowOwners.remove(p)
                }
            }
        }
        overflowParents.clear()
    }

    /**
     * Host onDraw: advances the press springs, then draws [contentDraw] squashed and shifted, followed by the sheen
     * and, with [glassChrome], the rim.
     */
    fun draw(canvas: Canvas, contentDraw: (Canvas) -> Unit) {
        // With animations disabled, the highlight jumps straight to its resting state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            highlight.snap()
        } else {
            val now = SystemClock.uptimeMillis()
            // The first frame after idle uses a nominal step of about 16.7 ms. Later steps are the
            // real gap clamped to 0–64 ms, so a 200 ms stall advances the springs by only 0.064 s.
            val dt = if (lastFrame == 0L) 0.016666668f
            else ((now - lastFrame) / 1000f).coerceIn(0f, 0.064f)
            lastFrame = now
            // The springs advance before their values are read below, so this frame already shows
            // the new state.
            highlight.press.step(dt)
            highlight.posX.step(dt)
            highlight.posY.step(dt)
            // Frames keep coming while any spring moves or the finger is down. Once everything
            // settles, lastFrame is cleared so the idle gap is never taken as one long step.
            if (highlight.press.moving || highlight.posX.moving || highlight.posY.moving ||
                highlight.tracking
            ) {
                owner.postInvalidateOnAnimation()
            } else {
                lastFrame = 0L
            }
        }
        val w = owner.width.toFloat()
        val h = owner.height.toFloat()
        // With no size there is nothing to scale or clip, so the content is drawn unchanged.
        if (w <= 0f || h <= 0f) {
            contentDraw(canvas)
            return
        }
        val t = highlight.press.value.coerceIn(0f, 1f)
        // ① Press scale: up to 4dp larger along the height.
        val maxAmount = density * 4f
        // Example: density 3 and h = 120px give 12px of growth, so pressScale = 1 + 12/120 * t,
        // which reaches 1.1 at t = 1 on both axes.
        val pressScale = 1f + 4f * density / h * t
        // ② Drag stretch along each axis, saturated with tanh relative to the long side.
        val tx = highlight.posX.value - highlight.startX
        val ty = highlight.posY.value - highlight.startY
        // Each axis gets extra stretch from the drag vector. Example: w = 300, h = 120, drag (60,
        // 0): cos = 1, tanh(60/300) ≈ 0.197, times 12/120 ≈ 0.0197, so scaleX ≈ 1.12 while scaleY
        // stays 1.1. The ratio capped at 1 damps X on tall hosts and Y on wide ones.
        val visibleScaleX = pressScale + (
            if (w <= 0f || h <= 0f) 0f
            else maxAmount / h * kotlin.math.tanh(abs(cos(kotlin.math.atan2(ty, tx)) * tx / max(w, h))) *
                (w / h).coerceAtMost(1f)
            )
        val visibleScaleY = pressScale + (
            if (w <= 0f || h <= 0f) 0f
            else maxAmount / h * kotlin.math.tanh(abs(sin(kotlin.math.atan2(ty, tx)) * ty / max(w, h))) *
                (h / w).coerceAtMost(1f)
            )
        // ③ Rubber-band offset following the finger, bounded by the short side.
        val tx2 = highlight.posX.value - highlight.startX
        val ty2 = highlight.posY.value - highlight.startY
        // The offset is a * tanh(d * 0.05 / a): close to 0.05 * d for short drags and never beyond
        // the short side a. Example: a = 120 and a 60px drag give 120 * tanh(0.025) ≈ 3px.
        val dragX = min(w, h).let { a ->
            if (a <= 0f) 0f else a * kotlin.math.tanh(tx2 * 0.05f / a)
        }
        val dragY = min(w, h).let { a ->
            if (a <= 0f) 0f else a * kotlin.math.tanh(ty2 * 0.05f / a)
        }
        val save = canvas.save()
        // Translating first and then scaling about the centre grows the content in place and
        // shifts the whole scaled capsule by the drag.
        canvas.translate(dragX, dragY)
        val cx = w / 2f
        val cy = h / 2f
        canvas.scale(visibleScaleX, visibleScaleY, cx, cy)
        if (glassChrome) {
            path.reset()
            // The capsule is built in unscaled coordinates but applied after the transform, so the
            // clip scales and moves with the content.
            path.addRoundRect(0f, 0f, w, h, h / 2f, h / 2f, Path.Direction.CW)
            val pressed = canvas.save()
            canvas.clipPath(path)
            contentDraw(canvas)
            drawSheen(canvas, w, h, t)
            canvas.restoreToCount(pressed)
            // Drawn after the clip is restored but still inside the outer transform, so the rim is
            // not cut by the clip and follows the scaled, shifted content.
            drawRim(canvas)
        } else {
            // Content is drawn unclipped; only the sheen is clipped to the rounded rect.
            contentDraw(canvas)
            if (t > 0f) {
                // Without a resolver the value is -1, which falls through to half the short side.
                // Example: w = 200, h = 60: a resolved 12 gives radius 12, and 40 is capped to 30.
                val cornerR = resolveSheenCornerRadius?.invoke() ?: -1f
                // Half the short side, or the supplied radius if it is smaller.
                val radius = (min(w, h).coerceAtLeast(0f) / 2f)
                    .let { if (cornerR >= 0f) cornerR.coerceAtMost(it) else it }
                path.reset()
                path.addRoundRect(0f, 0f, w, h, radius, radius, Path.Direction.CW)
                val pressed = canvas.save()
                canvas.clipPath(path)
                drawSheen(canvas, w, h, t)
                canvas.restoreToCount(pressed)
            }
        }
        canvas.restoreToCount(save)
    }

    /**
     * Capsule rim hairline. On API 33+ with hardware acceleration it is a RuntimeShader stroke recorded into a
     * RenderNode (re-recorded only when the size changes) with a slight blur; otherwise a plain 0.5dp `PLUS` stroke.
     */
    fun drawRim(canvas: Canvas) {
        val w = owner.width.toFloat()
        val h = owner.height.toFloat()
        if (w <= 0f || h <= 0f) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            rim?.let { numericRim ->
                if (canvas.isHardwareAccelerated) {
                    // The rim's members are cast to their platform types here; this branch runs
                    // only on API 33 and above.
                    val node = numericRim.node as RenderNode
                    val shader = numericRim.shader as RuntimeShader
                    val rimPaint = numericRim.paint as Paint
                    // Recording happens only when the size changes or the display list is gone;
                    // otherwise the node recorded earlier is replayed.
                    if (w != numericRim.recordedWidth || h != numericRim.recordedHeight || !node.hasDisplayList()) {
                        val r = h / 2f
                        shader.setFloatUniform("size", w, h)
                        shader.setFloatUniform("cornerRadii", r, r, r, r)
                        shader.setFloatUniform("angle", 45f)
                        shader.setFloatUniform("falloff", 1f)
                        shader.setFloatUniform("strength", 1f)
                        // One extra pixel on each side so the blur is not cut off.
                        node.setPosition(0, 0, ceil(w).toInt() + 2, ceil(h).toInt() + 2)
                        val rimPath = numericRim.path as Path
                        rimPath.reset()
                        rimPath.addRoundRect(0f, 0f, w, h, r, r, Path.Direction.CW)
                        val recording = node.beginRecording()
                        // Shifts the recording into the 1px margin; the -1, -1 translate at draw
                        // time puts the capsule back at the owner's origin.
                        recording.translate(1f, 1f)
                        recording.clipPath(rimPath)
                        rimPaint.shader = shader
                        rimPaint.style = Paint.Style.STROKE
                        // Doubled stroke clipped to the capsule, so only the inner half remains.
                        val alwaysRimWeight = (0.5f * numericRim.density).toDouble()
                        // Half the short side caps the stroke so it never exceeds the capsule's
                        // thickness. Example: density 3 gives 1.5px, ceil 2, a 4px stroke, and the
                        // inner 2px survive the clip.
                        val badgeCapRimWeight = minOf(w, h) / 2.0
                        rimPaint.strokeWidth = ceil(
                            if (alwaysRimWeight > badgeCapRimWeight) badgeCapRimWeight else alwaysRimWeight
                        ).toFloat() * 2f
                        rimPaint.color = Color.WHITE
                        rimPaint.alpha = 127 // 50%
                        val rect = numericRim.rect as RectF
                        rect.set(0f, 0f, w, h)
                        recording.drawRoundRect(rect, r, r, rimPaint)
                        node.endRecording()
                        // The blur radius is a quarter dp, which is 0.75px at density 3.
                        val blur = numericRim.density * 0.25f
                        node.setRenderEffect(RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP))
                        // The node is drawn through a compositing layer that uses the rim's plus
                        // paint.
                        node.setUseCompositingLayer(true, numericRim.plus as Paint)
                        numericRim.recordedWidth = w
                        numericRim.recordedHeight = h
                    }
                    val save = canvas.save()
                    canvas.translate(-1f, -1f)
                    canvas.drawRenderNode(node)
                    canvas.restoreToCount(save)
                    // Only shader, style and alpha are reset after drawing; the next recording
                    // sets them again before use.
                    rimPaint.shader = null
                    rimPaint.style = Paint.Style.FILL
                    rimPaint.alpha = 255
                    return
                }
            }
        }
        // Fallback used below API 33, when there is no rim object, or on a canvas that is not
        // hardware accelerated.
        val r = h / 2f
        val strokeWidth = 0.5f * density
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // PLUS blending exists only from API 29; older versions draw the stroke with normal
            // blending.
            paint.blendMode = BlendMode.PLUS
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = ColorUtils.setAlphaComponent(Color.WHITE, 127) // 50%
        val inset = strokeWidth / 2f                          // keeps the hairline inside the bounds
        rimRect.set(inset, inset, w - inset, h - inset)
        canvas.drawRoundRect(rimRect, r, r, paint)
        // Puts the shared paint back to a white SRC_OVER fill for drawSheen.
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.color = Color.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.blendMode = BlendMode.SRC_OVER
        }
    }

    /**
     * Press sheen scaled by the press progress [t]: a flat white wash (up to 8 %) plus a radial spotlight at the
     * finger (up to 15 %), both additive on API 29+.
     */
    fun drawSheen(canvas: Canvas, w: Float, h: Float, t: Float) {
        val a = t
        // With no press there is no sheen, and the shared paint is left untouched.
        if (a <= 0f) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.blendMode = BlendMode.PLUS
        }
        paint.shader = null
        // The wash alpha is 20.4 * t out of 255, which is 8% at full press; t = 0.5 gives alpha 10
        // after truncation.
        paint.color = ColorUtils.setAlphaComponent(Color.WHITE, (20.4f * a).toInt())
        canvas.drawRect(0f, 0f, w, h, paint)
        // Spotlight centred on the finger position, clamped to the bounds.
        paint.shader = RadialGradient(
            highlight.posX.value.coerceIn(0f, w),
            highlight.posY.value.coerceIn(0f, h),
            (min(w, h) * 1.5f).coerceAtLeast(1f),
            ColorUtils.setAlphaComponent(Color.WHITE, (38.25f * a).toInt()),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )
        // The gradient is centred on the clamped finger, with radius 1.5 times the short side (at
        // least 1px, as RadialGradient rejects a zero radius). It fades from 38.25 * t alpha (19
        // at t = 0.5) to transparent. Opaque white here stops the wash's low alpha from also
        // dimming the gradient.
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.blendMode = BlendMode.SRC_OVER
        }
        // The shared paint is left as opaque white with SRC_OVER and no shader.
        paint.alpha = 255
        paint.color = Color.WHITE
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: android.content.SharedPreferences?,
        key: String?
    ) {
        // A null key also triggers refresh; changes to other keys are ignored.
        if (key == null || key == "navigation_advanced_material" ||
            key == "navigation_material_effect"
        ) {
            refresh()
        }
    }

    /** Host onTouchEvent: returns false only when the owner is disabled. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled host settles the highlight and returns false, so the event is not consumed.
        if (!owner.isEnabled) {
            highlight.up()
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                // tracking keeps draw requesting frames while the finger is down, and it gates
                // ACTION_MOVE below.
                highlight.tracking = true
                highlight.startX = x
                highlight.startY = y
                // The highlight starts at the finger instead of travelling there.
                highlight.posX.snap(x)
                highlight.posY.snap(y)
                // The press spring then moves toward 1 over the next frames, which drives
                // pressScale and the sheen.
                highlight.press.target = 1f
                owner.isPressed = true
                // Keeps the parent from taking over the gesture while pressed.
                owner.parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y
                // Moves are ignored unless a down on this host started tracking.
                if (highlight.tracking) {
                    highlight.posX.snap(x)
                    highlight.posY.snap(y)
                }
            }
            MotionEvent.ACTION_UP -> {
                // An inclusive bounds test on the unscaled host size; a release even slightly
                // outside it produces no click.
                val inside = event.x in 0f..owner.width.toFloat() &&
                    event.y in 0f..owner.height.toFloat()
                highlight.up()
                owner.isPressed = false
                owner.parent?.requestDisallowInterceptTouchEvent(false)
                if (inside) {
                    // resolveClick lets a view under the finger take the click; a missing resolver
                    // or a null result falls back to the owner.
                    val target = resolveClick?.invoke(event.x, event.y) ?: owner
                    if (target !== owner) target.performClick() else owner.performClick()
                }
            }
            // Same cleanup as ACTION_UP, but it never clicks.
            MotionEvent.ACTION_CANCEL -> {
                highlight.up()
                owner.isPressed = false
                owner.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Every handled event requests a frame, so draw resumes stepping the springs.
        owner.postInvalidateOnAnimation()
        // All actions, pointer ones included, are consumed, so the host keeps receiving the
        // gesture.
        return true
    }

    /**
     * Kept in the companion so every instance sees the same counts for an ancestor they share.
     */
    private companion object {
        /**
         * Shared bookkeeping for ancestors whose clipping was relaxed: the first user records the original
         * values, and they are restored when the last user releases the ancestor.
         */
        val overflowOwners = WeakHashMap<ViewGroup, OverflowState>()

        /**
         * The map holds its ViewGroup keys weakly, so an entry disappears once its ancestor is
         * garbage collected. users counts the instances holding the ancestor, and releaseOverflow
         * removes the entry when it reaches zero.
         */
        class OverflowState(val clipChildren: Boolean, val clipToPadding: Boolean) {
            var users = 0
        }
    }
}
