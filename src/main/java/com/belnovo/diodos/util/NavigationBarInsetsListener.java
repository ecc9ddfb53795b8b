/*
 * Pads a view's bottom so its content clears the navigation bar. The bottom inset is read and its
 * height in dp classifies the bar. Bottom padding then becomes the inset plus an optional extraDp
 * plus basePaddingDp raised by a per-class amount. The RecyclerView stops clipping to padding, so
 * items can scroll into that space.
 */
package com.belnovo.diodos.util;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Pair;

/** Handles system bottom insets and dynamic padding for content. */
public final class NavigationBarInsetsListener implements OnApplyWindowInsetsListener {

    public final boolean addExtraBottom;
    public final int extraDp;
    public final int basePaddingDp;
    public final RecyclerView recyclerView;

    public NavigationBarInsetsListener(boolean addExtraBottom, int extraDp, int basePaddingDp, RecyclerView recyclerView) {
        this.addExtraBottom = addExtraBottom;
        this.extraDp = extraDp;
        this.basePaddingDp = basePaddingDp;
        this.recyclerView = recyclerView;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // API 30 and later read only the navigation-bar inset; older releases fall back to the
        // combined system-window insets.
        Insets insetsData = Build.VERSION.SDK_INT >= 30
                ? insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                : Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        float density = view.getContext().getResources().getDisplayMetrics().density;

        int navHeightPx = insetsData.bottom;
        float navHeightDp = navHeightPx / density;
        Pair<String, String> navInfo;
        // The class follows the dp height: 48 or more is Three-button, 20 up to 48 is Gesture,
        // above 0 is Minimal, and 0 is None. The switch below treats None as its default case.
        if (navHeightDp >= 48f) {
            navInfo = new Pair<>("Three-button", "传统三键导航栏");
        } else if (navHeightDp >= 20f) {
            navInfo = new Pair<>("Gesture", "手势导航条");
        } else if (navHeightDp > 0f) {
            navInfo = new Pair<>("Minimal", "最小系统栏");
        } else {
            navInfo = new Pair<>("None", "无导航栏");
        }

        String navTypeEng = navInfo.getFirst();

        // Add extra bottom dp when requested
        int finalInsetsBottom = navHeightPx;
        if (addExtraBottom) {
            // The int cast truncates, so extraDp 10 at density 2.625 gives 26 px, not 26.25.
            finalInsetsBottom += (int) (extraDp * density);
        }

        // Determine padding in dp based on nav type
        int paddingDp;
        // At density 2.75 a 132 px inset is 48 dp, so Three-button. basePaddingDp 8 becomes 12 dp,
        // or 33 px. With addExtraBottom and extraDp 16 (44 px), the bottom padding is 132 + 44 +
        // 33 = 209 px.
        switch (navTypeEng) {
            case "Three-button":
                paddingDp = basePaddingDp + 4; // 三键导航多加
                break;
            case "Gesture":
                paddingDp = basePaddingDp + 2; // 手势稍多加
                break;
            case "Minimal":
                paddingDp = basePaddingDp + 0; // 最小不加
                break;
            default:
                paddingDp = basePaddingDp + 8; // 未知情况给一个安全值
                break;
        }

        // Convert dp to px
        int extraPadding = (int) (paddingDp * density);

// Apply padding to root view
        view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                finalInsetsBottom + extraPadding
        );

// Let the RecyclerView draw into its padding
        recyclerView.setClipToPadding(false);

        // The insets are returned unchanged, not consumed.
        return insets;
    }
}
