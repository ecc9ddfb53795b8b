/*
 * The service's Room database of profiles: imported, pending and selections. One instance per
 * process, opened on first use; Room finds the hand-written Database_Impl by name.
 */
package com.belnovo.diodos.service.data

import androidx.room.Room
import androidx.room.RoomDatabase
import com.belnovo.diodos.common.Global

abstract class Database : RoomDatabase() {
    abstract fun openImportedDao(): ImportedDao

    abstract fun openPendingDao(): PendingDao

    abstract fun openSelectionProxyDao(): SelectionDao

    companion object {
        @Volatile
        private var instance: Database? = null

        @JvmStatic
        fun getDatabase(): Database {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: Room.databaseBuilder(Global.application, Database::class.java, "profiles")
                    .build()
                    .also { instance = it }
            }
        }
    }
}
