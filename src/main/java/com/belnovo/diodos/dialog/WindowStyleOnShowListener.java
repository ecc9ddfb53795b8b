/*
 * Styles the window of a bottom sheet dialog each time it is shown, with one of four presets
 * chosen by classId. onShow reads the dialog's window, sets bar colours and window flags, and last
 * passes the window with a context taken from extra to Trace.apply. When the window is null,
 * nothing is done.
 */
package com.belnovo.diodos.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.tracing.TraceMerged;

import com.belnovo.diodos.fragment.JsScriptManagerFragment;
import com.belnovo.diodos.meta.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class WindowStyleOnShowListener implements DialogInterface.OnShowListener {
    /**
     * Picks the preset: 0, 1 and 2 have their own cases, and any other value takes the default
     * branch.
     */
    public final int classId;
    public final BottomSheetDialog dialog;
    /**
     * For cases 0 to 2 this must be a ContextThemeWrapper, and for any other classId a
     * JsScriptManagerFragment, or the cast in onShow throws ClassCastException.
     */
    public final Object extra;

    public WindowStyleOnShowListener(BottomSheetDialog bottomSheetDialog, Object obj, int classId) {
        this.classId = classId;
        this.dialog = bottomSheetDialog;
        this.extra = obj;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = this.classId;
        BottomSheetDialog bottomSheetDialog = this.dialog;
        switch (i) {
            case 0:
                Window window = bottomSheetDialog.getWindow();
                if (window != null) {
                    ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper) this.extra;
                    // The status bar is transparent and the navigation bar opaque white.
                    // FLAG_LAYOUT_NO_LIMITS lets content extend under the system bars.
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.setNavigationBarColor(Color.WHITE);
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    // SOFT_INPUT_ADJUST_RESIZE makes the window resize for the keyboard. Only
                    // this preset sets it.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // The call below runs only on API 30 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window.setDecorFitsSystemWindows(false);
                    }
                    TraceMerged.apply(window, contextThemeWrapper);
                    return;
                }
                return;
            case 1:
                Window window2 = bottomSheetDialog.getWindow();
                if (window2 != null) {
                    ContextThemeWrapper contextThemeWrapper2 = (ContextThemeWrapper) this.extra;
                    // This preset only takes its navigation bar colour from the
                    // popup_menu_background resource and leaves the status bar and flags
                    // unchanged.
                    window2.setNavigationBarColor(ContextCompat.getColor(contextThemeWrapper2, R.color.popup_menu_background));
                    TraceMerged.apply(window2, contextThemeWrapper2);
                    return;
                }
                return;
            case 2:
                // Same as case 0 but without the soft input mode.
                Window window3 = bottomSheetDialog.getWindow();
                if (window3 != null) {
                    ContextThemeWrapper contextThemeWrapper3 = (ContextThemeWrapper) this.extra;
                    window3.setStatusBarColor(Color.TRANSPARENT);
                    window3.setNavigationBarColor(Color.WHITE);
                    window3.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window3.setDecorFitsSystemWindows(false);
                    }
                    TraceMerged.apply(window3, contextThemeWrapper3);
                    return;
                }
                return;
            default:
                Window window4 = bottomSheetDialog.getWindow();
                if (window4 != null) {
                    // requireContext throws if the fragment is not attached when the dialog shows.
                    // This preset leaves the navigation bar colour unchanged.
                    JsScriptManagerFragment jsScriptManagerFragment = (JsScriptManagerFragment) this.extra;
                    window4.setStatusBarColor(Color.TRANSPARENT);
                    window4.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window4.setDecorFitsSystemWindows(false);
                    }
                    TraceMerged.apply(window4, jsScriptManagerFragment.requireContext());
                    return;
                }
                return;
        }
    }
}
