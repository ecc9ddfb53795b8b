/*
 * Exposes the running flag and the active profile name to callers through ContentProvider.call,
 * and ServiceController sets both as static fields. Every table-style operation rejects the
 * request.
 */
package com.belnovo.diodos.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class StatusProvider extends ContentProvider {
    public static String currentProfile = null;
    public static boolean serviceRunning = false;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For method currentProfile the result is a Bundle whose name key holds currentProfile. It
        // is null when serviceRunning is false, even if a profile name is still set.
        if (method.equals("currentProfile")) {
            Bundle bundle = null;
            if (serviceRunning) {
                bundle = new Bundle();
                bundle.putString("name", currentProfile);
            }
            return bundle;
        }
        // Any other method name is handed to the ContentProvider default.
        return super.call(method, arg, extras);
    }
}
