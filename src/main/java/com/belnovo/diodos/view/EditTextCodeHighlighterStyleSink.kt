/*
 * Turns a stream of boundary offsets into coloured ranges. It keeps the previous boundary and
 * colour in IntRefs that the caller owns.
 */
package com.belnovo.diodos.view

import android.text.Editable
import kotlin.jvm.internal.Ref.IntRef

/**
 * 把 token 边界流转成区间上色:每收到一个边界,就用上一个边界记下的样式
 * 给 [上一个边界, 当前边界) 上色,再记下当前边界及其样式。
 */
class EditTextCodeHighlighterStyleSink(
    private val lastOffset: IntRef,
    private val editable: Editable,
    private val lastColor: IntRef,
    private val flag: Boolean
) : StyleSink {
    override fun style(start: Int, end: Int, offset: Int, color: Int) {
        val from = lastOffset.element
        // A negative lastOffset means no boundary has arrived yet, so the first call only records.
        if (from >= 0) {
            EditTextCodeHighlighter.apply(editable, from, offset, lastColor.element, flag)
        }
        lastOffset.element = offset
        lastColor.element = color
    }
}
