/*
 * Room implementation of SelectionDao, written out by hand (there is no Room compiler in this
 * build). PendingDao_Impl$6 reads its database field when it runs the
 * selections query.
 */
package com.belnovo.diodos.service.data

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import java.util.UUID
import java.util.concurrent.Callable

/**
 * Writes open their own transaction inside the callable. If the work throws, endTransaction runs
 * before setTransactionSuccessful has marked it, so the change is rolled back.
 */
class SelectionDao_Impl(database: Database_Impl) : SelectionDao {
    @JvmField val database: Database_Impl = database
    /**
     * The shared adapter with 2 and the statement with 4 target the selections table.
     */
    private val insertionAdapter = `PendingDao_Impl$1`(this, database, 2)
    private val deleteStatement = `PendingDao_Impl$3`(database, 4)

    override suspend fun setSelected(selection: Selection) {
        CoroutinesRoom.execute(database, true, Callable {
            database.beginTransaction()
            try {
                insertionAdapter.insert(selection)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun querySelections(uuid: UUID): List<Selection> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM selections WHERE uuid = ?", 1)
        query.bindString(1, uuid.toString())
        // The shared callable in mode 2 runs the query and returns the matching rows as a list; a
        // uuid with no selections yields an empty list.
        return CoroutinesRoom.execute(database, false, CancellationSignal(), `PendingDao_Impl$6`(this, 2, query)) as List<Selection>
    }

    override suspend fun removeSelection(uuid: UUID, proxy: String) {
        CoroutinesRoom.execute(database, true, Callable {
            // The shared statement is acquired before the transaction and released in finally, so
            // it goes back for reuse even if the delete throws. Slot 1 takes the uuid and slot 2
            // the proxy name.
            val statement = deleteStatement.acquire()
            statement.bindString(1, uuid.toString())
            statement.bindString(2, proxy)
            database.beginTransaction()
            try {
                statement.executeUpdateDelete()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                deleteStatement.release(statement)
            }
        })
    }
}
