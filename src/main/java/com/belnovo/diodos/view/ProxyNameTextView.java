/*
 * Draws a name on up to two lines and keeps secondLineReservedEndPx free at the end of the last
 * line. When maxLines is 2 and there is text and width, onDraw replaces TextView's own drawing. It
 * finds where an unlimited layout ends the first line, then draws each part as a single-line,
 * ellipsized StaticLayout from buildLayout. In every other case TextView draws normally.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.StaticLayoutBuilders;


import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ProxyNameTextView extends AppCompatTextView {
    public int secondLineReservedEndPx;

    public ProxyNameTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    public final int getSecondLineReservedEndPx() {
        return this.secondLineReservedEndPx;
    }

    public final void setSecondLineReservedEndPx(int px) {
        // Negative values become 0, and the view redraws only when the stored value changes.
        int clamped = Math.max(0, px);
        if (this.secondLineReservedEndPx != clamped) {
            this.secondLineReservedEndPx = clamped;
            invalidate();
        }
    }

    @Override // android.widget.TextView, android.view.View
    public final void onDraw(Canvas canvas) {
        Layout layout;
        CharSequence text = getText();
        // The width inside the compound padding, which the layouts use as their wrap width.
        int width = (getWidth() - getCompoundPaddingLeft()) - getCompoundPaddingRight();
        if (text == null || text.length() == 0 || width <= 0 || getMaxLines() != 2) {
            super.onDraw(canvas);
            return;
        }
        // The layouts are built from a copy of getPaint(), so the current text color and drawable
        // state are set on it first.
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        // Unlimited lines and no ellipsis; this layout is only used to find where the first line
        // breaks.
        StaticLayout fullLayout = buildLayout(text, width, null, Integer.MAX_VALUE);
        int save = canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        if (fullLayout.getLineCount() <= 1) {
            // A single line is also the last line, so it gets the reserved end: a width of 300
            // with 48 reserved is ellipsized at 252.
            buildLayout(text, Math.max(1, width - this.secondLineReservedEndPx), TextUtils.TruncateAt.END, 1).draw(canvas);
            canvas.restoreToCount(save);
            return;
        }
        // Split at the first natural line break; the second line leaves room at its end
        int firstLineEnd = RangesKt.coerceIn(fullLayout.getLineEnd(0), 0, text.length());
        // Dropping the trailing space of the first part and the leading space of the rest keeps
        // the break's whitespace off both lines.
        CharSequence firstLine = StringsKt.trimEnd(text.subSequence(0, firstLineEnd));
        CharSequence secondLine = StringsKt.trimStart(text.subSequence(firstLineEnd, text.length()));
        Layout firstLayout = buildLayout(firstLine, width, TextUtils.TruncateAt.END, 1);
        firstLayout.draw(canvas);
        // The second line starts below the first line's bottom plus the extra line spacing.
        canvas.translate(0.0f, firstLayout.getLineBottom(0) + getLineSpacingExtra());
        layout = buildLayout(secondLine, Math.max(1, width - this.secondLineReservedEndPx), TextUtils.TruncateAt.END, 1);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    public final StaticLayout buildLayout(CharSequence charSequence, int width, TextUtils.TruncateAt truncateAt, int maxLines) {
        StaticLayout build;
        // Works on a copy of the paint so building a layout leaves the view's paint as it was; the
        // width is floored at 1.
        int max = Math.max(1, width);
        TextPaint textPaint = new TextPaint(getPaint());
        // On API 23 and later the builder carries max lines, ellipsis, break strategy and
        // hyphenation from this view; the older constructor takes no line limit and ellipsizes at
        // the same width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayoutBuilders.obtain(charSequence, charSequence.length(), textPaint, max).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).setIncludePad(getIncludeFontPadding());
            builder.setMaxLines(maxLines);
            builder.setEllipsize(truncateAt);
            builder.setBreakStrategy(getBreakStrategy());
            builder.setHyphenationFrequency(getHyphenationFrequency());
            build = builder.build();
        } else {
            build = new StaticLayout(charSequence, 0, charSequence.length(), textPaint, max, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false, truncateAt, max);
        }
        return build;
    }
}
