/*
 * Told when a dashboard card drag starts (true) and ends (false).
 */
package com.belnovo.diodos.util

fun interface DragStateListener {
    fun invoke(isDragging: Boolean)
}
