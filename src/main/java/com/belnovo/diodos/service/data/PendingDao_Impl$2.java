/*
 * Binds Pending or Imported entities to Room update statements that rewrite every column of the
 * row whose uuid matches. Kind 0 targets pending and any other kind targets imported. createQuery
 * and bind switch on the same kind, so the twelve placeholders line up with the bound values.
 * Callers acquire a statement, bind one entity, run executeUpdateDelete and release it, as the
 * pending transaction callable does.
 */
package com.belnovo.diodos.service.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.UUID;

/**
 * Update adapter for the pending (kind 0) and imported (other kinds) tables.
 */
public final class PendingDao_Impl$2 extends EntityInsertionAdapter<Object> {
  public final int kind;
  public final Object owner;

  public PendingDao_Impl$2(final Object owner, final Database_Impl database, final int kind) {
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
        // The uuid is read once and bound twice: as the new value at position 1 and as the WHERE
        // key at position 12. The update therefore never changes a row's key and only touches the
        // row that already has it.
        final UUID uuid = pending.uuid;
        statement.bindString(1, uuid.toString());
        if (pending.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, pending.name);
        }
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
        // Position 12 is the WHERE placeholder. If no row has this uuid, the statement changes
        // nothing and affects zero rows.
        statement.bindString(12, uuid.toString());
        return;
      }
      default: {
        final Imported imported = (Imported) entity;
        final UUID uuid = imported.uuid;
        statement.bindString(1, uuid.toString());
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
        // Same scheme as the pending case: positions 1 to 11 set the columns and 12 selects the
        // row.
        statement.bindString(12, uuid.toString());
        return;
      }
    }
  }

  @Override
  public final @NonNull String createQuery() {
    switch (kind) {
      case 0:
        // OR REPLACE resolves a constraint conflict by deleting the conflicting row, whereas the
        // imported query uses OR ABORT and throws instead.
        return "UPDATE OR REPLACE `pending` SET `uuid` = ?,`name` = ?,`type` = ?,`source` = ?,`interval` = ?,`upload` = ?,`download` = ?,`total` = ?,`expire` = ?,`iconUrl` = ?,`createdAt` = ? WHERE `uuid` = ?";
      default:
        return "UPDATE OR ABORT `imported` SET `uuid` = ?,`name` = ?,`type` = ?,`source` = ?,`interval` = ?,`upload` = ?,`download` = ?,`total` = ?,`expire` = ?,`iconUrl` = ?,`createdAt` = ? WHERE `uuid` = ?";
    }
  }
}
