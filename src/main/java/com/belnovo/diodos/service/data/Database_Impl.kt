/*
 * Room's generated side of Database, written out by hand (there is no Room compiler in this
 * build): it creates the three tables, opens the DAO implementations and tells Room which tables
 * to watch. The identity hash is the MD5 of the three CREATE TABLE statements below.
 */
package com.belnovo.diodos.service.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Room creates this class by reflection; each DAO is built on its first request and the same
 * instance is returned after that, so every DAO shares this database and its statement caches.
 */
class Database_Impl : Database() {
    private val importedDao by lazy { ImportedDao_Impl(this) }
    private val pendingDao by lazy { PendingDao_Impl(this) }
    private val selectionDao by lazy { SelectionDao_Impl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1. When the database opens, Room compares the hash stored in its master
        // table with IDENTITY_HASH, so any change to the CREATE TABLE statements below must come
        // with a new hash.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `imported` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `source` TEXT NOT NULL, `interval` INTEGER NOT NULL, `upload` INTEGER NOT NULL, `download` INTEGER NOT NULL, `total` INTEGER NOT NULL, `expire` INTEGER NOT NULL, `iconUrl` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `source` TEXT NOT NULL, `interval` INTEGER NOT NULL, `upload` INTEGER NOT NULL, `download` INTEGER NOT NULL, `total` INTEGER NOT NULL, `expire` INTEGER NOT NULL, `iconUrl` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
                // Both foreign key actions cascade: a changed imported uuid is copied into its
                // selections, and a deleted imported row takes its selections with it. This only
                // works while foreign_keys is on, which onOpen sets.
                db.execSQL("CREATE TABLE IF NOT EXISTS `selections` (`uuid` TEXT NOT NULL, `proxy` TEXT NOT NULL, `selected` TEXT NOT NULL, PRIMARY KEY(`uuid`, `proxy`), FOREIGN KEY(`uuid`) REFERENCES `imported`(`uuid`) ON UPDATE CASCADE ON DELETE CASCADE )")
                db.execSQL(RoomMasterTable.CREATE_QUERY)
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // The child table is dropped before the imported table that it references.
                db.execSQL("DROP TABLE IF EXISTS `selections`")
                db.execSQL("DROP TABLE IF EXISTS `imported`")
                db.execSQL("DROP TABLE IF EXISTS `pending`")
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                // Deleting an imported profile drops its selections through the foreign key.
                db.execSQL("PRAGMA foreign_keys = ON")
                // Sets up change tracking for the three tables named in createInvalidationTracker,
                // so observers hear about writes made through this database.
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }
        }, IDENTITY_HASH, IDENTITY_HASH)
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build()
        return config.sqliteOpenHelperFactory.create(configuration)
    }

    /**
     * Both maps are empty because there are no shadow tables and no views. The names must match
     * the tables created above, or writes to a missing table go unnoticed.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), "imported", "pending", "selections")

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            // Foreign key checks wait until commit, so no DELETE can fail partway through while
            // the rows are only partly cleared.
            db.execSQL("PRAGMA defer_foreign_keys = TRUE")
            db.execSQL("DELETE FROM `selections`")
            db.execSQL("DELETE FROM `imported`")
            db.execSQL("DELETE FROM `pending`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    /**
     * None of the DAOs needs a type converter.
     */
    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> = mapOf(
        ImportedDao::class.java to emptyList(),
        PendingDao::class.java to emptyList(),
        SelectionDao::class.java to emptyList(),
    )

    override fun openImportedDao(): ImportedDao = importedDao

    override fun openPendingDao(): PendingDao = pendingDao

    override fun openSelectionProxyDao(): SelectionDao = selectionDao

    private companion object {
        const val IDENTITY_HASH = "9256ef5bdeb738b6a86d3c039022dfee"
    }
}
