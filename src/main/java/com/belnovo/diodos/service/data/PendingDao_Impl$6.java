/*
 * Runs one of three database jobs behind the Callable interface, chosen by kind. Kinds 0 and 1
 * delete one row by uuid through a shared statement inside a transaction and return Unit. Any
 * other kind runs a prepared selections query and maps every row into a Selection list. owner and
 * argument change type with kind: a PendingDao_Impl or ImportedDao_Impl with a UUID for the deletes,
 * and a SelectionDao_Impl with a RoomSQLiteQuery for the read.
 */
package com.belnovo.diodos.service.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Deletes a pending entry (kind 0), deletes an imported entry (kind 1) or reads selections (other kinds).
 */
public final class PendingDao_Impl$6 implements Callable<Object> {
  public final int kind;
  public final Object owner;
  public final Object argument;

  public PendingDao_Impl$6(final Object owner, final int kind, final Object argument) {
    this.kind = kind;
    this.owner = owner;
    this.argument = argument;
  }

  @Override
  public final Object call() {
    switch (kind) {
      case 0: {
        final PendingDao_Impl dao = (PendingDao_Impl) owner;
        final SharedSQLiteStatement statement = dao.deleteStatement;
        // The shared statement is acquired before the transaction and released only after
        // endTransaction, so it stays reserved for the whole delete.
        final SupportSQLiteStatement _stmt = statement.acquire();
        // Only placeholder 1 is bound, so deleteStatement must take a single uuid, as
        // DELETE FROM pending WHERE uuid = ? does.
        _stmt.bindString(1, ((UUID) argument).toString());
        final RoomDatabase _db = dao.database;
        _db.beginTransaction();
        try {
          // Deleting a uuid that is not present affects zero rows and still commits.
          _stmt.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          _db.endTransaction();
          statement.release(_stmt);
        }
      }
      case 1: {
        final ImportedDao_Impl dao = (ImportedDao_Impl) owner;
        final SharedSQLiteStatement statement = dao.deleteStatement;
        final SupportSQLiteStatement _stmt = statement.acquire();
        _stmt.bindString(1, ((UUID) argument).toString());
        // The same transaction pattern as kind 0, with the database and the delete statement of
        // the ImportedDao_Impl.
        final RoomDatabase _db = dao.database;
        _db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          _db.endTransaction();
          statement.release(_stmt);
        }
      }
      default: {
        final RoomDatabase _db = ((SelectionDao_Impl) owner).database;
        final RoomSQLiteQuery _statement = (RoomSQLiteQuery) argument;
        final Cursor _cursor = _db.query(_statement);
        final ArrayList<Selection> _result;
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
          // The initial capacity is the row count, and an empty cursor yields an empty list, never
          // null.
          _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // A NULL uuid column passes null to UUID.fromString, which throws. The proxy and
            // selected columns map NULL straight to null.
            final UUID _tmpUuid = UUID.fromString(_cursor.isNull(_cursorIndexOfUuid) ? null
                : _cursor.getString(_cursorIndexOfUuid));
            final String _tmpProxy = _cursor.isNull(_cursorIndexOfProxy) ? null
                : _cursor.getString(_cursorIndexOfProxy);
            final String _tmpSelected = _cursor.isNull(_cursorIndexOfSelected) ? null
                : _cursor.getString(_cursorIndexOfSelected);
            _result.add(new Selection(_tmpUuid, _tmpProxy, _tmpSelected));
          }
        } finally {
          // The cursor is closed and the query released even if mapping throws, so the
          // RoomSQLiteQuery in argument serves only this one call.
          _cursor.close();
          _statement.release();
        }
        return _result;
      }
    }
  }
}
