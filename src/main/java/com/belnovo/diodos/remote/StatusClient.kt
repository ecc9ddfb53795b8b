/*
 * Asks StatusProvider, in the service's process, which profile the running service has loaded.
 */
package com.belnovo.diodos.remote

import android.content.Context
import android.net.Uri

class StatusClient(val context: Context) {
    private val uri: Uri = Uri.parse("content://${context.packageName}.status")

    /** The loaded profile's name, or null while the service is not running. */
    fun currentProfile(): String? =
        context.contentResolver.call(uri, "currentProfile", null, null)?.getString("name")
}
