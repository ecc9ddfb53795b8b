/*
 * Display form of proxy and group names: surrounding whitespace and runs of inner whitespace are
 * not shown; a name that is only whitespace is shown as given.
 */
package com.belnovo.diodos.util

object ProxyNames {

    private val WHITESPACE = Regex("\\s+")

    @JvmStatic
    fun displayName(name: String): String =
        name.trim().replace(WHITESPACE, " ").ifEmpty { name }
}
