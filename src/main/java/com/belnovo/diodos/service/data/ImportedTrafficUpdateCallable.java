/*
 * Updates the traffic counters, expiry and source of the Imported row matching a given uuid, using
 * a shared statement held by dao.updateTrafficStatement.
 */
package com.belnovo.diodos.service.data;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ImportedTrafficUpdateCallable implements Callable {
    public final ImportedDao_Impl dao;
    public final UUID uuid;
    public final long upload;
    public final long download;
    public final long total;
    public final long expire;
    public final String source;

    public ImportedTrafficUpdateCallable(ImportedDao_Impl dao, long upload, long download, long total, long expire, UUID uuid, String source) {
        this.dao = dao;
        this.upload = upload;
        this.download = download;
        this.total = total;
        this.expire = expire;
        this.uuid = uuid;
        this.source = source;
    }

    @Override
    public final Object call() {
        // 트래픽 갱신용 구문
        SharedSQLiteStatement updateStatement = dao.updateTrafficStatement;
        // All parameters are bound before the transaction starts.
        SupportSQLiteStatement statement = updateStatement.acquire();
        statement.bindLong(1, this.upload);
        statement.bindLong(2, this.download);
        statement.bindLong(3, this.total);
        statement.bindLong(4, this.expire);
        // The uuid text goes at position 5, so uuid must be non-null because its toString is
        // called.
        statement.bindString(5, this.uuid.toString());
        String source = this.source;
        // A null source is bound as SQL NULL at position 6 rather than left unbound.
        if(source == null) {
            statement.bindNull(6);
        }
        else {
            statement.bindString(6, source);
        }
        RoomDatabase database = dao.database;
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
        }
        finally {
            // Ending the transaction and releasing the statement both run even if the update
            // throws, in which case the transaction is not marked successful. The statement is
            // released only after the transaction has ended.
            database.endTransaction();
            updateStatement.release(statement);
        }
    }
}
