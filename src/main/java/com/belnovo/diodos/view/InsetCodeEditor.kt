/*
 * Code editor whose text starts below a translucent title bar: contentTopInset is kept as the
 * editor's top padding whatever top padding a caller sets, so the first line is never hidden under
 * the bar.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.util.AttributeSet

import io.github.rosemoe.sora.widget.CodeEditor

class InsetCodeEditor @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CodeEditor(context, attrs, defStyleAttr) {

    var contentTopInset: Int = 0
        set(value) {
            if (field == value) return
            val old = field
            field = value
            setPadding(paddingLeft, if (paddingTop == old) value else paddingTop, paddingRight, paddingBottom)
        }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Called from the View constructor before the property is initialised, when it reads 0.
        super.setPadding(left, maxOf(top, contentTopInset), right, bottom)
    }
}
