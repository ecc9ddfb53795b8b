/*
 * Uses a content provider's creation at app start to launch the subscription converter server when
 * auto start is enabled. Settings come from the converter_settings preferences. The server starts
 * on the shared converter scope, so onCreate returns at once. The provider serves no data.
 */
package com.belnovo.diodos.converter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.belnovo.diodos.activity.ConverterSettingsActivity
import kotlinx.coroutines.launch

class ConverterAutoStartProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without a context there is nothing to start, yet creation still reports success.
        val context = context ?: return true
        val scope = ConverterAutoStartManager.scope
        val appContext = context.applicationContext

        val prefs = appContext.getSharedPreferences("converter_settings", Context.MODE_PRIVATE)
        val autoStart = prefs.getBoolean("auto_start", false)

        if (autoStart) {
            // Falls back to 59999 when no port was saved.
            val port = prefs.getInt("server_port", ConverterSettingsActivity.DEFAULT_PORT)
            scope.launch {
                try {
                    val server = SubscriptionServer.getInstance(appContext, port)
                    // Skips starting when the shared instance is already running.
                    if (!server.isAlive) {
                        server.startServer()
                    }
                } catch (e: Exception) {
                    // Failures are logged, not rethrown, so app start continues.
                    Log.e("Diodos", "Failed to auto start subscription converter server", e)
                }
            }
        }

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
