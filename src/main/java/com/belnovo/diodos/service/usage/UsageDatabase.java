/*
 * Keeps on-device traffic totals in SQLite. write folds a batch of UsageRecord values into
 * per-hour byte totals and per-day rows keyed by dimension, name, extra and proxy flag. prune
 * deletes rows older than a retention window. Every row is a running sum: an insert-or-ignore
 * creates a zeroed row, then an update adds the deltas. Writing the same key twice therefore
 * accumulates instead of duplicating.
 */
package com.belnovo.diodos.service.usage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import kotlin.ExceptionsMergedKt;
import kotlin.text.StringsKt;

/** On-device aggregated usage store. */
public final class UsageDatabase extends SQLiteOpenHelper {
    public static volatile UsageDatabase instance;

    /** The process-wide database in "usage.db", opened on first use. */
    public static UsageDatabase get(Context context) {
        UsageDatabase database = instance;
        if (database == null) {
            synchronized (UsageDatabase.class) {
                database = instance;
                if (database == null) {
                    database = new UsageDatabase(context.getApplicationContext(), "usage.db", null, 1);
                    instance = database;
                }
            }
        }
        return database;
    }

    public UsageDatabase(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public final void write(long bucket, List<UsageRecord> records, boolean domains) {
        if (records.isEmpty()) return;
        // The hour key is whole hours since the epoch, so bucket 7,200,000 gives hour 2.
        long epochHours = bucket / 3_600_000L;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(bucket);
        // The day key is built in the default time zone as year*10000 + month*100 + day. Month
        // gets +1 because Calendar months start at 0.
        int day = calendar.get(Calendar.YEAR) * 10_000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        SQLiteDatabase db = getWritableDatabase();
        // All records commit together. If any statement throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch rolls back.
        SQLiteStatement upsertHour = null, hourStatement = null, upsertDim = null, dimStatement = null;
        db.beginTransaction();
        try {
            // Statements are compiled once per batch and rebound for each record. clearBindings
            // before each reuse drops the previous record's values.
            upsertHour = db.compileStatement("INSERT OR IGNORE INTO hourly(hour, proxy, up, down) VALUES(?, ?, 0, 0)");
            hourStatement = db.compileStatement("UPDATE hourly SET up = up + ?, down = down + ? WHERE hour = ? AND proxy = ?");
            upsertDim = db.compileStatement("INSERT OR IGNORE INTO items(day, dim, name, extra, proxy, up, down, hits) VALUES(?, ?, ?, ?, ?, 0, 0, 0)");
            dimStatement = db.compileStatement("UPDATE items SET up = up + ?, down = down + ?, hits = hits + ? WHERE day = ? AND dim = ? AND name = ? AND extra = ? AND proxy = ?");
            Iterator it = records.iterator();
            while (true) {
                if (!it.hasNext()) break;
                UsageRecord record = (UsageRecord) it.next();
                long isProxy = record.proxy ? 1L : 0L;
                long up = record.up;
                long down = record.down;
                // Records with no bytes skip the hourly table but still reach the item rows, where
                // their conns value adds to hits.
                if (up + down > 0) {
                    upsertHour.clearBindings();
                    upsertHour.bindLong(1, epochHours);
                    upsertHour.bindLong(2, isProxy);
                    upsertHour.executeInsert();
                    hourStatement.clearBindings();
                    hourStatement.bindLong(1, up);
                    hourStatement.bindLong(2, down);
                    hourStatement.bindLong(3, epochHours);
                    hourStatement.bindLong(4, isProxy);
                    hourStatement.executeUpdateDelete();
                }
                // Each record feeds six (name, extra) pairs: domain with group, host with domain,
                // app alone, node with via, group with via (or node when via is blank), and rule
                // with group.
                if (domains) {
                    String host = record.host;
                    String domain = UsageDomains.registrable(host);
                    String group = record.group;
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 1, domain, group);
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 2, host, domain);
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 3, record.app, "");
                    String nodeName = record.node;
                    String via = record.via;
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 4, nodeName, via);
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 5, group, StringsKt.isBlank(via) ? nodeName : via);
                    writeItem(upsertDim, day, isProxy, dimStatement, record, 6, record.rule, group);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (upsertHour != null) upsertHour.close();
            if (hourStatement != null) hourStatement.close();
            if (upsertDim != null) upsertDim.close();
            if (dimStatement != null) dimStatement.close();
            db.endTransaction();
        }
    }

    // Writes one aggregated row: upsert (day, dim, name, extra, proxy) then add bytes + hits.
    public static final void writeItem(SQLiteStatement upsert, int day, long isProxy, SQLiteStatement colUpdate, UsageRecord record, int dimension, String name, String extra) {
        // Blank names write nothing, so an empty field never creates a row; a blank extra is
        // stored as part of the key.
        if (StringsKt.isBlank(name)) return;
        upsert.clearBindings();
        upsert.bindLong(1, day);
        upsert.bindLong(2, dimension);
        upsert.bindString(3, name);
        upsert.bindString(4, extra);
        upsert.bindLong(5, isProxy);
        upsert.executeInsert();
        // The update binds exactly the key the insert just ensured, so up, down and conns land as
        // increments on that row.
        colUpdate.clearBindings();
        colUpdate.bindLong(1, record.up);
        colUpdate.bindLong(2, record.down);
        colUpdate.bindLong(3, record.conns);
        colUpdate.bindLong(4, day);
        colUpdate.bindLong(5, dimension);
        colUpdate.bindString(6, name);
        colUpdate.bindString(7, extra);
        colUpdate.bindLong(8, isProxy);
        colUpdate.executeUpdateDelete();
    }

    public final void prune(long now, int retentionDays) {
        // Keeps the current day plus retentionDays-1 earlier days. For example, 7 subtracts 6 *
        // 86,400,000 ms; 0 and 1 both keep only the current day.
        long cutoff = ExceptionsMergedKt.startOfDay(now) - Math.max(retentionDays - 1L, 0L) * 86_400_000L;
        SQLiteDatabase db = getWritableDatabase();
        // hourly rows are keyed in epoch hours, so the cutoff is divided the same way write does.
        // items use the dayKey form.
        db.delete("hourly", "hour < ?", new String[]{String.valueOf(cutoff / 3_600_000L)});
        db.delete("items", "day < ?", new String[]{String.valueOf(ExceptionsMergedKt.dayKey(cutoff))});
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        // Called before the database opens, so write-ahead logging is on for every connection this
        // helper hands out.
        db.enableWriteAheadLogging();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Both tables use the upsert columns as their primary key. That key is what makes INSERT
        // OR IGNORE skip rows that already exist.
        db.execSQL("CREATE TABLE hourly(\n                hour INTEGER NOT NULL, proxy INTEGER NOT NULL,\n                up INTEGER NOT NULL DEFAULT 0, down INTEGER NOT NULL DEFAULT 0,\n                PRIMARY KEY(hour, proxy)) WITHOUT ROWID");
        db.execSQL("CREATE TABLE items(\n                day INTEGER NOT NULL, dim INTEGER NOT NULL,\n                name TEXT NOT NULL, extra TEXT NOT NULL, proxy INTEGER NOT NULL,\n                up INTEGER NOT NULL DEFAULT 0, down INTEGER NOT NULL DEFAULT 0, hits INTEGER NOT NULL DEFAULT 0,\n                PRIMARY KEY(day, dim, name, extra, proxy)) WITHOUT ROWID");
        db.execSQL("CREATE INDEX items_dim_day ON items(dim, day)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops both tables, so stored totals are discarded, not migrated.
        db.execSQL("DROP TABLE IF EXISTS hourly");
        db.execSQL("DROP TABLE IF EXISTS items");
        onCreate(db);
    }
}
