/*
 * Draws a vertical, rounded strip of index letters and turns touches on it into letter selections.
 * Only a window of at most maxVisibleItems entries from alphabetList is shown. windowStartIndex
 * marks where that window starts, and updateDisplayList copies that slice into displayList, which
 * onMeasure, onDraw and onTouchEvent all read. Touch down and move go through dispatchSelectionAt,
 * which maps the y position to a row, vibrates, and reports the absolute index and letter through
 * onIndexSelected; lifting or cancelling clears the highlight and fires onTrackingFinished. While
 * a drag is in progress (isTracking), scrollToLetter and updateScrollWindowForTabMode leave the
 * window alone so it cannot shift under the finger.
 */
package com.belnovo.diodos.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor;
import com.belnovo.diodos.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

public final class AlphabetIndexView extends View {
    /**
     * The element type is raw, but entries are cast to String when drawn and reported, so only
     * strings may be stored here.
     */
    public final ArrayList alphabetList;
    /**
     * Rebuilt by updateDisplayList from windowStartIndex; row positions in drawing and hit-testing
     * are indexes into this list, not into alphabetList.
     */
    public final ArrayList displayList;

    public final Paint textPaint;
    public final Paint backgroundPaint;
    public final Paint highlightPaint;

    public final RectF backgroundRect;
    public final RectF highlightRect;

    public final float textSize;
    public final float itemHeight;
    public final float cornerRadius;
    public final int maxVisibleItems;
    public final float padding;
    public final float textBaselineOffset;
    public final float maxHeight;

    /**
     * Row within displayList under the finger, or -1 when nothing is pressed; onDraw highlights
     * this row.
     */
    public int currentTouchIndex;
    /**
     * Absolute index (window start plus row) last reported to onIndexSelected, or -1 before the
     * first report of a gesture, so moving within the same letter does not vibrate or notify
     * again.
     */
    public int lastSelectedIndex;
    public int windowStartIndex;
    public boolean isTracking;
    public boolean isPressed;

    public Function2 onIndexSelected;
    public Function0 onTrackingFinished;
    public int cachedTextColor;

    /**
     * Resolved by ContextFunction on first use and then reused for every tick.
     */
    public final Lazy vibratorLazy;

