/*
 * Collects proxy-page refresh requests until the page can act on them: a null group asks for a
 * full reload, a name asks for that group alone. Names keep their first-request order and are held
 * once. The caller takes full and groups as one Request and then empties the queue.
 */
package com.belnovo.diodos.util

class ProxyRefreshQueue(initialCapacity: Int = 16) {

    /** One batch taken from the queue. */
    class Request(val groups: List<String>, val full: Boolean)

    var full: Boolean = false

    val groups: LinkedHashSet<String> = LinkedHashSet(initialCapacity)

    fun add(group: String?) {
        if (group == null) {
            full = true
        } else {
            groups.add(group)
        }
    }

    fun clear() {
        full = false
        groups.clear()
    }
}
