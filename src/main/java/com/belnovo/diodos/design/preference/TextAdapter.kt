/*
 * Converts a stored value into display text and back. A null value stands for "not set" and shows
 * as no text.
 */
package com.belnovo.diodos.design.preference

interface TextAdapter<T> {
    fun from(value: T?): String?

    fun to(text: String?): T?

    companion object {
        /**
         * Holds the default string converter, which passes the string through both ways.
         */
        @JvmField
        val String: TextAdapter<String> = object : TextAdapter<String> {
            override fun from(value: String?): String? = value

            override fun to(text: String?): String? = text
        }
    }
}
