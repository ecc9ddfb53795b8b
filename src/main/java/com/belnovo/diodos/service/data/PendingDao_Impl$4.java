/*
 * Runs a single pending-table write inside a Room transaction and returns Unit, so the work can be
 * handed to anything that runs a Callable. Kind 0 uses the insert adapter held in
 * owner.insertAdapter, and any other kind uses the update adapter in owner.updateAdapter.
 * owner.database must be the Database_Impl that both adapters were built for.
 */
package com.belnovo.diodos.service.data;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts (kind 0) or updates (other kinds) a pending entry inside a transaction.
 */
public final class PendingDao_Impl$4 implements Callable<Unit> {
  public final int kind;
  public final PendingDao_Impl owner;
  public final Pending pending;

  public PendingDao_Impl$4(final PendingDao_Impl owner, final Pending pending, final int kind) {
    this.kind = kind;
    this.owner = owner;
    this.pending = pending;
  }

  @NonNull
  @Override
  public final Unit call() {
    switch (kind) {
      case 0: {
        final RoomDatabase _db = owner.database;
        // If anything throws before setTransactionSuccessful, endTransaction rolls the write back.
        _db.beginTransaction();
        try {
          final PendingDao_Impl$1 adapter = owner.insertAdapter;
          final SupportSQLiteStatement _stmt = adapter.acquire();
          try {
            adapter.bind(_stmt, pending);
            _stmt.executeInsert();
          } finally {
            // Releasing in the inner finally returns the statement to the adapter even when
            // executeInsert throws, and does so before the transaction ends.
            adapter.release(_stmt);
          }
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          _db.endTransaction();
        }
      }
      default: {
        final RoomDatabase _db = owner.database;
        _db.beginTransaction();
        try {
          final PendingDao_Impl$2 adapter = owner.updateAdapter;
          final SupportSQLiteStatement _stmt = adapter.acquire();
          try {
            adapter.bind(_stmt, pending);
            // The changed-row count is discarded, so updating a uuid that does not exist still
            // commits without error.
            _stmt.executeUpdateDelete();
          } finally {
            adapter.release(_stmt);
          }
          _db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          _db.endTransaction();
        }
      }
    }
  }
}
