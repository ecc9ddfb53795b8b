/*
 * Access to the imported table. ImportedDao_Impl implements it over Room.
 */
package com.belnovo.diodos.service.data

import java.util.UUID

interface ImportedDao {
    suspend fun exists(uuid: UUID): Boolean

    suspend fun queryByUUID(uuid: UUID): Imported?

    /** Oldest first. */
    suspend fun queryAllUUIDs(): List<UUID>

    suspend fun insert(imported: Imported): Long

    suspend fun update(imported: Imported)

    suspend fun updateInfo(uuid: UUID, name: String, source: String, interval: Long, iconUrl: String?)

    /** Changes nothing when the row's source is no longer [source]. */
    suspend fun updateTrafficInfo(uuid: UUID, upload: Long, download: Long, total: Long, expire: Long, source: String)

    suspend fun remove(uuid: UUID)
}
