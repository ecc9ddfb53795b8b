/*
 * Runs prepared queries against the Database_Impl in owner.database and turns the cursor into a Java
 * value according to kind. Kind 0 maps the first row into a Pending or returns null. Kind 1 reads
 * a boolean from column 0, and other kinds collect column 0 of every row as UUIDs. Each branch
 * closes the cursor and releases the RoomSQLiteQuery in finally, so one instance serves exactly
 * one call.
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

/**
 * Reads one pending entry (kind 0), a boolean result (kind 1) or a list of uuids (other kinds).
 */
public final class PendingDao_Impl$7 implements Callable<Object> {
  public final int kind;
  public final PendingDao_Impl owner;
  /**
   * Every branch releases this query after running it, so each instance needs its own freshly
   * built query.
   */
  public final RoomSQLiteQuery statement;

  public PendingDao_Impl$7(final PendingDao_Impl owner, final RoomSQLiteQuery statement, final int kind) {
    this.kind = kind;
    this.owner = owner;
    this.statement = statement;
  }

  @Override
  public final Object call() {
    switch (kind) {
      case 0: {
        final RoomDatabase _db = owner.database;
        final Cursor _cursor = _db.query(statement);
        try {
          // Columns are looked up by name, so the query may list them in any order. A column
          // missing from the result makes getColumnIndexOrThrow throw before any row is read.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
          final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
          final int _cursorIndexOfDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "download");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
          final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Pending _result;
          // Only the first row is read. Extra rows are ignored, and an empty cursor yields null,
          // so callers must handle a missing entry.
          if (_cursor.moveToFirst()) {
            final UUID _tmpUuid;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUuid);
            }
            // The column must hold a valid UUID string. NULL or malformed text makes
            // UUID.fromString throw.
            _tmpUuid = UUID.fromString(_tmp);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final Profile.Type _tmpType;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfType);
            }
            // The stored text must match a Profile.Type constant name, as the insert adapters
            // write it. Any other text makes valueOf throw IllegalArgumentException, and NULL also
            // throws.
            _tmpType = Profile.Type.valueOf(_tmp_1);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final long _tmpInterval;
            // The numeric columns are read with getLong and no null check, in the order the
            // Pending constructor takes them.
            _tmpInterval = _cursor.getLong(_cursorIndexOfInterval);
            final long _tmpUpload;
            _tmpUpload = _cursor.getLong(_cursorIndexOfUpload);
            final long _tmpDownload;
            _tmpDownload = _cursor.getLong(_cursorIndexOfDownload);
            final long _tmpTotal;
            _tmpTotal = _cursor.getLong(_cursorIndexOfTotal);
            final long _tmpExpire;
            _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
            final String _tmpIconUrl;
            if (_cursor.isNull(_cursorIndexOfIconUrl)) {
              _tmpIconUrl = null;
            } else {
              _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Argument order follows the table's column order: uuid, name, type, source, interval,
            // upload, download, total, expire, iconUrl, createdAt.
            _result = new Pending(_tmpUuid,_tmpName,_tmpType,_tmpSource,_tmpInterval,_tmpUpload,_tmpDownload,_tmpTotal,_tmpExpire,_tmpIconUrl,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          statement.release();
        }
      }
      case 1: {
        final RoomDatabase _db = owner.database;
        final Cursor _cursor = _db.query(statement);
        try {
          // A value of 1 in column 0 of the first row gives TRUE and 0 gives FALSE. A query
          // returning no rows also gives FALSE, so the result is never null.
          return _cursor.moveToFirst() ? Boolean.valueOf(_cursor.getInt(0) != 0) : Boolean.FALSE;
        } finally {
          _cursor.close();
          statement.release();
        }
      }
      default: {
        final RoomDatabase _db = owner.database;
        final Cursor _cursor = _db.query(statement);
        final ArrayList<UUID> _result;
        try {
          // Only column 0 of each row is used, so the query must select the uuid first. An empty
          // result gives an empty list.
          _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // A NULL or malformed value in column 0 makes UUID.fromString throw, and the finally
            // block still closes the cursor and releases the query.
            _result.add(UUID.fromString(_cursor.isNull(0) ? null : _cursor.getString(0)));
          }
        } finally {
          _cursor.close();
          statement.release();
        }
        return _result;
      }
    }
  }
}
