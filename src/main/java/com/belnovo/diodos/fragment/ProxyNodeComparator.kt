/*
 * Orders the copies of a group's nodes in the node dialog the way the core orders them for the
 * chosen sort: classId 23 by delay, any other by name. Nodes without a measured delay (zero, a
 * failure or a timeout) come after all measured ones.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Proxy

class ProxyNodeComparator(private val classId: Int) : Comparator<Proxy> {
    override fun compare(a: Proxy, b: Proxy): Int = when (classId) {
        23 -> sortDelay(a).compareTo(sortDelay(b))
        else -> a.name.compareTo(b.name)
    }

    private fun sortDelay(proxy: Proxy): Int =
        if (proxy.delay in 1 until 65535) proxy.delay else Int.MAX_VALUE
}
