/*
 * Colours JavaScript in the operator script editor: keywords take the theme colour, and strings,
 * numbers and comments get fixed colours that suit light or dark mode. The spans are rebuilt 300 ms
 * after the last edit, through handler and highlightRunnable, so typing is not slowed down.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import com.belnovo.diodos.util.ThemeColorManager

class SyntaxHighlight(
    private val editor: EditText,
    private val getThemeColorId: () -> String?,
    private val getIsDarkMode: () -> Boolean,
) {
    val handler = Handler(Looper.getMainLooper())

    val highlightRunnable = Runnable { highlight() }

    val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            handler.removeCallbacks(highlightRunnable)
            handler.postDelayed(highlightRunnable, 300L)
        }
    }

    /** Our spans, told apart from spans the framework puts on the text (composing, selection). */
    private class CodeSpan(color: Int) : ForegroundColorSpan(color)

    private fun highlight() {
        val text = editor.text ?: return
        val dark = getIsDarkMode()
        val id = getThemeColorId()
        val keywordColor = (ThemeColorManager.ThemeColor.values().firstOrNull { it.id == id }
            ?: ThemeColorManager.ThemeColor.BLUE).lightColor
        val stringColor = if (dark) Color.rgb(0xA5, 0xD6, 0xA7) else Color.rgb(0x2E, 0x7D, 0x32)
        val numberColor = if (dark) Color.rgb(0xFF, 0xCC, 0x80) else Color.rgb(0xE6, 0x51, 0x00)
        val commentColor = if (dark) Color.rgb(0x90, 0x90, 0x90) else Color.rgb(0x75, 0x75, 0x75)
        for (span in text.getSpans(0, text.length, CodeSpan::class.java)) text.removeSpan(span)
        for (match in TOKEN.findAll(text)) {
            val color = when {
                match.groups[1] != null -> commentColor
                match.groups[2] != null -> stringColor
                match.groups[3] != null -> numberColor
                else -> keywordColor
            }
            text.setSpan(CodeSpan(color), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private companion object {
        /** Comments, then strings, numbers and keywords, so a keyword inside a string is not coloured. */
        val TOKEN = Regex(
            "(//[^\\n]*|/\\*[\\s\\S]*?\\*/)|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`(?:\\\\.|[^`\\\\])*`)" +
                "|(\\b\\d+(?:\\.\\d+)?\\b)" +
                "|\\b(var|let|const|function|return|if|else|for|while|do|break|continue|new|typeof|instanceof|in|of|" +
                "true|false|null|undefined|this|try|catch|finally|throw|switch|case|default)\\b"
        )
    }
}

/** The id of the theme colour the user picked, as ThemeColorManager stores it. */
internal fun currentThemeColorId(context: Context): String? =
    context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE).getString("theme_color_id", null)
