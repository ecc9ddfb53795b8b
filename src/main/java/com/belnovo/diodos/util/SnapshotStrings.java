/*
 * Keeps one map that share uses to intern short strings and that addMigrations also writes
 * migration objects into. share is synchronized, but addMigrations is not.
 */
package com.belnovo.diodos.util;

import android.util.Log;

import androidx.room.migration.Migration;

import java.util.HashMap;
import java.util.TreeMap;

public final class SnapshotStrings {

    public HashMap strings = new HashMap();

    /**
     * Every migration goes under its end version in a TreeMap stored under its start version, so
     * one with the same version range replaces the previous one and logs a warning tagged "ROOM".
     */
    public void addMigrations(Migration... migrations) {
        for (Migration migration : migrations) {
            TreeMap map = (TreeMap) this.strings.get(migration.startVersion);
            if (map == null) {
                map = new TreeMap();
                this.strings.put(migration.startVersion, map);
            }
            Migration existing = (Migration) map.get(migration.endVersion);
            if (existing != null) {
                Log.w("ROOM", "Overriding migration " + existing + " with " + migration);
            }
            map.put(migration.endVersion, migration);
        }
    }

    // Interns short strings, keeping at most 8192 of them
    public synchronized String share(String value) {
        // Strings longer than 256 characters are returned as given and never stored.
        if (value.length() > 256) {
            return value;
        }
        String shared = (String) this.strings.get(value);
        if (shared != null) {
            return shared;
        }
        // Once the map reaches its limit, a new value is still returned but is not stored.
        if (this.strings.size() < 8192) {
            this.strings.put(value, value);
        }
        return value;
    }
}
