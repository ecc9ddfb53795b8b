/*
 * Holds a parent's original clip flags and how many sliders currently keep clipping off.
 */
package com.belnovo.diodos.design.view

class OverflowState(
    val clipChildren: Boolean,
    val clipToPadding: Boolean
) {
    var users = 0
}
