/*
 * Binds entity objects to Room insert statements for three tables, with the constructor's kind
 * choosing both the SQL text in createQuery and the field layout in bind. Room compiles the query
 * for the adapter, and each insert acquires a statement, calls bind with one entity and executes
 * it. Kind 0 expects a Pending, kind 1 an Imported and any other kind a Selection; passing another
 * entity type makes the cast in bind throw ClassCastException.
 */
package com.belnovo.diodos.service.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert adapter for the pending (kind 0), imported (kind 1) and selections (other kinds) tables.
 */
public final class PendingDao_Impl$1 extends EntityInsertionAdapter<Object> {
  /**
   * Fixed at construction. bind and createQuery switch on the same value, so the bind positions
   * always follow the column order of that kind's query.
   */
  public final int kind;
  /**
   * Its concrete class depends on kind: a PendingDao_Impl for 0, an ImportedDao_Impl for 1
   * and a SelectionDao_Impl otherwise.
   */
  public final Object owner;

  public PendingDao_Impl$1(final Object owner, final Database_Impl database, final int kind) {
    super(database);
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void bind(@NonNull final SupportSQLiteStatement statement,
      @NonNull final Object entity) {
    switch (kind) {
      case 0: {
        final Pending pending = (Pending) entity;
        // The uuid is always bound as its string form with no null branch, while the nullable text
        // columns bind SQL NULL when absent.
        statement.bindString(1, pending.uuid.toString());
        if (pending.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, pending.name);
        }
        // The type column stores the enum constant's name, which Profile$Type.valueOf turns back
        // into the constant when the row is read.
        final String _tmp = pending.type.name();
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (pending.source == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, pending.source);
        }
        // Positions 5 to 9 and 11 take the numeric fields through bindLong, with no null branch.
        statement.bindLong(5, pending.interval);
        statement.bindLong(6, pending.upload);
        statement.bindLong(7, pending.download);
        statement.bindLong(8, pending.total);
        statement.bindLong(9, pending.expire);
        if (pending.iconUrl == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, pending.iconUrl);
        }
        statement.bindLong(11, pending.createdAt);
        return;
      }
      case 1: {
        final Imported imported = (Imported) entity;
        // Same eleven-column layout as the pending case, because the imported table has the same
        // columns in the same order.
        statement.bindString(1, imported.uuid.toString());
        if (imported.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, imported.name);
        }
        final String _tmp = imported.type.name();
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (imported.source == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, imported.source);
        }
        statement.bindLong(5, imported.interval);
        statement.bindLong(6, imported.upload);
        statement.bindLong(7, imported.download);
        statement.bindLong(8, imported.total);
        statement.bindLong(9, imported.expire);
        if (imported.iconUrl == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, imported.iconUrl);
        }
        statement.bindLong(11, imported.createdAt);
        return;
      }
      default: {
        final Selection selection = (Selection) entity;
        // Three columns: uuid as text, then proxy and selected, each bound as NULL when missing.
        statement.bindString(1, selection.uuid.toString());
        if (selection.proxy == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, selection.proxy);
        }
        if (selection.selected == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, selection.selected);
        }
        return;
      }
    }
  }

  @Override
  public final @NonNull String createQuery() {
    switch (kind) {
      case 0:
        // OR REPLACE makes an insert whose key conflicts with an existing pending row overwrite
        // that row instead of failing.
        return "INSERT OR REPLACE INTO `pending`"
            + " (`uuid`,`name`,`type`,`source`,`interval`,`upload`,`download`,`total`,`expire`,`iconUrl`,`createdAt`)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      case 1:
        // OR ABORT makes a conflicting insert into imported throw and leaves the existing row as
        // it was.
        return "INSERT OR ABORT INTO `imported`"
            + " (`uuid`,`name`,`type`,`source`,`interval`,`upload`,`download`,`total`,`expire`,`iconUrl`,`createdAt`)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      default:
        return "INSERT OR REPLACE INTO `selections` (`uuid`,`proxy`,`selected`) VALUES (?,?,?)";
    }
  }
}
