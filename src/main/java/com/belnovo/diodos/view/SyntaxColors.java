/*
 * Colors YAML text one line at a time and holds some view helpers. tokenize resets a
 * YamlLineTokenizer's per-line state, marks token kinds on it with emit and flushes it once per
 * line, so text handed to a StyleSink can be colored with color(). Only the continuationIndent
 * carries from one line to the next, so a block scalar's body is colored by its indent. The
 * helpers do other jobs: they fit a list's item count to the viewport, linearise sRGB, keep one
 * FloatingStatusNotification per activity window, and blend between the two dock material samples.
 */
package com.belnovo.diodos.view;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.belnovo.diodos.meta.R;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public abstract class SyntaxColors {
    /**
     * sample() returns this instance for t <= 0, and its arguments are the start values that
     * sample() blends from.
     */
    public static final LiquidDockMaterial$Sample Resting = new LiquidDockMaterial$Sample(2.5f, 1.35f, 12.0f, 18.0f, 64.0f, 51, 64);
    /**
     * sample() returns this instance for t >= 1, and its arguments are the end values that
     * sample() blends to.
     */
    public static final LiquidDockMaterial$Sample Pressed = new LiquidDockMaterial$Sample(8.0f, 1.5f, 24.0f, 24.0f, 56.0f, 102, 102);

    // Token kinds that have their own color
    public static final int[] ids = {21, 23, 24, 25, 26, 28, 27, 22};

    /**
     * Returns null for any kind that is not in ids, including the default kind 5, so callers must
     * handle a missing color. Each kind has its own light and dark value.
     */
    public static Integer color(int id, boolean dark) {
        switch (id) {
            case 21:
                return dark ? Color.rgb(122, 183, 255) : Color.rgb(11, 95, 191);
            case 22:
                return dark ? Color.rgb(124, 124, 130) : Color.rgb(142, 142, 147);
            case 23:
                return dark ? Color.rgb(152, 152, 159) : Color.rgb(142, 142, 147);
            case 24:
                return dark ? Color.rgb(139, 212, 139) : Color.rgb(31, 138, 59);
            case 25:
                return dark ? Color.rgb(242, 184, 102) : Color.rgb(177, 92, 0);
            case 26:
                return dark ? Color.rgb(213, 155, 246) : Color.rgb(166, 38, 164);
            case 27:
                return dark ? Color.rgb(94, 211, 208) : Color.rgb(0, 124, 137);
            case 28:
                return dark ? Color.rgb(255, 138, 128) : Color.rgb(196, 62, 62);
            default:
                return null;
        }
    }

    /**
     * Invalid sizes and any screen whose shorter side is at least 600dp get the upper limit of 4.
     * On other screens, the height left after the top area, fixed bars and optional reload button
     * is divided into 64dp rows. For example, 1080x2400 at density 3 gives 800dp of height and a
     * top of 368dp: 282dp remain, or 4 rows, or 238dp and 3 rows with the reload button.
     */
    public static int computeMaxDisplayItemsForViewport(int width, int height, float density, boolean showReloadButton) {
        if (width <= 0 || height <= 0 || density <= 0.0f) {
            return 4;
        }
        float widthDp = width / density;
        float heightDp = height / density;
        if (Math.min(widthDp, heightDp) >= 600.0f) {
            return 4;
        }
        // The top area takes 46% of the height, but never less than 180dp.
        float topOccupied = Math.max(heightDp * 0.46f, 180.0f);
        // coerceIn keeps the result between 3 and 4, so a very short screen still shows 3.
        return RangesKt.coerceIn((int) Math.floor((heightDp - topOccupied - 112.0f - 38.0f - (showReloadButton ? 44.0f : 0.0f)) / 64.0f), 3, 4);
    }

    // sRGB component to linear light
    public static float linear(float c) {
        // Input is a component from 0 to 1: 0.04 takes the linear branch and gives about 0.0031,
        // and 1.0 gives 1.0.
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
    }

    /**
     * The instance is cached as a tag on the decor view, so every caller for one window shares it.
     * A tag of another type is treated as absent and gets overwritten.
     */
    public static FloatingStatusNotification of(FragmentActivity activity) {
        View decorView = activity.getWindow().getDecorView();
        Object tag = decorView.getTag(R.id.tag_floating_status_notification);
        FloatingStatusNotification manager = tag instanceof FloatingStatusNotification ? (FloatingStatusNotification) tag : null;
        if (manager != null) {
            return manager;
        }
        FloatingStatusNotification newManager = new FloatingStatusNotification(activity);
        decorView.setTag(R.id.tag_floating_status_notification, newManager);
        return newManager;
    }

    /**
     * Clamps t by returning the shared end samples, so blending only happens strictly between 0
     * and 1. The two integer fields are rounded: at t = 0.5, 51..102 gives 76.5 and becomes 77.
     */
    public static LiquidDockMaterial$Sample sample(float t) {
        if (t <= 0.0f) {
            return Resting;
        }
        if (t >= 1.0f) {
            return Pressed;
        }
        return new LiquidDockMaterial$Sample(
                sample$mix(t, 2.5f, 8.0f),
                sample$mix(t, 1.35f, 1.5f),
                sample$mix(t, 12.0f, 24.0f),
                sample$mix(t, 18.0f, 24.0f),
                sample$mix(t, 64.0f, 56.0f),
                (int) (sample$mix(t, 51, 102) + 0.5f),
                (int) (sample$mix(t, 64, 102) + 0.5f));
    }

    /**
     * Linear blend. Values of t outside 0..1 would extrapolate, but sample() never passes them.
     */
    public static final float sample$mix(float t, float a, float b) {
        return a + (t * (b - a));
    }

    /**
     * Emits YAML token kinds line by line until {@code cancelled} returns true; returns the number of lines done.
     */
    public static int tokenize(CharSequence yaml, StyleSink out, Function0 cancelled) {
        // One tokenizer is reused for every line, so its per-line fields must be reset before the
        // first emit of each line.
        YamlLineTokenizer line = new YamlLineTokenizer(yaml, out);
        int lineNumber = 0;
        int pos = 0;
        // Indent of the line that opened a block scalar, or -1
        int continuationIndent = -1;

        // Cancellation is checked only between lines, so the returned count always covers whole
        // lines.
        while (!(Boolean) cancelled.invoke()) {
            int nl = pos;
            // Scans to the next newline, or to the end of the input for the last line.
            while (nl < yaml.length() && yaml.charAt(nl) != '\n') {
                nl++;
            }
            line.line = lineNumber;
            line.lineStart = pos;
            line.pendingIndex = -1;
            line.flushedColor = Integer.MIN_VALUE;
            CharSequence text = (CharSequence) line.text;
            // A trailing '\r' of a CRLF line is excluded from the content, so it never ends up
            // inside a token.
            int end = (nl > pos && text.charAt(nl - 1) == '\r') ? nl - 1 : nl;
            int indent = 0;
            // Only spaces count as indentation, not tabs.
            while (pos + indent < end && text.charAt(pos + indent) == ' ') {
                indent++;
            }
            int p = pos + indent;
            boolean blank = p >= end;
            // While a block scalar is open, blank lines and lines indented deeper than its header
            // are colored as string content from column 0. For example, after "key: |" at indent
            // 0, the line "  text" continues the scalar, but "other: 1" ends it and is parsed
            // normally.
            if (continuationIndent >= 0 && (blank || indent > continuationIndent)) {
                line.emit(pos, 24);
            } else {
                continuationIndent = -1;
                // emit marks the offset where a kind starts. Each line starts with the default
                // kind 5, and later emits switch the kind at their offsets.
                line.emit(pos, 5);
                if (!blank) {
                    // A '#' as the first non-space character makes the rest of the line a comment.
                    if (text.charAt(p) == '#') {
                        line.emit(p, 22);
                    } else if (line.startsWith(p, "---", end) || line.startsWith(p, "...", end)) {
                        // The three-character document marker is punctuation, and after it only a
                        // trailing comment is colored.
                        line.emit(p, 23);
                        p += 3;
                        line.emit(p, 5);
                        int q = line.skipSpaces(p, end);
                        if (q < end && text.charAt(q) == '#') {
                            line.emit(q, 22);
                        }
                    } else {
                        boolean afterDash = false;
                        // A dash counts as a sequence entry only when followed by a space, a tab
                        // or the end of the line, so "-1" stays a value. The loop handles nested
                        // "- - x".
                        while (p < end && text.charAt(p) == '-') {
                            if (p + 1 != end && text.charAt(p + 1) != ' ' && text.charAt(p + 1) != '\t') {
                                break;
                            }
                            line.emit(p, 23);
                            line.emit(p + 1, 5);
                            p = line.skipSpaces(p + 1, end);
                            afterDash = true;
                        }
                        if (p < end) {
                            char lead = text.charAt(p);
                            int colon = -1;
                            // A quoted key needs its colon right after the closing quote position
                            // from skipQuoted, followed by whitespace or the end of the line.
                            if (lead == '\'' || lead == '\"') {
                                int q = line.skipQuoted(p, end);
                                if (q < end && text.charAt(q) == ':' && (q + 1 == end || text.charAt(q + 1) == ' ' || text.charAt(q + 1) == '\t')) {
                                    colon = q;
                                }
                            } else if (lead != '[' && lead != '{' && lead != '|' && lead != '>' && lead != '#') {
                                for (int q = p; q < end; q++) {
                                    char c = text.charAt(q);
                                    if (c == ':' && (q + 1 == end || text.charAt(q + 1) == ' ' || text.charAt(q + 1) == '\t')) {
                                        colon = q;
                                        break;
                                    }
                                    // A '#' after whitespace starts a comment, and the search for
                                    // a key stops there.
                                    if (c == '#' && q > p && (text.charAt(q - 1) == ' ' || text.charAt(q - 1) == '\t')) {
                                        break;
                                    }
                                }
                            }
                            // The key, its colon and the space after it are colored. afterDash is
                            // cleared so that a value after "- key:" is never treated as a class
                            // list.
                            if (colon >= 0) {
                                line.emit(p, 21);
                                line.emit(colon, 23);
                                line.emit(colon + 1, 5);
                                p = line.skipSpaces(colon + 1, end);
                                afterDash = false;
                            }
                            if (p < end) {
                                boolean blockScalar = false;
                                // A block scalar header is '|' or '>' with optional '-', '+' or
                                // digit indicators, followed only by spaces or a comment, as in
                                // "|-2 # note".
                                if (text.charAt(p) == '|' || text.charAt(p) == '>') {
                                    int q3 = p + 1;
                                    while (q3 < end && (text.charAt(q3) == '-' || text.charAt(q3) == '+' || Character.isDigit(text.charAt(q3)))) {
                                        q3++;
                                    }
                                    int q4 = line.skipSpaces(q3, end);
                                    if (q4 == end || text.charAt(q4) == '#') {
                                        line.emit(p, 23);
                                        line.emit(q3, 5);
                                        if (q4 < end) {
                                            line.emit(q4, 22);
                                        }
                                        // The scalar's body is judged against this line's indent,
                                        // not the key's column.
                                        continuationIndent = indent;
                                        blockScalar = true;
                                    }
                                }
                                if (!blockScalar) {
                                    // depth counts open flow brackets. It is clamped at 0, so a
                                    // stray closer cannot make later commas look like flow
                                    // separators.
                                    int depth = 0;
                                    int p2 = p;
                                    // True until the first value token of the line
                                    boolean first = true;
                                    while (p2 < end) {
                                        char c = text.charAt(p2);
                                        if (c == ' ' || c == '\t') {
                                            p2++;
                                            continue;
                                        }
                                        // '#' starts a comment only at the start of the value or
                                        // after whitespace, so "a#b" stays one scalar.
                                        if (c == '#' && (p2 == p || text.charAt(p2 - 1) == ' ' || text.charAt(p2 - 1) == '\t')) {
                                            line.emit(p2, 22);
                                            break;
                                        }
                                        // A quoted string is colored up to the position skipQuoted
                                        // returns.
                                        if (c == '\'' || c == '\"') {
                                            line.emit(p2, 24);
                                            p2 = line.skipQuoted(p2, end);
                                            line.emit(p2, 5);
                                        } else if (c == '[' || c == '{') {
                                            depth++;
                                            line.emit(p2, 23);
                                            p2++;
                                            line.emit(p2, 5);
                                        } else if (c == ']' || c == '}') {
                                            depth--;
                                            if (depth < 0) {
                                                depth = 0;
                                            }
                                            line.emit(p2, 23);
                                            p2++;
                                            line.emit(p2, 5);
                                        } else if (c != ',' || depth <= 0) {
                                            // Anchors, aliases and tags are recognized only before
                                            // the first value token. The continue skips the first
                                            // = false step, so "&a value" still treats "value" as
                                            // first.
                                            if ((c == '&' || c == '*' || c == '!') && first) {
                                                line.emit(p2, 28);
                                                // The tag token ends at a space, a comma or a flow
                                                // closer.
                                                while (p2 < end && text.charAt(p2) != ' ' && text.charAt(p2) != ',' && text.charAt(p2) != ']' && text.charAt(p2) != '}') {
                                                    p2++;
                                                }
                                                line.emit(p2, 5);
                                                // anchors and tags do not count as the first token
                                                continue;
                                            } else {
                                                // A class list is checked only for the first plain
                                                // value after a sequence dash, outside flow
                                                // brackets.
                                                boolean inFlow = depth > 0;
                                                boolean classHere = afterDash && !inFlow && first;
                                                int q5 = p2;
                                                // Breaking out of this labeled block skips the word
                                                // classification and the trailing default emit, but
                                                // p2 still moves to q5.
                                                scalar:
                                                {
                                                    // A plain scalar runs up to a comment, or inside
                                                    // flow brackets up to a separator, a closer or a key
                                                    // colon.
                                                    while (q5 < end) {
                                                        char c2 = text.charAt(q5);
                                                        if (c2 == '#' && q5 > p2 && (text.charAt(q5 - 1) == ' ' || text.charAt(q5 - 1) == '\t')) {
                                                            break;
                                                        }
                                                        if (inFlow && (c2 == ',' || c2 == ']' || c2 == '}')) {
                                                            break;
                                                        }
                                                        // Inside a flow collection, a colon followed by a
                                                        // space or the end of the line makes the text before
                                                        // it a key. A tab after the colon does not count
                                                        // here.
                                                        if (inFlow && c2 == ':' && (q5 + 1 == end || text.charAt(q5 + 1) == ' ')) {
                                                            line.emit(p2, 21);
                                                            line.emit(q5, 23);
                                                            q5++;
                                                            line.emit(q5, 5);
                                                            break scalar;
                                                        }
                                                        q5++;
                                                    }
                                                    int wordEnd = q5;
                                                    // Trailing whitespace is trimmed, so the value's
                                                    // kind ends at its last visible character.
                                                    while (wordEnd > p2 && (text.charAt(wordEnd - 1) == ' ' || text.charAt(wordEnd - 1) == '\t')) {
                                                        wordEnd--;
                                                    }
                                                    // The value must start with an uppercase letter,
                                                    // then uppercase letters, digits or '-', then a
                                                    // comma. "- RED,GREEN" qualifies and is colored 27.
                                                    // "- Red,Green" fails because the run stops at 'e',
                                                    // and "- 1,2" fails the uppercase start.
                                                    if (classHere) {
                                                        int q6 = p2;
                                                        while (q6 < wordEnd && (Character.isUpperCase(text.charAt(q6)) || Character.isDigit(text.charAt(q6)) || text.charAt(q6) == '-')) {
                                                            q6++;
                                                        }
                                                        if (q6 != p2 && q6 < wordEnd && text.charAt(q6) == ',' && Character.isUpperCase(text.charAt(p2))) {
                                                            line.emit(p2, 27);
                                                            while (q6 < wordEnd) {
                                                                if (text.charAt(q6) == ',') {
                                                                    line.emit(q6, 23);
                                                                    line.emit(q6 + 1, 5);
                                                                }
                                                                q6++;
                                                            }
                                                            break scalar;
                                                        }
                                                    }
                                                    String word = text.subSequence(p2, wordEnd).toString();
                                                    // The match is exact and case-sensitive, so "Yes" or
                                                    // "NO" falls through to the number check.
                                                    switch (word) {
                                                        case "~":
                                                        case "no":
                                                        case "yes":
                                                        case "NULL":
                                                        case "Null":
                                                        case "TRUE":
                                                        case "True":
                                                        case "null":
                                                        case "true":
                                                        case "FALSE":
                                                        case "False":
                                                        case "false":
                                                            line.emit(p2, 26);
                                                            break;
                                                        default:
                                                            int kind = 5;
                                                            // Words longer than 32 characters skip the regex and
                                                            // stay default.
                                                            if (word.length() > 0 && word.length() <= 32 && line.numberPattern.matches(word)) {
                                                                kind = 25;
                                                            }
                                                            line.emit(p2, kind);
                                                            break;
                                                    }
                                                    line.emit(wordEnd, 5);
                                                }
                                                p2 = q5;
                                            }
                                        } else {
                                            line.emit(p2, 23);
                                            p2++;
                                            line.emit(p2, 5);
                                        }
                                        // Every token except an anchor or tag ends the first
                                        // position.
                                        first = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Flushed once per line, after all of that line's emits.
            line.flush();
            lineNumber++;
            // Returns after a line with no newline after it. Input ending in '\n' therefore counts
            // one extra empty line, so "a: 1\n" returns 2 and empty input returns 1.
            if (nl >= yaml.length()) {
                return lineNumber;
            }
            pos = nl + 1;
        }
        // Reached only when cancelled returns true.
        return lineNumber;
    }
}
