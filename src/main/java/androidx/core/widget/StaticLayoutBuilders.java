/*
 * The API 23 call that the first commit reaches through an outline: a StaticLayout builder over
 * the whole of the given text.
 */
package androidx.core.widget;

import android.text.StaticLayout;
import android.text.TextPaint;

public final class StaticLayoutBuilders {
    private StaticLayoutBuilders() {
    }

    public static StaticLayout.Builder obtain(CharSequence text, int end, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(text, 0, end, paint, width);
    }
}
