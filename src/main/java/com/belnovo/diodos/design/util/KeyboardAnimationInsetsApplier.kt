/*
 * Insets listener for the design_bottom_sheet view of a bottom-sheet fragment: while the sheet's
 * fragment is added, the sheet is padded at the bottom by the keyboard's height, or by the
 * navigation bar's when the keyboard is closed, so its fields and buttons stay above both.
 */
package com.belnovo.diodos.design.util

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

class KeyboardAnimationInsetsApplier(private val fragment: Fragment) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        if (!fragment.isAdded) return insets
        val compat = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
        val ime = compat.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val bars = compat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(ime, bars))
        return insets
    }
}
