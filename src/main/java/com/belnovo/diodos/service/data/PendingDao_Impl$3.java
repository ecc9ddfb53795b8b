/*
 * Holds one reusable SQL statement, chosen by kind, for the deletes and partial updates on the
 * pending, imported and selections tables. Callers acquire it, bind the placeholders in the order
 * they appear in the query, execute it and release it, as the delete callables do with a single
 * uuid.
 */
package com.belnovo.diodos.service.data;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Shared delete and update statements; {@code kind} selects the query.
 */
public final class PendingDao_Impl$3
    extends SharedSQLiteStatement {
  public final int kind;

  public PendingDao_Impl$3(@NonNull final RoomDatabase __db, final int kind) {
    super(__db);
    this.kind = kind;
  }

  @NonNull
  @Override
  public final String createQuery() {
    switch (kind) {
      case 0:
        return "DELETE FROM pending WHERE uuid = ?";
      case 1:
        // Writes only upload, download, total and expire, and only when both uuid and source
        // match, so a row whose source differs is left unchanged.
        return "UPDATE imported SET upload = ?, download = ?, total = ?, expire = ? WHERE uuid = ? AND source = ?";
      case 2:
        return "UPDATE imported SET name = ?, source = ?, interval = ?, iconUrl = ? WHERE uuid = ?";
      case 3:
        return "DELETE FROM imported WHERE uuid = ?";
      default:
        return "DELETE FROM selections WHERE uuid = ? AND proxy = ?";
    }
  }
}
