/*
 * Describes one editor field by key path, default text and a required flag that defaults to true.
 */
package com.belnovo.diodos.activity

data class EditorFieldSpec(
    val path: List<String>,
    val defaultValue: String = "",
    val required: Boolean = true
)
