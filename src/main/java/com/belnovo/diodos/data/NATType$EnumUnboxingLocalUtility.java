/*
 * Static helpers shared by several callers. They map small 1-based ordinals to their constant
 * names and back. They also build strings by concatenation, inflate views, trim input text, run
 * regex searches and log errors. Each method is stateless.
 */
package com.belnovo.diodos.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class NATType$EnumUnboxingLocalUtility {
    /**
     * Adds the list's hashCode to seed before multiplying, so the result depends on element order
     * as List.hashCode does.
     */
    public static int hashScale(int seed, int multiplier, List list) {
        return (seed + list.hashCode()) * multiplier;
    }

    /**
     * Ordinals 1 to 4 map to PENDING, EXECUTING, COMPLETED and FAILED. Any other value throws a
     * NullPointerException through throw null.
     */
    public static String name(int ordinal) {
        if (ordinal == 1) {
            return "PENDING";
        }
        if (ordinal == 2) {
            return "EXECUTING";
        }
        if (ordinal != 3) {
            if (ordinal != 4) {
                throw null;
            }
            return "FAILED";
        }
        return "COMPLETED";
    }

    /**
     * Only 1 and 2 are valid. Any other ordinal throws a NullPointerException, unlike
     * directionName.
     */
    public static String requireDirectionName(int ordinal) {
        if (ordinal == 1) {
            return "ASC";
        }
        if (ordinal != 2) {
            throw null;
        }
        return "DESC";
    }

    /**
     * Returns the four-character text "null" for unknown ordinals instead of throwing.
     */
    public static String directionName(int ordinal) {
        if (ordinal == 1) {
            return "ASC";
        }
        if (ordinal != 2) {
            return "null";
        }
        return "DESC";
    }

    /**
     * Reverses the direction mapping: "ASC" gives 1 and "DESC" gives 2. Matching is exact and
     * case-sensitive, so "asc" reaches the IllegalArgumentException.
     */
    public static int parseDirection(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("ASC")) {
            return 1;
        }
        if (name.equals("DESC")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.belnovo.diodos.converter.ProxyOperator.SortOp.Direction.".concat(name));
    }

    /**
     * The inflater comes from parent's context, but the view is attached to root, which may be a
     * different group.
     */
    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /**
     * The number goes last even though it is the first parameter. For example, (5, "a", "b", "c")
     * gives "abc5".
     */
    public static String buildSuffixed(int number, String first, String second, String third) {
        return first + second + third + number;
    }

    public static String getTrimmedText(TextInputEditText editText) {
        return StringsKt.trim(String.valueOf(editText.getText())).toString();
    }

    public static String prependObject(Object value, String prefix) {
        return prefix + value;
    }

    /**
     * The value is written before suffix. For example, ("ms", 12) gives "12ms".
     */
    public static String concatLong(String suffix, long value) {
        return value + suffix;
    }

    public static StringBuilder newStringBuilder(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /**
     * Compiles regex again on every call and searches text starting at from.
     */
    public static MatchResult findMatch(int from, String regex, String text, String input) {
        return new Regex(regex).find(text, from);
    }

    /**
     * The ints are boxed to Integer. If both keys are equal, the second value replaces the first.
     */
    public static void putTwoEntries(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    /**
     * message and detail are joined with no separator before being logged under tag.
     */
    public static void logError(String message, String detail, String tag, Exception exception) {
        Log.e(tag, message + detail, exception);
    }

    public static void addConcatenated(String first, String second, ArrayList list) {
        list.add(first + second);
    }

    public static void addTrimmed(String value, ArrayList list) {
        list.add(StringsKt.trim(value).toString());
    }

    /**
     * Ordinal 1 gives "proxy-providers" and 2 gives "rule-providers". Anything else throws a
     * NullPointerException.
     */
    public static String getSectionKey(int ordinal) {
        if (ordinal == 1) {
            return "proxy-providers";
        }
        if (ordinal != 2) {
            throw null;
        }
        return "rule-providers";
    }
}
