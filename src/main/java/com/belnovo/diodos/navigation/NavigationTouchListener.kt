/*
 * Turns touches on a bottom-navigation tab into either a normal tap or a hold-and-drag of the
 * selection bubble, but only when both text labels and the liquid switch are enabled. One listener
 * is built per tab index and shares all gesture state through the controller: the tracked pointer
 * id, its down coordinates, the dragActivated and dragConsuming flags and the pending long-press
 * runnable. ACTION_DOWN records the pointer and arms the hold runnable. ACTION_MOVE either moves
 * the drag target in fractional tabs or cancels the hold once movement passes touchSlop. UP and
 * CANCEL finish the drag and clear the shared state, so the events must arrive in that order for
 * the flags to stay consistent.
 */
package com.belnovo.diodos.navigation

import android.os.Build
import android.view.MotionEvent
import android.view.View

/**
 * index is this tab's position in controller.navigationItems and navigationViews; touchSlop is in
 * pixels and is compared against raw screen deltas.
 */
class NavigationTouchListener(
    private val controller: ModernBottomNavigationController,
    private val index: Int,
    private val touchSlop: Int
) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returning false here leaves the event to the view's own handling, so in any other
            // mode taps behave as plain clicks.
            if (!controller.isNavigationTextEnabled() || !controller.isLiquidSwitchEnabled()) {
                return false
            }

            val itemsList = controller.navigationItems
            val item = itemsList.getOrNull(index)
            // The item whose id is "service_toggle" never starts or joins a drag, even in liquid
            // mode.
            if (item?.id == "service_toggle") {
                return false
            }

            val action = event.actionMasked
            val container = controller.navigationContainer

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // If no drag is active, update state/positions then start hold detection or consume tap.
                    if (controller.dragActivated || controller.dragConsuming) {
                        // An interaction is already consuming this gesture - don't start a new hold detection.
                        v.isPressed = false
                    } else {
                        // Immediately finish prior drag/anim state.
                        controller.bubbleDragger?.let { d ->
                            if (d.phase == 2) {
                                // A dragger still in phase 2 from an earlier gesture is finished
                                // and the pill snapped back first, so the new gesture starts from
                                // a settled indicator.
                                d.finish()
                                controller.pillDrawable?.endDrag()
                                // Clear view-level effects and restore pill at the current selection.
                                controller.clearBubbleEffect()
                                // A negative currentSelectedIndex (nothing selected) is drawn at
                                // tab 0.
                                controller.pillDrawable?.setPositionImmediate(if (controller.currentSelectedIndex < 0) 0 else controller.currentSelectedIndex)
                            }
                        }
                        // Record pointer/down state for potential drag.
                        controller.dragPointerId = event.getPointerId(0)
                        controller.dragPointerDownX = ModernBottomNavigationController.pointerRawX(event, controller.dragPointerId)
                        // On Q and later getRawY(index) gives the pointer's own screen Y. Earlier
                        // versions derive it from the primary pointer: rawY 900, y 40 and this
                        // pointer's y 60 give 920. If the id is not found, plain rawY is used.
                        controller.dragPointerDownY =
                            if (event.findPointerIndex(controller.dragPointerId) < 0) {
                                event.rawY
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    event.getRawY(event.findPointerIndex(controller.dragPointerId))
                                } else {
                                    event.rawY + (event.getY(event.findPointerIndex(controller.dragPointerId)) - event.y)
                                }
                            }
                        // Both flags are cleared on every fresh down so that nothing left over
                        // from a previous gesture suppresses this one.
                        controller.dragActivated = false
                        controller.dragConsuming = false

                        // Ensure any previous long-press timer is canceled before scheduling a new one.
                        controller.cancelLongPressTimer()

                        // Schedule drag activation for a non-current tab within a viable hold window.
                        // Current-tab activation is immediate (special-case).
                        val longPressRunnable = ModernBottomNavigationController.LongPressRunnable(index, controller, v)
                        controller.longPressRunnable = longPressRunnable
                        // For another tab the hold is armed after 180 ms and false is returned, so
                        // the view still gets the down and a quick release is an ordinary click.
                        // The current tab skips the wait and the event is consumed.
                        if (index != controller.currentSelectedIndex) {
                            container.postDelayed(longPressRunnable, 180L)
                            return false
                        } else {
                            // The runnable runs synchronously, so no pending reference is kept
                            // that cancelLongPressTimer could later try to cancel.
                            controller.longPressRunnable = null
                            longPressRunnable.run()
                        }
                    }
                    return true
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    // If a drag is already active or being consumed, ignore additional pointers.
                    return if (controller.dragActivated || controller.dragConsuming) {
                        true
                    } else {
                        // Allow other pointers to be handled normally.
                        false
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    // If a drag is already active, update drag position; otherwise evaluate whether movement cancels hold detection.
                    if (controller.dragActivated) {
                        val rawX = ModernBottomNavigationController.pointerRawX(event, controller.dragPointerId)
                        val dx = rawX - controller.dragPointerDownX
                        val firstView = controller.navigationViews.firstOrNull()
                        // The width is forced to at least 1, so dx / itemWidth cannot divide by
                        // zero before the first layout.
                        val itemWidth = firstView?.width?.takeIf { it >= 1 } ?: 1
                        // Convert pixel movement into fractional tabs
                        val sign = if (container.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
                        // With dx 150 px and tabs 100 px wide, deltaTabs is 1.5, or -1.5 in RTL
                        // where dragging right moves toward lower indices.
                        val deltaTabs = (dx / itemWidth) * sign
                        val bd = controller.ensureDragger()
                        if (bd.phase == 2) {
                            // With anchor 1, deltaTabs -1.5 and 4 items, the target is -0.5
                            // clamped to 0. The bubble never leaves the range from the first tab
                            // to the last.
                            val target = (controller.dragAnchorTabs + deltaTabs).coerceIn(0f, (bd.itemCount - 1).toFloat())

                            // Update target and schedule drag only when the target changed.
                            if (bd.target != target) {
                                bd.target = target
                                if (!bd.scheduled) {
                                    bd.lastFrameNanos = 0L // kick off animation (target is already set)
                                }
                                bd.schedule()
                            }
                        }
                    } else if (controller.dragConsuming) {
                        // Event belongs to an existing drag gesture (pending). Do not allow selection.
                        // Just consume the move.
                    } else {
                        // Not activated: cancel hold detection if movement exceeds touch slop.
                        val moveX = kotlin.math.abs(event.rawX - controller.dragPointerDownX)
                        val moveY = kotlin.math.abs(event.rawY - controller.dragPointerDownY)
                        if (moveX > touchSlop || moveY > touchSlop) {
                            // User is moving outside the hold threshold -> cancel hold detection.
                            controller.cancelLongPressTimer()
                        }
                        // The move is not consumed while no drag exists, so the view keeps its
                        // normal press and click tracking.
                        return false
                    }
                    return true
                }

                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // actionIndex identifies which pointer went up for POINTER_UP; for UP it is
                    // the last remaining pointer.
                    val pointerIdUp = event.getPointerId(event.actionIndex)
                    val isCancel = action == MotionEvent.ACTION_CANCEL
                    // isUp is true only when the whole gesture ends. A secondary pointer lifting
                    // (POINTER_UP) does not count, so the tracked state survives it.
                    val isUp = action == MotionEvent.ACTION_UP || isCancel
                    // A cancel ends everything regardless of pointer. Otherwise only the pointer
                    // recorded on ACTION_DOWN can end the hold or the drag.
                    val matchesPointer = (isCancel || pointerIdUp == controller.dragPointerId)

                    if (matchesPointer) {
                        // Cancel timer for this pointer (if still active).
                        controller.cancelLongPressTimer()
                    }

                    if (controller.dragActivated && matchesPointer) {
                        // If drag was previously activated and this matches the tracked pointer, finish it.
                        controller.finishBubbleDrag(!isCancel)
                        // Release the tracked pointer once the gesture ends.
                        if (isUp) {
                            // After an up or cancel, the pointer id resets to -1 so no later
                            // event's pointer can match it.
                            controller.dragConsuming = false
                            controller.dragPointerId = -1
                        }
                    } else if (controller.dragConsuming) {
                        // A consumed gesture ends; reset its state.
                        if (isCancel) {
                            if (controller.dragActivated) controller.finishBubbleDrag(false)
                            controller.dragConsuming = false
                            controller.dragPointerId = -1
                        } else {
                            // If a drag became active on a pointer other than the one lifting,
                            // dragConsuming stays set and later events keep being swallowed.
                            if (isUp) {
                                if (!controller.dragActivated) {
                                    // Long-press was not triggered - safe to clear
                                    controller.dragConsuming = false
                                    controller.dragPointerId = -1
                                }
                            }
                        }
                    } else {
                        // No drag and nothing being consumed: false lets the release complete as a
                        // normal click on the tab.
                        return false
                    }

                    return true
                }
            }
            // Actions not listed above are left to the view.
            return false
        }
    }
