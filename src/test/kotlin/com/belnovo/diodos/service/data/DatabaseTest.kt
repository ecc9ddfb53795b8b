/*
 * Runs the app's Room DAOs against an in-memory database under Robolectric, and calls each
 * suspending DAO method from inside runBlocking. Imported rows are ordered by createdAt, reject a
 * second insert of the same uuid, and accept traffic updates only when the given source matches
 * the stored one. Selections keep one choice per profile and group, and they vanish when their
 * profile is removed. Pending rows, unlike imported ones, are replaced when a uuid is inserted
 * again.
 */
package com.belnovo.diodos.service.data

import androidx.room.Room
import com.belnovo.diodos.service.model.Profile
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class DatabaseTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own empty database,
     * and close() shuts that database afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), Database::class.java).build()

    /**
     * Only uuid, source and createdAt vary here; tests derive other variants with copy(), so the
     * positional values must follow Imported's constructor order.
     */
    private fun imported(uuid: UUID, source: String = "https://sub.example/a", createdAt: Long = 1L) =
        Imported(uuid, "A", Profile.Type.Url, source, 3_600_000L, 1L, 2L, 30L, 4_000L, null, createdAt)

    @After
    fun close() = db.close()

    @Test
    fun importedProfileIsStoredReadAndListedOldestFirst() = runBlocking {
        val dao = db.openImportedDao()
        // The newer row goes in first, so the list check below shows that ordering follows
        // createdAt (20 against 10) and not insertion order.
        val newer = imported(UUID.randomUUID(), createdAt = 20L).copy(iconUrl = "https://i.example/x.png")
        val older = imported(UUID.randomUUID(), createdAt = 10L)
        dao.insert(newer)
        dao.insert(older)

        assertEquals(newer, dao.queryByUUID(newer.uuid))
        assertTrue(dao.exists(older.uuid))
        assertFalse(dao.exists(UUID.randomUUID()))
        assertNull(dao.queryByUUID(UUID.randomUUID()))
        // older (createdAt 10) comes before newer (createdAt 20), even though newer was inserted
        // first.
        assertEquals(listOf(older.uuid, newer.uuid), dao.queryAllUUIDs())
        // A repeated uuid must raise SQLiteConstraintException; if no exception comes, fail()
        // throws an AssertionError, which the catch does not swallow.
        try {
            dao.insert(older)
            fail("a second import of the same uuid must abort")
        } catch (_: android.database.sqlite.SQLiteConstraintException) {
        }
    }

    @Test
    fun updatesTouchOnlyTheirColumnsAndTrafficNeedsTheSameSource() = runBlocking {
        val dao = db.openImportedDao()
        val row = imported(UUID.randomUUID())
        dao.insert(row)

        // The source differs from the stored one, so nothing changes, including the four traffic
        // columns.
        dao.updateTrafficInfo(row.uuid, 9L, 9L, 9L, 9L, "https://other.example")
        assertEquals(row, dao.queryByUUID(row.uuid))

        // With the stored source the traffic values 5, 6, 70 and 8000 land, and updateInfo then
        // rewrites name, source and interval without touching them.
        dao.updateTrafficInfo(row.uuid, 5L, 6L, 70L, 8_000L, row.source)
        dao.updateInfo(row.uuid, "B", "https://sub.example/b", 60_000L, null)
        // Both partial updates show in one row, while type, createdAt and iconUrl keep their
        // inserted values.
        assertEquals(
            row.copy(name = "B", source = "https://sub.example/b", interval = 60_000L, upload = 5L, download = 6L, total = 70L, expire = 8_000L),
            dao.queryByUUID(row.uuid),
        )

        // update() replaces the whole row, so a column that neither partial update touches, here
        // type, can change as well.
        dao.update(row.copy(name = "C", type = Profile.Type.File))
        assertEquals(row.copy(name = "C", type = Profile.Type.File), dao.queryByUUID(row.uuid))
    }

    @Test
    fun selectionsAreReplacedPerGroupAndGoWithTheirProfile() = runBlocking {
        val imports = db.openImportedDao()
        val selections = db.openSelectionProxyDao()
        val row = imported(UUID.randomUUID())
        imports.insert(row)

        selections.setSelected(Selection(row.uuid, "Proxy", "HK"))
        // A second choice for the group "Proxy" replaces HK with JP instead of adding a row.
        selections.setSelected(Selection(row.uuid, "Proxy", "JP"))
        selections.setSelected(Selection(row.uuid, "Video", "US"))
        selections.removeSelection(row.uuid, "Video")
        // Video was removed and Proxy holds only its latest choice, so exactly one selection
        // remains.
        assertEquals(listOf(Selection(row.uuid, "Proxy", "JP")), selections.querySelections(row.uuid))

        // Removing the profile also takes its selections with it, as the empty list below shows.
        imports.remove(row.uuid)
        assertFalse(imports.exists(row.uuid))
        assertEquals(emptyList<Selection>(), selections.querySelections(row.uuid))
    }

    @Test
    fun pendingProfileIsReplacedUpdatedAndDeleted() = runBlocking {
        val dao = db.openPendingDao()
        val uuid = UUID.randomUUID()
        // A file-type pending row with an empty source, zeroed numbers and createdAt 5.
        val pending = Pending(uuid, "P", Profile.Type.File, "", 0L, 0L, 0L, 0L, 0L, null, 5L)
        val older = UUID.randomUUID()
        dao.insert(pending)
        // Inserting the same uuid again replaces the row instead of aborting, so only two uuids
        // are listed below.
        dao.insert(pending.copy(name = "Q"))
        dao.insert(pending.copy(uuid = older, createdAt = 1L))
        // older has createdAt 1 and so comes before uuid at 5.
        assertEquals(listOf(older, uuid), dao.queryAllUUIDs())

        // update() overwrites the replaced row, so its name goes from Q to R.
        dao.update(pending.copy(name = "R", source = "content://x"))
        assertEquals(pending.copy(name = "R", source = "content://x"), dao.queryByUUID(uuid))

        dao.delete(uuid)
        assertFalse(dao.exists(uuid))
        assertNull(dao.queryByUUID(uuid))
    }
}
