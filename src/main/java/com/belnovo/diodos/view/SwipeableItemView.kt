/*
 * A FrameLayout that slides its main card left to reveal action buttons behind it. Touches pass
 * through onInterceptTouchEvent and onTouchEvent into a GestureDetector, whose onScroll decides
 * whether a drag is horizontal and moves the card. On release, onTouchEvent snaps the card open or
 * closed with animateToPosition. updateTranslation is the single place that keeps the stored
 * offset, the card's translation and the container's visibility in step, and isActionsVisible
 * follows from it. A companion field shared by all instances records the one open item, so opening
 * another closes the previous.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.belnovo.diodos.meta.R
import java.lang.ref.WeakReference
import kotlin.math.abs

class SwipeableItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
): FrameLayout(context, attrs) {

    private var gestureDetector: GestureDetector
    var initialSwipeX = 0f
    var isHorizontalSwipeDetected = false
    private var wasOpenAtSwipeStart = false
    private var closedBySwipe = false
    private var currentAnimator: ValueAnimator? = null
    val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var mainCard: View? = null
    private var actionsContainer: View? = null
    private var actionUpdate: View? = null
    private var actionDelete: View? = null
    var isActionsVisible = false
    var currentTranslationX = 0f
    /**
     * 160 dp in pixels. The card's offset ranges from minus this value (fully open) to 0 (closed);
     * at density 2.0 that is -320 to 0.
     */
    var maxSwipeDistance: Float = 160f * context.resources.displayMetrics.density
    var onUpdateClick: (() -> Unit)? = null
    var onDeleteClick: (() -> Unit)? = null
    var onItemClick: (() -> Unit)? = null
    var lastItemClickTime: Long = 0L
    /**
     * Set once the fully-open vibration has fired, so the check at the open edge does not repeat
     * it.
     */
    var hasVibratedForCurrentSwipe = false
    val vibrator = ContextCompat.getSystemService(context, Vibrator::class.java)
    /**
     * Turning swipe off while the actions show closes them, so a disabled item never stays open.
     */
    var isSwipeEnabled: Boolean = true
        set(value) {
            field = value
            if (!value && isActionsVisible) {
                hideActions()
            }
        }

    var clickExclusionViews: List<View> = emptyList()

    init {

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning false leaves the down event unhandled, so onInterceptTouchEvent does not
            // claim it and the card still receives it.
            override fun onDown(e: MotionEvent): Boolean = false

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // e1 is the starting down event; without it there is no origin to measure the drag
                // from.
                if (e1 == null) return false

                if (!isHorizontalSwipeDetected) {
                    val deltaX = e2.x - e1.x
                    val deltaY = e2.y - e1.y
                    // Counts as horizontal only past touch slop and when more than twice the
                    // vertical movement: dx 30 with dy 12 passes, dx 30 with dy 16 does not. The
                    // parent is then told not to intercept, so a scrolling list stops taking the
                    // gesture.
                    if (abs(deltaX) > touchSlop && abs(deltaX) > abs(deltaY) * 2) {
                        isHorizontalSwipeDetected = true
                        parent.requestDisallowInterceptTouchEvent(true)
                        // Measures from the touch origin, so the slop distance already travelled
                        // is included in the card's movement.
                        initialSwipeX = e1.x
                        wasOpenAtSwipeStart = isActionsVisible
                    } else {
                        return false
                    }
                }

                if (isHorizontalSwipeDetected) {
                    val deltaX = e2.x - initialSwipeX
                    // When already open, the drag is offset from the open position, so moving
                    // right closes gradually; with max 320 and deltaX 40 this gives -280.
                    var newTranslation = if (wasOpenAtSwipeStart) {
                        -maxSwipeDistance + deltaX
                    } else {
                        deltaX
                    }

                    newTranslation = newTranslation.coerceIn(-maxSwipeDistance, 0f)

                    // An open card dragged right past 10% of the distance closes fully and hands
                    // touches back to the parent; with max 320, -280 is above -288 and triggers
                    // this.
                    if (wasOpenAtSwipeStart && newTranslation > (-maxSwipeDistance * 0.9f)) {
                        closedBySwipe = true
                        hideActions()
                        isHorizontalSwipeDetected = false
                        parent.requestDisallowInterceptTouchEvent(false)
                        return true
                    }

                    // Within 4 px of fully open it vibrates; newer releases use the predefined
                    // click effect, older ones a 20 ms pulse.
                    if (abs(newTranslation + maxSwipeDistance) < 4f && !hasVibratedForCurrentSwipe) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                            vibrator?.vibrate(
                                VibrationEffect.createPredefined(
                                    VibrationEffect.EFFECT_CLICK
                                )
                            )
                        } else {
                            @Suppress("DEPRECATION") vibrator?.vibrate(20L)
                        }
                        hasVibratedForCurrentSwipe = true
                    }

                    updateTranslation(newTranslation)
                    return true
                }

                return false
            }
        })
    }

    fun animateToPosition(targetX: Float) {
        // Starts from the current offset, so a partial drag finishes smoothly, and every frame
        // goes through updateTranslation to keep visibility and state in step.
        currentAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(currentTranslationX, targetX).apply {
            duration = 250
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener { updateTranslation(it.animatedValue as Float) }
        }
        currentAnimator = animator
        animator.start()
    }

    fun hideActions() {
        // Clears the shared record only if it points here, so closing one item never loses another
        // that is open.
        if (currentActiveItem == this) currentActiveItem = null
        animateToPosition(0f)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mainCard = findViewById(R.id.main_card)
        actionsContainer = findViewById(R.id.swipe_actions_container)
        actionUpdate = findViewById(R.id.action_update)
        actionDelete = findViewById(R.id.action_delete)

        actionUpdate?.setOnClickListener { onUpdateClick?.invoke(); hideActions() }
        actionDelete?.setOnClickListener { onDeleteClick?.invoke(); hideActions() }

        mainCard?.isClickable = true
        mainCard?.isFocusable = true

        mainCard?.setOnClickListener {
            // A tap on an open card closes it instead of firing onItemClick.
            if (!isActionsVisible) {
                // Ignore repeated taps within a short interval
                val now = SystemClock.uptimeMillis()
                if (now - lastItemClickTime >= 260L) {
                    lastItemClickTime = now
                    onItemClick?.invoke()
                }
            } else {
                hideActions()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipeEnabled) return super.onInterceptTouchEvent(ev)

        // Let touches on the revealed action buttons go through to them
        if (isActionsVisible && actionsContainer != null && actionsContainer?.visibility == VISIBLE) {
            // Only the raw X is compared with the container's on-screen span. Touches in that
            // column are not intercepted, so the buttons get their clicks.
            val location = IntArray(2).also { actionsContainer?.getLocationOnScreen(it) }
            if (ev.rawX.toInt() >= location[0] && ev.rawX.toInt() <= location[0] + (actionsContainer?.width
                    ?: 0)
            ) {
                return false
            }
        }

        val gestureHandled = gestureDetector.onTouchEvent(ev)
        // Intercepts only move events once a swipe is recognised; down and up pass to children so
        // taps still reach the card.
        return ev.action == MotionEvent.ACTION_MOVE && (gestureHandled || isHorizontalSwipeDetected)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isSwipeEnabled) return super.onTouchEvent(event)

        val handled = gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Snap open once swiped past 15% of the full distance, otherwise close
            val threshold = maxSwipeDistance * 0.15f
            // With max 320 the threshold is 48: a release at -60 snaps open and closes any other
            // open item, while one at -30 closes.
            if (currentTranslationX <= -threshold && !closedBySwipe) {
                currentActiveItem?.let { if (it != this) it.hideActions() }
                currentActiveItem = this
                animateToPosition(-maxSwipeDistance)
            } else {
                hideActions()
            }
            // Cleared so the next gesture runs the direction test again.
            isHorizontalSwipeDetected = false
            hasVibratedForCurrentSwipe = false
            closedBySwipe = false
        }
        return handled || super.onTouchEvent(event)
    }

    /** Limits the swipe to the width of the action buttons as laid out now. */
    fun calculateMaxSwipeDistance() {
        val width = actionsContainer?.width ?: 0
        if (width > 0) maxSwipeDistance = width.toFloat()
    }

    fun updateTranslation(x: Float) {
        currentTranslationX = x
        mainCard?.translationX = x
        // Any negative offset shows the container, so isActionsVisible is already true during a
        // partial drag, not only when fully open.
        if (x < 0 && actionsContainer?.visibility != VISIBLE) {
            actionsContainer?.visibility = VISIBLE
            isActionsVisible = true
        } else if (x >= 0 && actionsContainer?.visibility == VISIBLE) {
            actionsContainer?.visibility = GONE
            isActionsVisible = false
        }
    }

    /**
     * A single open-item slot shared by every instance in the process. It holds the item weakly,
     * so an item left open does not keep its view and activity alive after the screen is gone.
     */
    companion object {
        private var activeItemRef: WeakReference<SwipeableItemView>? = null
        // The one item whose actions are currently open
        var currentActiveItem: SwipeableItemView?
            get() = activeItemRef?.get()
            set(value) { activeItemRef = value?.let { WeakReference(it) } }
    }
}
