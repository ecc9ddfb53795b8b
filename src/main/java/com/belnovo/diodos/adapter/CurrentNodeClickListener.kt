/*
 * Handles a tap on a group's current node: it stops parent views from intercepting the touch, then
 * reports the group name and current node. Nothing is reported when the node name is empty; both
 * kinds act the same.
 */
package com.belnovo.diodos.adapter

import android.view.View
import com.belnovo.diodos.model.ProxyGroup

internal class CurrentNodeClickListener(val kind: Int, val adapter: ProxyGroupAdapter, val group: ProxyGroup) : View.OnClickListener {
    override fun onClick(view: View): Unit {
        when (kind) {
            0 -> {
                view.getParent().requestDisallowInterceptTouchEvent(true)
                val currentNode: String = group.now
                if (currentNode.length > 0) adapter.onCurrentNodeClick.invoke(group.name, currentNode)
            }
            else -> {
                view.getParent().requestDisallowInterceptTouchEvent(true)
                val currentNode: String = group.now
                if (currentNode.length > 0) adapter.onCurrentNodeClick.invoke(group.name, currentNode)
            }
        }
    }
}
