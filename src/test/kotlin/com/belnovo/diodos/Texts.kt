package com.belnovo.diodos

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts of every TextView under [group], in layout order. */
fun texts(group: ViewGroup): List<String> = (0 until group.childCount).flatMap {
    when (val child = group.getChildAt(it)) {
        is ViewGroup -> texts(child)
        is TextView -> listOf(child.text.toString())
        else -> emptyList()
    }
}

/** Clicks the nearest clickable view around the shown TextView under [v] that reads [text]; true when one was found. */
fun tap(v: View, text: String): Boolean =
    if (v.isShown && v is TextView && v.text.toString() == text) {
        var target = v as View
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
    } else {
        v is ViewGroup && (0 until v.childCount).any { tap(v.getChildAt(it), text) }
    }
