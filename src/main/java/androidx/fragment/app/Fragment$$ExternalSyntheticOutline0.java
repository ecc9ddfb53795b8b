/*
 * Shared outlines that the first commit's Java calls in place of repeated expressions: closing a
 * toString builder with a last value and suffix, interpolating between two floats, and logging an
 * error made of a message prefix and detail under a tag.
 */
package androidx.fragment.app;

import android.util.Log;

public final class Fragment$$ExternalSyntheticOutline0 {
    private Fragment$$ExternalSyntheticOutline0() {
    }

    public static String m(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String m(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String m(StringBuilder builder, boolean value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String m(StringBuilder builder, Object value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /** (end - start) * fraction + offset: with offset equal to start, the linear interpolation. */
    public static float lerp(float end, float start, float fraction, float offset) {
        return (end - start) * fraction + offset;
    }

    /** Logs prefix + detail as an error under tag. */
    public static void logError(String prefix, String detail, String tag) {
        Log.e(tag, prefix + detail);
    }
}
