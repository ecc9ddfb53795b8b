/*
 * Access to the selections table. SelectionDao_Impl implements it over Room.
 */
package com.belnovo.diodos.service.data

import java.util.UUID

interface SelectionDao {
    /** Inserts or replaces the selection of one group. */
    suspend fun setSelected(selection: Selection)

    suspend fun querySelections(uuid: UUID): List<Selection>

    suspend fun removeSelection(uuid: UUID, proxy: String)
}
