package com.belnovo.diodos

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
