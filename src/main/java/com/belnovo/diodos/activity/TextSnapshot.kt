/*
 * Holds a text together with an array of line offsets, with hand-written equality, hashing and a
 * string form that prints the offsets' contents.
 */
package com.belnovo.diodos.activity

import java.util.Arrays

/**
 * 文本快照：文本及其行偏移量
 */
class TextSnapshot(val text: String, val lineOffsets: IntArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextSnapshot) return false
        return text == other.text && lineOffsets.contentEquals(other.lineOffsets)
    }
    override fun hashCode(): Int {
        return 31 * text.hashCode() + lineOffsets.contentHashCode()
    }
    override fun toString(): String {
        return "TextSnapshot(text=" + text + ", lineOffsets=" + Arrays.toString(lineOffsets) + ")"
    }
}
