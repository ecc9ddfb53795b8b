/*
 * Click listener for the dialog's title and current-node text: either classId scrolls the node
 * list to the node named in the shared currentNodeRef, looked up in the same sorted copies the
 * dialog adapter shows.
 */
package com.belnovo.diodos.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.model.Proxy
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class ScrollToCurrentNodeListener(
    private val currentNodeRef: Ref.ObjectRef<String?>,
    private val sortedNodes: ArrayList<Proxy>,
    private val recyclerView: RecyclerView,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                ProxyFragment.scrollToCurrentNode(currentNodeRef, sortedNodes, recyclerView)
            }
            else -> {
                ProxyFragment.scrollToCurrentNode(currentNodeRef, sortedNodes, recyclerView)
            }
        }
    }
}
