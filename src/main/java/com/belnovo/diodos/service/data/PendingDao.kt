/*
 * Access to the pending table. PendingDao_Impl implements it over Room.
 */
package com.belnovo.diodos.service.data

import java.util.UUID

interface PendingDao {
    suspend fun exists(uuid: UUID): Boolean

    suspend fun queryByUUID(uuid: UUID): Pending?

    /** Oldest first. */
    suspend fun queryAllUUIDs(): List<UUID>

    /** Replaces a row with the same uuid. */
    suspend fun insert(pending: Pending)

    suspend fun update(pending: Pending)

    suspend fun delete(uuid: UUID)
}
