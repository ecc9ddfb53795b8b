/*
 * Runs whichever no-argument callback the shared reference holds at click time, so a callback
 * stored after the listener was created is still used.
 */
package com.belnovo.diodos.fragment

import android.view.View
import kotlin.jvm.internal.Ref

/** Click listener that runs the callback currently held in [ref], if any. */
class RefCallbackClickListener(val ref: Ref.ObjectRef<*>, val classId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                // A null reference does nothing.
                val element = ref.element as Function0<*>?
                element?.invoke()
            }
            else -> {
                val element = ref.element as Function0<*>?
                element?.invoke()
            }
        }
    }
}
