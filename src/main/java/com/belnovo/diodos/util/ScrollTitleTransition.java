/*
 * Cross-fades a screen's left-aligned title into a generated centered title as content scrolls,
 * and can fade a scrim view along with it. The constructor builds the centered TextView, adds it
 * to root and calls update(0) so the resting state is applied at once. update maps the vertical
 * offset across the first 48dp of scrolling into eased alpha and translation values. detach
 * removes the centered title and resets the left title and scrim to full opacity and no offset, so
 * it belongs after the last update.
 */
package com.belnovo.diodos.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.belnovo.diodos.meta.R;

import kotlin.ranges.RangesKt;

public final class ScrollTitleTransition {

    public static final class Controller {

        public final ViewGroup root;

        public final View scrimView;

        public final TextView centerTitle;

        public final TextView leftTitle;

        /**
         * When false, the centered title is GONE and update always gives it alpha 0.
         */
        public final boolean showCenterTitle;

        /**
         * When true, the left title fades out first and the centered title fades in later; when false,
         * the left title is never changed and both curves share one progress value.
         */
        public final boolean animateLeftTitle;

        /**
         * When false, update changes nothing on the scrim except its background drawable alpha.
         */
        public final boolean fadeScrimView;

        public final float density;

        /**
         * Scroll distance in pixels over which the transition completes; at density 2.0 this is 96px.
         */
        public final float collapseDistance;

        public Controller(
                ViewGroup root, View scrimView, TextView leftTitle, CharSequence title,
                int topMarginDp, boolean showCenterTitle, boolean animateLeftTitle,
                boolean fadeScrimView) {
            this.root = root;
            this.scrimView = scrimView;
            this.leftTitle = leftTitle;
            this.showCenterTitle = showCenterTitle;
            this.animateLeftTitle = animateLeftTitle;
            this.fadeScrimView = fadeScrimView;
            this.density = root.getResources().getDisplayMetrics().density;
            this.collapseDistance = 48 * density;
            TextView view = new TextView(root.getContext());
            view.setText(title);
            // Starts transparent and 5dp lower, the same values update(0) produces, so nothing jumps
            // on the first frame.
            view.setAlpha(0.0F);
            view.setGravity(Gravity.CENTER);
            view.setMaxLines(1);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setTextColor(ContextCompat.getColor(root.getContext(), R.color.top_bar_icon));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, root.getResources()
                    .getDimension(R.dimen.top_bar_title_text_size));
            view.setTypeface(Typeface.create(leftTitle.getTypeface(), Typeface.BOLD));
            view.setIncludeFontPadding(false);
            view.setClickable(false);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.setTranslationY(5 * density);
            // Elevation and translationZ are both set to 24dp so the title draws above siblings with
            // lower Z.
            float elevation = 24 * density;
            view.setElevation(elevation);
            view.setTranslationZ(elevation);
            this.centerTitle = view;
            ViewGroup.LayoutParams params;
            int height = (int) (32 * density);
            // Only CoordinatorLayout params carry gravity here, so the top and horizontal-center
            // placement applies just under that parent; other parents get plain margin params.
            if (root instanceof CoordinatorLayout) {
                CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
                p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                p.topMargin = (int) (topMarginDp * density);
                // A 112dp inset on each side narrows the title; longer text is ellipsized at the end
                // on a single line.
                int hInset = (int) (112 * density);
                p.setMarginStart(hInset);
                p.setMarginEnd(hInset);
                params = p;
            } else {
                ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
                p.topMargin = (int) (topMarginDp * density);
                int hInset = (int) (112 * density);
                p.setMarginStart(hInset);
                p.setMarginEnd(hInset);
                params = p;
            }
            root.addView(centerTitle, params);
            centerTitle.bringToFront();
            centerTitle.setVisibility(showCenterTitle ? View.VISIBLE : View.GONE);
            // Applies the starting alpha and offsets to every view the controller handles.
            update(0);
        }

        /**
         * Resets the left title and the scrim even if animateLeftTitle or fadeScrimView was false.
         */
        public final void detach() {
            TextView centerTitle = this.centerTitle;
            root.removeView(centerTitle);
            View leftTitle = this.leftTitle;
            leftTitle.setAlpha(1.0f);
            leftTitle.setTranslationY(0.0f);
            View scrimView = this.scrimView;
            scrimView.setAlpha(1.0f);
            scrimView.setTranslationY(0.0f);
            scrimView.setVisibility(View.VISIBLE);
            scrimView.setEnabled(true);
            Drawable background = scrimView.getBackground();
            if (background != null) {
                background.setAlpha(255);
            }
        }

        /**
         * Example at density 2: scrollY 48 gives fraction 0.5, so leftProgress = 0.5/0.62 ≈ 0.806,
         * leftEased ≈ 0.993 and the left title is nearly gone, while centerProgress stays 0 until
         * fraction passes 0.74. Negative offsets clamp to 0.
         */
        public final void update(int scrollY) {
            float fraction = scrollY / this.collapseDistance;
            float clamped = RangesKt.coerceIn(fraction, 0.0f, 1.0f);
            float leftProgress;
            float centerProgress;
            if (this.animateLeftTitle) {
                leftProgress = RangesKt.coerceIn(clamped / 0.62f, 0.0f, 1.0f);
                // Leaves a gap between 0.62 and 0.74 where neither title is visible. At 0.87,
                // centerProgress is 0.5 and centerEased is 0.875.
                centerProgress = RangesKt.coerceIn((clamped - 0.74f) / 0.26f, 0.0f, 1.0f);
            } else {
                leftProgress = clamped;
                centerProgress = clamped;
            }
            // Cubic ease-out of both progress values
            float leftEased = 1.0F - (float) Math.pow(1.0f - leftProgress, 3);
            float centerEased = 1.0F - (float) Math.pow(1.0f - centerProgress, 3);
            float leftAlpha = 1.0f - leftEased;
            // Goes from 1 to 0 as the centered title fades in, sliding it up from 5dp to its resting
            // place.
            float centerY = 1.0f - centerEased;
            float density = this.density;
            if (this.animateLeftTitle) {
                View leftTitle = this.leftTitle;
                leftTitle.setAlpha(leftAlpha);
                leftTitle.setTranslationY(-(6 * density) * leftEased);
            }
            float centerAlpha = showCenterTitle ? centerEased : 0.0f;
            View centerTitle = this.centerTitle;
            centerTitle.setAlpha(centerAlpha);
            centerTitle.setTranslationY(5 * density * centerY);
            boolean fadeScrimView = this.fadeScrimView;
            View scrimView = this.scrimView;
            if (fadeScrimView) {
                // Below this alpha the scrim becomes INVISIBLE and disabled rather than staying as a
                // nearly clear view.
                boolean scrimVisible = leftAlpha > 0.02f;
                scrimView.setAlpha(leftAlpha);
                scrimView.setTranslationY(-(8 * density) * leftEased);
                scrimView.setVisibility(scrimVisible ? View.VISIBLE : View.INVISIBLE);
                scrimView.setEnabled(scrimVisible);
            }
            // Runs on every update whatever fadeScrimView is, so the background drawable stays fully
            // opaque and any fading comes only from the view's own alpha.
            Drawable background = scrimView.getBackground();
            if (background != null) {
                background.setAlpha(255);
            }
        }
    }
}