    public AlphabetIndexView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.alphabetList = new ArrayList<>();
        this.displayList = new ArrayList<>();
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG, so text and rounded shapes are antialiased.
        this.textPaint = new Paint(1);
        this.backgroundPaint = new Paint(1);
        this.highlightPaint = new Paint(1);
        this.backgroundRect = new RectF();
        this.highlightRect = new RectF();
        this.currentTouchIndex = -1;
        this.lastSelectedIndex = -1;
        this.vibratorLazy = kotlin.LazyKt.lazy(new ContextFunction(context));
        this.updatePaintColors();
        // Sizes are dp values scaled by density; for example, at density 3 a row is 60 px tall,
        // text is 33 px and padding is 18 px.
        float density = this.getContext().getResources().getDisplayMetrics().density;
        this.textSize = (float)11 * density;
        this.itemHeight = (float)20 * density;
        this.cornerRadius = (float)12 * density;
        this.padding = (float)6 * density;
        int screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
        this.maxHeight = (float)screenHeight * 0.6F;
        // Counts the rows that fit in 60% of the screen height after padding at both ends; for
        // example, on a 2000 px screen at density 3, (1200 - 36) / 60 = 19.4, which truncates to
        // 19.
        int maxVisible = (int)((this.maxHeight - this.padding * 2) / this.itemHeight);
        // Never fewer than 5 rows, even on short screens, so a window can be taller than
        // maxHeight; onMeasure then caps the height.
        this.maxVisibleItems = maxVisible < 5 ? 5 : maxVisible;
        this.textPaint.setTextSize(this.textSize);
        // Text is drawn a third of its size below the row centre so the glyphs look vertically
        // centred.
        this.textBaselineOffset = this.textSize / (float)3;
    }

    private Vibrator getVibrator() {
        return (Vibrator)this.vibratorLazy.getValue();
    }

    /**
     * Gives a short haptic tick for each newly reached letter, choosing the effect by platform
     * level. Any exception from the vibrator is swallowed so a selection is never interrupted.
     */
    private void triggerVibration() {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= Build.VERSION_CODES.Q) { // API 29 (Android 10)
                Vibrator vibrator = this.getVibrator();
                if (vibrator != null) {
                    vibrator.vibrate(
                            android.os.VibrationEffect.createPredefined(
                                    android.os.VibrationEffect.EFFECT_TICK
                            )
                    );
                }
            } else if (sdkVersion >= Build.VERSION_CODES.O) { // API 26 (Android 8.0)
                Vibrator vibrator = this.getVibrator();
                if (vibrator != null) {
                    vibrator.vibrate(
                            android.os.VibrationEffect.createOneShot(
                                    3,
                                    android.os.VibrationEffect.DEFAULT_AMPLITUDE
                            )
                    );
                }
            } else {
                // Legacy method (deprecated but still necessary for older devices)
                @SuppressWarnings("deprecation")
                Vibrator vibrator = this.getVibrator();
                if (vibrator != null) {
                    vibrator.vibrate(6L);
                }
            }
        } catch (Exception e) {
            // Ignore vibration errors on unsupported devices
        }
    }

    public final void setOnIndexSelected(Function2 listener) {
        this.onIndexSelected = listener;
    }

    public final Function2 getOnIndexSelected() {
        return this.onIndexSelected;
    }

    public final void setOnTrackingFinished(Function0 listener) {
        this.onTrackingFinished = listener;
    }

    public final Function0 getOnTrackingFinished() {
        return this.onTrackingFinished;
    }

    /**
     * Moves the window so that letter sits near its middle. Nothing happens during a drag, when
     * the letter is absent, or when the whole list already fits.
     */
    public final void scrollToLetter(String letter) {
        if (this.isTracking) {
            return;
        }

        if (this.alphabetList.isEmpty()) {
            return;
        }

        int targetIndex = this.alphabetList.indexOf(letter);
        if (targetIndex == -1) {
            return;
        }

        if (this.alphabetList.size() <= this.maxVisibleItems) {
            return;
        }

        int newWindowStart;
        int maxStart = this.alphabetList.size() - this.maxVisibleItems;
        // Example with 26 letters and 19 rows, so maxStart is 7: index 3 (below 9) starts at 0;
        // index 20 (at least 26 - 9 = 17) starts at 7; index 12 starts at 12 - 9 = 3.
        if (targetIndex < this.maxVisibleItems / 2) {
            newWindowStart = 0;
        } else if (targetIndex >= this.alphabetList.size() - this.maxVisibleItems / 2) {
            newWindowStart = maxStart;
        } else {
            newWindowStart = targetIndex - this.maxVisibleItems / 2;
            newWindowStart = RangesKt.coerceIn(newWindowStart, 0, maxStart);
        }

        // The list is rebuilt and redrawn only when the start actually moves.
        if (newWindowStart != this.windowStartIndex) {
            this.windowStartIndex = newWindowStart;
            this.updateDisplayList();
            this.invalidate();
        }
    }

    /**
     * Maps the selected tab's position among tabCount tabs proportionally onto the window start,
     * so the window slides with the tabs instead of centring on a particular letter.
     */
    public final void updateScrollWindowForTabMode(int selectedIndex, int tabCount) {
        if (this.isTracking) {
            return;
        }

        if (this.alphabetList.isEmpty() || this.alphabetList.size() <= this.maxVisibleItems) {
            return;
        }

        if (selectedIndex < 0 || selectedIndex >= tabCount) {
            return;
        }

        // Calculate scroll ratio for continuous scrolling
        float scrollRatio = 0.0f;
        // With a single tab the ratio stays 0, which avoids dividing by zero.
        if (tabCount > 1) {
            scrollRatio = (float) selectedIndex / (float)(tabCount - 1);
        }
        scrollRatio = RangesKt.coerceIn(scrollRatio, 0.0f, 1.0f);

        int maxStart = this.alphabetList.size() - this.maxVisibleItems;
        int newWindowStart;
        // Ratios near either end snap to the first or last window; for example, with 11 tabs and
        // maxStart 7, tab 5 gives ratio 0.5 and start (int) 3.5 = 3, and tab 10 gives start 7.
        if (scrollRatio < 0.1f) {
            newWindowStart = 0;
        } else if (scrollRatio > 0.9f) {
            newWindowStart = maxStart;
        } else {
            int scrollOffset = (int) (scrollRatio * (float) maxStart);
            newWindowStart = RangesKt.coerceIn(scrollOffset, 0, maxStart);
        }

        if (newWindowStart != this.windowStartIndex) {
            this.windowStartIndex = newWindowStart;
            this.updateDisplayList();
            this.invalidate();
        }
    }

    /**
     * CollectionsKt.toList returns a new list, so callers cannot modify the internal state through
     * it.
     */
    public final List<String> getAlphabetList() {
        return CollectionsKt.toList(this.alphabetList);
    }

    public final List<String> getCurrentDisplayList() {
        return CollectionsKt.toList(this.displayList);
    }

    /**
     * Callers change windowStartIndex first and then invalidate. The end is clamped to the list
     * size so a short final window works; windowStartIndex must stay within the list size or
     * subList throws.
     */
    public final void updateDisplayList() {
        this.displayList.clear();

        if (this.alphabetList.isEmpty()) {
            return;
        }

        int end = this.windowStartIndex + this.maxVisibleItems;
        if (end > this.alphabetList.size()) {
            end = this.alphabetList.size();
        }
        List subList = this.alphabetList.subList(this.windowStartIndex, end);
        this.displayList.addAll(subList);
    }

    /**
     * Resolves text, background and highlight colours. It runs in the constructor and on
     * configuration changes so colour resources follow the current mode.
     */
    public final void updatePaintColors() {
        int textColor = ContextCompat.getColor(this.getContext(), R.color.alphabet_index_text);
        this.cachedTextColor = textColor;
        this.textPaint.setColor(textColor);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        int bgColor = ContextCompat.getColor(this.getContext(), R.color.alphabet_index_background);
        this.backgroundPaint.setColor(bgColor);
        this.backgroundPaint.setStyle(Paint.Style.FILL);

        // Highlight color follows the selected theme color
        try {
            Context context = this.getContext();

            try {
                ThemeManager.getCurrentIsDarkMode(context);
            } catch (Exception e) {
                // Ignored
            }

            SharedPreferences prefs = context.getSharedPreferences(
                "ui_theme_preferences",
                Context.MODE_PRIVATE
            );

            String themeId = prefs.getString(
                "theme_color_id",
                null
            );
            // Used when no id is stored or when the stored id matches no ThemeColor's id.
            ThemeColor themeColor = ThemeColor.BLUE;
            if (themeId != null) {
                ThemeColor[] values = ThemeColor.values();
                for (ThemeColor tc : values) {
                    if (tc.id.equals(themeId)) {
                        themeColor = tc;
                        break;
                    }
                }
            }

            int selectedColor = themeColor.lightColor;
            // For CUSTOM, the stored light colour overrides the enum's own, and the enum colour is
            // kept if that key is absent.
            if (themeColor == ThemeColor.CUSTOM) {
                selectedColor = prefs.getInt(
                    "theme_color_custom_light",
                    selectedColor
                );
            }
            this.highlightPaint.setColor(selectedColor);
            this.highlightPaint.setStyle(Paint.Style.FILL);
        } catch (Exception e) {
            // If reading the theme or preferences throws, the highlight falls back to its resource
            // colour.
            this.highlightPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.alphabet_index_highlight));
            this.highlightPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as switching to night mode can change the resolved colours,
        // so they are read again before the redraw.
        updatePaintColors();
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is 1.2 text sizes plus padding on each side, capped at twice the corner radius
        // plus padding; at density 3 that is (int) (39.6 + 36) = 75 against a cap of 108.
        int desiredWidth = (int)((this.textSize * 1.2F) + this.padding * 2);
        int maxWidth = (int)((this.cornerRadius * 2) + this.padding * 2);
        desiredWidth = desiredWidth > maxWidth ? maxWidth : desiredWidth;

        int desiredHeight = 0;
        if (!this.displayList.isEmpty()) {
            // Fits every displayed row plus padding, capped at maxHeight; an empty list measures 0
            // tall.
            desiredHeight = (int)((float)this.displayList.size() * this.itemHeight + this.padding * 2);
            if (desiredHeight > (int)this.maxHeight) {
                desiredHeight = (int)this.maxHeight;
            }
        }

        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.displayList.isEmpty()) {
            return;
        }

        // The background is inset by padding, and the first row's centre is half a row below its
        // top edge.
        float specialBoundary = this.padding;
        float boundaryY = specialBoundary + this.itemHeight / (float)2;
        this.backgroundRect.set(this.padding, specialBoundary,
                (float)this.getWidth() - this.padding, (float)this.getHeight() - this.padding);
        // The background is more opaque while the finger is down.
        this.backgroundPaint.setAlpha(this.isPressed ? 200 : 160);
        canvas.drawRoundRect(this.backgroundRect, this.cornerRadius, this.cornerRadius, this.backgroundPaint);
        this.textPaint.setColor(this.cachedTextColor);
        int index = 0;

        for (Object element : this.displayList) {
            String item = (String)element;
            float y = boundaryY + (float)index * this.itemHeight;
            // The highlight is inset 2 px inside the row, and its radius shrinks by 2 so it nests
            // inside the background's corners.
            if (index == this.currentTouchIndex) {
                this.highlightRect.set(this.padding + (float)2, y - this.itemHeight / (float)2 + (float)2,
                        (float)this.getWidth() - this.padding - (float)2,
                        y + this.itemHeight / (float)2 - (float)2);
                canvas.drawRoundRect(this.highlightRect, this.cornerRadius - (float)2,
                        this.cornerRadius - (float)2, this.highlightPaint);
            }

            // Text alignment is CENTER, so x is the middle of the view.
            canvas.drawText(item, (float)this.getWidth() / (float)2, y + this.textBaselineOffset, this.textPaint);
            ++index;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false when there is nothing to show lets touches pass to views behind.
        if (this.displayList.isEmpty()) {
            return false;
        }

        switch(event.getAction()) {
            // Action 0 is ACTION_DOWN. The parent is asked not to intercept, so a scrolling
            // container cannot take over the drag.
            case 0:
                this.isTracking = true;
                this.isPressed = true;
                ViewParent parent = this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                this.dispatchSelectionAt(event.getY());
                return true;
            // ACTION_UP (1) and ACTION_CANCEL (3) reset all selection state, so the next press
            // starts fresh and reports even the same letter again.
            case 1:
            case 3:
                this.isPressed = false;
                this.currentTouchIndex = -1;
                this.lastSelectedIndex = -1;
                this.isTracking = false;
                ViewParent parentEnd = this.getParent();
                if (parentEnd != null) {
                    parentEnd.requestDisallowInterceptTouchEvent(false);
                }

                this.invalidate();
                if (this.onTrackingFinished != null) {
                    this.onTrackingFinished.invoke();
                }

                return true;
            // ACTION_MOVE keeps selecting as the finger slides.
            case 2:
                this.dispatchSelectionAt(event.getY());
                return true;
            default:
                return false;
        }
    }

    public final void dispatchSelectionAt(float y) {
        // The row is the offset from the first row's top edge divided by the row height, truncated;
        // at density 3 the first row starts at 18, so y = 70 gives 52 / 60 → 0 and y = 80 gives 62 /
        // 60 → 1.
        float firstY = this.padding;
        int rawIndex = (int)((y - firstY) / this.itemHeight);
        // Touches above the first row or below the last select the first or last row.
        int clampedIndex = Math.max(0, Math.min(rawIndex, this.displayList.size() - 1));
        if (clampedIndex >= 0 && clampedIndex < this.displayList.size()) {
            // If the same row was already reported in this gesture, no redraw is needed. After a
            // down event lastSelectedIndex is -1, so the first touch always goes through.
            if (clampedIndex == this.currentTouchIndex && this.lastSelectedIndex != -1) {
                return;
            }

            this.currentTouchIndex = clampedIndex;
            // The absolute index is the position in alphabetList, which the listener receives
            // along with the letter.
            int absoluteIndex = this.windowStartIndex + clampedIndex;
            String letter = (String)this.displayList.get(clampedIndex);
            // Vibration and the callback happen only when the absolute letter changes.
            if (absoluteIndex != this.lastSelectedIndex) {
                this.triggerVibration();
                this.lastSelectedIndex = absoluteIndex;
                Function2 listener = this.onIndexSelected;
                if (listener != null) {
                    listener.invoke(absoluteIndex, letter);
                }
            }

            this.invalidate();
        }
    }
}
