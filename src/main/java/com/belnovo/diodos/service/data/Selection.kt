/*
 * Row of the selections table: the node picked in one selector group of one imported profile,
 * reapplied to the core each time that profile loads.
 */
package com.belnovo.diodos.service.data

import java.util.UUID

data class Selection(
    @JvmField val uuid: UUID,
    @JvmField val proxy: String,
    @JvmField val selected: String,
)
