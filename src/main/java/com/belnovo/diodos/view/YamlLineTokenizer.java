/*
 * Buffers colour changes for YAML text and sends them to a StyleSink, with helpers that scan
 * quoted strings, blanks, keyword prefixes and numeric scalars. emit keeps one pending index and
 * colour, and flush writes it only when the colour changed. The caller must set line and lineStart
 * before a flush, because the sink's column is computed from lineStart.
 */
package com.belnovo.diodos.view;

import kotlin.text.Regex;

/**
 * 逐行扫描 YAML 文本，通过 {@link StyleSink} 输出染色 span。
 */
public final class YamlLineTokenizer {

    public final CharSequence text;
    public final StyleSink sink;

    /**
     * 同一位置上后到的颜色会覆盖尚未写入 {@link #sink} 的颜色；只有颜色变化时才写入。
     */
    public int line, lineStart;
    /**
     * A pendingIndex of -1 means nothing is pending, so flush returns at once.
     */
    public int pendingIndex = -1, pendingColor;
    /**
     * This starts at Integer.MIN_VALUE, so the first pending colour is written unless it equals
     * that value.
     */
    public int flushedColor = Integer.MIN_VALUE;

    public YamlLineTokenizer(CharSequence text, StyleSink sink) {
        this.text = text;
        this.sink = sink;
    }

    /**
     * emit(5, A) then emit(5, B) leaves B pending for index 5. A later emit(9, C) first flushes
     * (5, B).
     */
    public final void emit(int index, int color) {
        if (index == pendingIndex) {
            pendingColor = color;
        } else {
            flush();
            pendingIndex = index;
            pendingColor = color;
        }
    }

    public final void flush() {
        if (pendingIndex < 0) {
            return;
        }
        if (pendingColor != flushedColor) {
            // The column is relative to the line, so lineStart 20 and pendingIndex 23 give column
            // 3.
            sink.style(line, pendingIndex - lineStart, pendingIndex, pendingColor);
            flushedColor = pendingColor;
        }
        pendingIndex = -1;
    }

    /** Returns the index after the closing quote, or {@code end} if the quote is not closed. */
    public final int skipQuoted(int k, int end) {
        // k must point at the opening quote. Its character decides which escape rules apply.
        final var quote = text.charAt(k);
        for (k++; k < end; k++) {
            final var c = text.charAt(k);
            // Inside double quotes a backslash skips the next character, so \" does not close the
            // string.
            if (quote == '"' && c == '\\') {
                k++;
            } else if (quote == '\'' && c == '\'' && k + 1 < end && text.charAt(k + 1) == '\'') {
                k++;
            } else if (c == quote) {
                return ++k;
            }
        }
        return end;
    }

    public final int skipSpaces(int k, int end) {
        while (k < end && (text.charAt(k) == ' ' || text.charAt(k) == '\t')) {
            k++;
        }
        return k;
    }

    /** Returns true if the text starts with the given string at the given offset, followed by a space or {@code end}. */
    public final boolean startsWith(int offset, String str, int end) {
        if (end - offset < str.length()) {
            return false;
        }
        for (var i = 0; i < str.length(); i++) {
            if (text.charAt(offset + i) != str.charAt(i)) {
                return false;
            }
        }
        // Only a space or end counts as a boundary, so "---" matches "---" and "--- a" but not
        // "---x" or "---" followed by a tab.
        return end - offset == str.length() || text.charAt(offset + str.length()) == ' ';
    }

    /**
     * Accepts an optional sign and then a decimal with underscores, fraction and exponent, a
     * leading-dot fraction, 0x hex, 0o octal, .inf or .nan.
     */
    public final Regex numberPattern = new Regex(
            "[-+]?(\\d[\\d_]*(\\.\\d*)?([eE][-+]?\\d+)?|\\.\\d+|0x[0-9a-fA-F]+|0o[0-7]+|\\.inf|\\.nan)");
}
