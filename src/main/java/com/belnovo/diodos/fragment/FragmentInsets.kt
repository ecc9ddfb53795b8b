/*
 * Window and inset helpers of the script manager and media test pages: a bottom sheet that opens
 * fully expanded, content kept clear of the navigation bar, and a dialog window drawn edge to edge
 * under transparent system bars.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.util.NavigationBarUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Expands the sheet once it is shown and skips the half-collapsed state, so the whole menu is
 * visible at once; the sheet's own frame is made transparent so the content's background shows.
 */
internal fun applyBottomSheetBehavior(dialog: BottomSheetDialog, content: View): DialogInterface.OnShowListener =
    DialogInterface.OnShowListener {
        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?: content.parent as? View
            ?: return@OnShowListener
        sheet.setBackgroundColor(Color.TRANSPARENT)
        BottomSheetBehavior.from(sheet).apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

/** Adds the navigation bar height to the view's own bottom padding, measured once. */
internal fun View.applyBottomInsets() {
    val basePaddingBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePaddingBottom + bottom)
        insets
    }
}

/** Bottom padding = navigation bar height + 16 dp, with the list drawing into its padding. */
internal fun RecyclerView.applyNavigationBarPadding() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        NavigationBarUtils.applyNavigationBarAdaptationWithExtraPadding(v, insets)
        insets
    }
}

/**
 * Lets the dialog's window draw behind the status and navigation bars, which turn transparent;
 * the bar icons follow the app's light or dark mode.
 */
internal fun Window.applyWindowFullscreen(context: Context) {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
    navigationBarColor = Color.TRANSPARENT
    val night = (context.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    WindowCompat.getInsetsController(this, decorView).apply {
        isAppearanceLightStatusBars = !night
        isAppearanceLightNavigationBars = !night
    }
}
