/*
 * Room implementation of ImportedDao, written out by hand (there is no Room compiler in this
 * build). Its statements and adapters sit in fields that the query and write callables of this
 * package read: the database, the insert adapter, the update adapter, and the three shared
 * statements that update traffic, update info and delete.
 */
package com.belnovo.diodos.service.data

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import java.util.UUID

/**
 * Each method hands a query or callable to CoroutinesRoom.execute. The boolean is true for writes,
 * which then run in a transaction. Reads pass a CancellationSignal, so cancelling the coroutine
 * also cancels the query.
 */
class ImportedDao_Impl(database: Database_Impl) : ImportedDao {
    @JvmField val database: Database_Impl = database
    /**
     * The shared adapter and statement classes take an int that picks their target. Here the
     * adapters get 1 for imported. PendingDao_Impl passes 0, and SelectionDao_Impl passes 2 to the
     * adapter and 4 to the statement. The statements here use 1, 2 and 3.
     */
    @JvmField val insertAdapter = `PendingDao_Impl$1`(this, database, 1)
    @JvmField val updateAdapter = `PendingDao_Impl$2`(this, database, 1)
    @JvmField val updateTrafficStatement = `PendingDao_Impl$3`(database, 1)
    @JvmField val updateInfoStatement = `PendingDao_Impl$3`(database, 2)
    @JvmField val deleteStatement = `PendingDao_Impl$3`(database, 3)

    override suspend fun exists(uuid: UUID): Boolean {
        val query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM imported WHERE uuid = ?)", 1)
        // The uuid is bound in its string form to match the TEXT key column.
        query.bindString(1, uuid.toString())
        // The callable's last int sets how it reads the cursor: 2 reads the EXISTS result as a
        // Boolean, 0 reads a single row or null, and 1 reads the list of uuids.
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ImportedQueryCallable(this, query, 2)) as Boolean
    }

    override suspend fun queryByUUID(uuid: UUID): Imported? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM imported WHERE uuid = ?", 1)
        query.bindString(1, uuid.toString())
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ImportedQueryCallable(this, query, 0)) as Imported?
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun queryAllUUIDs(): List<UUID> {
        val query = RoomSQLiteQuery.acquire("SELECT uuid FROM imported ORDER BY createdAt", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), ImportedQueryCallable(this, query, 1)) as List<UUID>
    }

    /**
     * Write mode 0 inserts and returns the new row id; mode 1 updates.
     */
    override suspend fun insert(imported: Imported): Long =
        CoroutinesRoom.execute(database, true, ImportedWriteCallable(this, imported, 0)) as Long

    override suspend fun update(imported: Imported) {
        CoroutinesRoom.execute(database, true, ImportedWriteCallable(this, imported, 1))
    }

    override suspend fun updateInfo(uuid: UUID, name: String, source: String, interval: Long, iconUrl: String?) {
        CoroutinesRoom.execute(database, true, ImportedInfoUpdateCallable(this, name, source, interval, iconUrl, uuid))
    }

    override suspend fun updateTrafficInfo(uuid: UUID, upload: Long, download: Long, total: Long, expire: Long, source: String) {
        CoroutinesRoom.execute(database, true, ImportedTrafficUpdateCallable(this, upload, download, total, expire, uuid, source))
    }

    override suspend fun remove(uuid: UUID) {
        // Mode 1 deletes from imported, while PendingDao_Impl uses mode 0 for pending. With
        // foreign keys on, the profile's selections go too.
        CoroutinesRoom.execute(database, true, `PendingDao_Impl$6`(this, 1, uuid))
    }
}
