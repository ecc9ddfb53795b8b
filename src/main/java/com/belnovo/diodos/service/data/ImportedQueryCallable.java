/*
 * Runs one prepared read against the database held by dao.database and maps the cursor, with
 * classId choosing the shape of the result. A classId of 0 gives a single Imported or null, 1
 * gives a list of UUIDs, and any other value gives a Boolean. In every branch the cursor is closed
 * and the query released in a finally block, even when mapping throws.
 */
package com.belnovo.diodos.service.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.belnovo.diodos.service.model.Profile;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class ImportedQueryCallable implements Callable {
    public final int classId;
    public final ImportedDao_Impl dao;
    public final RoomSQLiteQuery statement;

    public ImportedQueryCallable(ImportedDao_Impl dao, RoomSQLiteQuery statement, int classId) {
        this.classId = classId;
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        switch(this.classId) {
            // 단일 Imported 조회
            case 0: {
                RoomDatabase database = this.dao.database;
                RoomSQLiteQuery query = this.statement;
                Cursor cursor = database.query(query);
                try {
                    // Column positions are looked up by name before any row is read, so the order
                    // of columns in the query does not matter.
                    int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int sourceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "source");
                    int intervalIndex = CursorUtil.getColumnIndexOrThrow(cursor, "interval");
                    int uploadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "upload");
                    int downloadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "download");
                    int totalIndex = CursorUtil.getColumnIndexOrThrow(cursor, "total");
                    int expireIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expire");
                    int iconUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iconUrl");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    // Only the first row is read, and an empty result yields null. The uuid and
                    // type texts are parsed, so the stored values must be a valid UUID string and
                    // a Profile.Type constant name.
                    Imported imported = cursor.moveToFirst() ? new Imported(UUID.fromString((cursor.isNull(uuidIndex) ? null : cursor.getString(uuidIndex))), (cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex)), Profile.Type.valueOf((cursor.isNull(typeIndex) ? null : cursor.getString(typeIndex))), (cursor.isNull(sourceIndex) ? null : cursor.getString(sourceIndex)), cursor.getLong(intervalIndex), cursor.getLong(uploadIndex), cursor.getLong(downloadIndex), cursor.getLong(totalIndex), cursor.getLong(expireIndex), (cursor.isNull(iconUrlIndex) ? null : cursor.getString(iconUrlIndex)), cursor.getLong(createdAtIndex)) : null;
                    return imported;
                }
                finally {
                    cursor.close();
                    query.release();
                }
            }
            // UUID 목록 조회
            case 1: {
                RoomDatabase database = this.dao.database;
                RoomSQLiteQuery query = this.statement;
                Cursor cursor = database.query(query);
                try {
                    // The list is sized from the row count and then filled with one UUID per row,
                    // in cursor order.
                    ArrayList uuids = new ArrayList(cursor.getCount());
                    while(cursor.moveToNext()) {
                        // The UUID is read from column 0, so the query must select it first.
                        uuids.add(UUID.fromString(cursor.isNull(0) ? null : cursor.getString(0)));
                    }
                    return uuids;
                }
                finally {
                    cursor.close();
                    query.release();
                }
            }
            // 존재 여부 조회
            default: {
                RoomDatabase database = this.dao.database;
                RoomSQLiteQuery query = this.statement;
                Cursor cursor = database.query(query);
                try {
                    // Only the first column of the first row counts. A non-zero integer, such as a
                    // count of 3, gives true, while 0 or no rows at all gives false.
                    Boolean exists = cursor.moveToFirst() ? cursor.getInt(0) != 0 : Boolean.FALSE;
                    return exists;
                }
                finally {
                    cursor.close();
                    query.release();
                }
            }
        }
    }
}
