/*
 * Writes one Imported row inside a database transaction, inserting when classId is 0 and updating
 * for any other value. Each branch takes a reusable statement from an adapter held by the dao,
 * binds the entity and executes it. It then hands the statement back before the transaction is
 * marked successful.
 */
package com.belnovo.diodos.service.data;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ImportedWriteCallable implements Callable {
    public final int classId;
    public final ImportedDao_Impl dao;
    public final Imported imported;

    public ImportedWriteCallable(ImportedDao_Impl dao, Imported imported, int classId) {
        this.classId = classId;
        this.dao = dao;
        this.imported = imported;
    }

    @Override
    public final Object call() {
        switch(this.classId) {
            // 삽입 후 row id 반환
            case 0: {
                RoomDatabase database = dao.database;
                database.beginTransaction();
                try {
                    // The insert adapter comes from dao.insertAdapter, and the row id from
                    // executeInsert is returned boxed as the result.
                    PendingDao_Impl$1 insertAdapter = dao.insertAdapter;
                    SupportSQLiteStatement statement = insertAdapter.acquire();
                    long rowId;
                    try {
                        insertAdapter.bind(statement, this.imported);
                        rowId = statement.executeInsert();
                    }
                    finally {
                        // The statement goes back to its adapter even when bind or execute throws.
                        // In that case setTransactionSuccessful is skipped and the transaction
                        // ends without being marked successful.
                        insertAdapter.release(statement);
                    }
                    database.setTransactionSuccessful();
                    return rowId;
                }
                finally {
                    database.endTransaction();
                }
            }
            // 갱신
            default: {
                RoomDatabase database = dao.database;
                database.beginTransaction();
                try {
                    // The update adapter comes from dao.updateAdapter, and the affected row count
                    // is discarded in favour of returning Unit.
                    PendingDao_Impl$2 updateAdapter = dao.updateAdapter;
                    SupportSQLiteStatement statement = updateAdapter.acquire();
                    try {
                        updateAdapter.bind(statement, this.imported);
                        statement.executeUpdateDelete();
                    }
                    finally {
                        updateAdapter.release(statement);
                    }
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                }
                finally {
                    database.endTransaction();
                }
            }
        }
    }
}
