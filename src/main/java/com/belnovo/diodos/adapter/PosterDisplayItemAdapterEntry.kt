/*
 * Holds one display item's key, title resource and mutable enabled state.
 */
package com.belnovo.diodos.adapter

data class PosterDisplayItemAdapterEntry(
    val key: String,
    val titleRes: Int,
    var enabled: Boolean,
) {
    override fun toString(): String = "Entry(key=$key, titleRes=$titleRes, enabled=$enabled)"
}
