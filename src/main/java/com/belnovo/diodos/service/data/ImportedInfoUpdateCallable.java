/*
 * Rewrites the name, source, refresh interval and icon URL of the Imported row matching a uuid,
 * through a shared statement held by dao.updateInfoStatement.
 */
package com.belnovo.diodos.service.data;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ImportedInfoUpdateCallable implements Callable {
    public final ImportedDao_Impl dao;
    public final String name;
    public final String source;
    public final long interval;
    public final String iconUrl;
    public final UUID uuid;

    public ImportedInfoUpdateCallable(ImportedDao_Impl dao, String name, String source, long interval, String iconUrl, UUID uuid) {
        this.dao = dao;
        this.name = name;
        this.source = source;
        this.interval = interval;
        this.iconUrl = iconUrl;
        this.uuid = uuid;
    }

    @Override
    public final Object call() {
        // 정보 갱신용 구문
        SharedSQLiteStatement updateStatement = dao.updateInfoStatement;
        SupportSQLiteStatement statement = updateStatement.acquire();
        // The nullable strings go through bindNull, so name, source and iconUrl may each be null.
        // uuid at position 5 may not be null, since its toString is called.
        String name = this.name;
        if(name == null) {
            statement.bindNull(1);
        }
        else {
            statement.bindString(1, name);
        }
        String source = this.source;
        if(source == null) {
            statement.bindNull(2);
        }
        else {
            statement.bindString(2, source);
        }
        statement.bindLong(3, this.interval);
        String iconUrl = this.iconUrl;
        if(iconUrl == null) {
            statement.bindNull(4);
        }
        else {
            statement.bindString(4, iconUrl);
        }
        statement.bindString(5, this.uuid.toString());
        RoomDatabase database = dao.database;
        // Binding is finished before the transaction begins, so only the update itself runs inside
        // it.
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
        }
        finally {
            // Both steps run even when the update throws, in which case the transaction is not
            // marked successful. The statement is released last, so it returns to the dao only
            // after the transaction has ended.
            database.endTransaction();
            updateStatement.release(statement);
        }
    }
}
