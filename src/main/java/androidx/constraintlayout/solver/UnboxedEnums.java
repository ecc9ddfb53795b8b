/*
 * The shared helpers that the first commit's unboxed enums call: enum constants travel as their
 * ordinal plus one (0 stands for null), values(n) lists the n constants in declaration order, and
 * ordinal turns a constant back into its zero-based ordinal. The m overloads start the
 * StringBuilder that a string concatenation continues.
 */
package androidx.constraintlayout.solver;

public final class UnboxedEnums {
    private UnboxedEnums() {
    }

    /** The constants 1..count, in declaration order. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /** Zero-based ordinal of an unboxed constant; 0 is a null constant and throws. */
    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    public static StringBuilder m(String first) {
        return new StringBuilder(first);
    }

    public static StringBuilder m(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
}
