/*
 * Transition listener that, when a transition ends or is cancelled, makes the shared element
 * visible and clears its transient state.
 */
package com.belnovo.diodos.fragment

import android.view.View
import androidx.transition.Transition

internal class TransformTransitionListener(
    private val attachedSharedElement: View,
) : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) = detachSharedElement()

    override fun onTransitionCancel(transition: Transition) = detachSharedElement()

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}

    private fun detachSharedElement() {
        attachedSharedElement.visibility = View.VISIBLE
        // Clearing transient state lets adapters recycle or detach the view normally again.
        attachedSharedElement.setHasTransientState(false)
    }
}
