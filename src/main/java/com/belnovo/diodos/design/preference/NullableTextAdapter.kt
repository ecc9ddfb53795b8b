/*
 * Provides two shared converters. Port turns positive integers into text, and String passes
 * strings through.
 */
package com.belnovo.diodos.design.preference

object NullableTextAdapter {
    @JvmField
    val Port: TextAdapter<Int> = object : TextAdapter<Int> {
        // A null port yields null, and zero or a negative number yields an empty string. For
        // example, 8080 becomes "8080" while 0 becomes "".
        override fun from(value: Int?): String? = value?.let { if (it > 0) it.toString() else "" }

        // An empty or non-numeric text gives 0, the "no port" value; null stays null.
        override fun to(text: String?): Int? = text?.let { it.toIntOrNull() ?: 0 }
    }

    @JvmField
    val String: TextAdapter<String> = TextAdapter.String
}
