/*
 * Room implementation of PendingDao, written out by hand (there is no Room compiler in this
 * build). The callables of this package read its parts from these fields: the database, the
 * insert adapter, the update adapter and the delete statement.
 */
package com.belnovo.diodos.service.data

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import java.util.UUID

class PendingDao_Impl(database: Database_Impl) : PendingDao {
    @JvmField val database: Database_Impl = database
    @JvmField val insertAdapter = `PendingDao_Impl$1`(this, database, 0)
    @JvmField val updateAdapter = `PendingDao_Impl$2`(this, database, 0)
    @JvmField val deleteStatement = `PendingDao_Impl$3`(database, 0)

    override suspend fun exists(uuid: UUID): Boolean {
        val query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM pending WHERE uuid = ?)", 1)
        query.bindString(1, uuid.toString())
        return CoroutinesRoom.execute(database, false, CancellationSignal(), `PendingDao_Impl$7`(this, query, 1)) as Boolean
    }

    override suspend fun queryByUUID(uuid: UUID): Pending? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM pending WHERE uuid = ?", 1)
        query.bindString(1, uuid.toString())
        return CoroutinesRoom.execute(database, false, CancellationSignal(), `PendingDao_Impl$7`(this, query, 0)) as Pending?
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun queryAllUUIDs(): List<UUID> {
        val query = RoomSQLiteQuery.acquire("SELECT uuid FROM pending ORDER BY createdAt", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), `PendingDao_Impl$7`(this, query, 2)) as List<UUID>
    }

    override suspend fun insert(pending: Pending) {
        CoroutinesRoom.execute(database, true, `PendingDao_Impl$4`(this, pending, 0))
    }

    override suspend fun update(pending: Pending) {
        CoroutinesRoom.execute(database, true, `PendingDao_Impl$4`(this, pending, 1))
    }

    override suspend fun delete(uuid: UUID) {
        CoroutinesRoom.execute(database, true, `PendingDao_Impl$6`(this, 0, uuid))
    }
}
