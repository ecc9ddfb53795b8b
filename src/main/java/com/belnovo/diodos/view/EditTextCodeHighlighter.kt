/*
 * Declares the languages the highlighter handles and a span subclass that marks its colours.
 */
package com.belnovo.diodos.view

import android.text.style.ForegroundColorSpan

/**
 * 原生 [android.widget.EditText] 版的 YAML / JS 语法高亮器。
 */
class EditTextCodeHighlighter {
    enum class Language { YAML, JAVASCRIPT }

    /** 本库专属 span 类型(继承 ForegroundColorSpan 复用框架渲染)。 */
    class HighlightSpan(color: Int) : ForegroundColorSpan(color)
}
