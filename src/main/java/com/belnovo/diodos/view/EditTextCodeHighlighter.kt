/*
 * Declares the languages the highlighter handles and a span subclass that marks its colours.
 * attach() colours the EditText's text now and again shortly after each edit; YAML goes through
 * SyntaxColors.tokenize, JavaScript through a small scanner here. Colours are HighlightSpans, so
 * a new pass removes only the spans of the previous one.
 */
package com.belnovo.diodos.view

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import androidx.appcompat.widget.SharedTextWatcher
import kotlin.jvm.internal.Ref.IntRef

/**
 * 原生 [android.widget.EditText] 版的 YAML / JS 语法高亮器。
 */
class EditTextCodeHighlighter(
    private val editText: EditText,
    private val getLanguage: () -> Language,
    private val isDarkModeProvider: () -> Boolean,
) {
    enum class Language { YAML, JAVASCRIPT }

    /** 本库专属 span 类型(继承 ForegroundColorSpan 复用框架渲染)。 */
    class HighlightSpan(color: Int) : ForegroundColorSpan(color)

    val handler = Handler(Looper.getMainLooper())
    val highlightRunnable = Runnable { highlight() }
    /** Reschedules highlightRunnable after every edit, so a typing burst gets one pass. */
    private val watcher = SharedTextWatcher(10, this)

    fun attach() {
        editText.addTextChangedListener(watcher)
        highlight()
    }

    fun detach() {
        editText.removeTextChangedListener(watcher)
        handler.removeCallbacks(highlightRunnable)
    }

    /** Recolours the whole text for the current language and theme. */
    fun highlight() {
        val editable = editText.text ?: return
        editable.getSpans(0, editable.length, HighlightSpan::class.java).forEach { editable.removeSpan(it) }
        val dark = isDarkModeProvider()
        when (getLanguage()) {
            Language.YAML -> {
                val lastOffset = IntRef().apply { element = -1 }
                val lastColor = IntRef()
                SyntaxColors.tokenize(editable, EditTextCodeHighlighterStyleSink(lastOffset, editable, lastColor, dark)) { false }
                // The last boundary's kind runs to the end of the text.
                if (lastOffset.element >= 0) apply(editable, lastOffset.element, editable.length, lastColor.element, dark)
            }
            Language.JAVASCRIPT -> highlightJavaScript(editable, dark)
        }
    }

    private fun highlightJavaScript(text: Editable, dark: Boolean) {
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            val start = i
            when {
                c == '/' && i + 1 < n && text[i + 1] == '/' -> {
                    while (i < n && text[i] != '\n') i++
                    apply(text, start, i, 22, dark)
                }
                c == '/' && i + 1 < n && text[i + 1] == '*' -> {
                    val end = text.indexOf("*/", i + 2)
                    i = if (end < 0) n else end + 2
                    apply(text, start, i, 22, dark)
                }
                c == '"' || c == '\'' || c == '`' -> {
                    i++
                    while (i < n && text[i] != c && (c == '`' || text[i] != '\n')) {
                        if (text[i] == '\\') i++
                        i++
                    }
                    i = (i + 1).coerceAtMost(n)
                    apply(text, start, i, 24, dark)
                }
                c.isDigit() -> {
                    while (i < n && (text[i].isLetterOrDigit() || text[i] == '.' || text[i] == '_')) i++
                    apply(text, start, i, 25, dark)
                }
                c.isLetter() || c == '_' || c == '$' -> {
                    while (i < n && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '$')) i++
                    val word = text.substring(start, i)
                    when (word) {
                        in JS_KEYWORDS -> apply(text, start, i, 21, dark)
                        in JS_LITERALS -> apply(text, start, i, 26, dark)
                        else -> if (i < n && text[i] == '(') apply(text, start, i, 27, dark)
                    }
                }
                c in "{}[]();,.:?=+-*/%!<>&|^~" -> {
                    i++
                    apply(text, start, i, 23, dark)
                }
                else -> i++
            }
        }
    }

    companion object {
        private val JS_KEYWORDS = setOf(
            "var", "let", "const", "function", "return", "if", "else", "for", "while", "do",
            "switch", "case", "break", "continue", "new", "delete", "typeof", "instanceof", "in",
            "of", "try", "catch", "finally", "throw", "class", "extends", "async", "await", "yield",
            "import", "export", "default", "this",
        )
        private val JS_LITERALS = setOf("true", "false", "null", "undefined", "NaN", "Infinity")

        /** Colours [start, end) with the colour of token [kind]; kinds without a colour stay plain. */
        fun apply(editable: Editable, start: Int, end: Int, kind: Int, dark: Boolean) {
            val color = SyntaxColors.color(kind, dark) ?: return
            val from = start.coerceIn(0, editable.length)
            val to = end.coerceIn(0, editable.length)
            if (to > from) editable.setSpan(HighlightSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
