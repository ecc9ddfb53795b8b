/*
 * Bridges a native fetch to coroutines. Each progress report is decoded into FetchStatus and
 * passed to reportStatus, and complete resolves the deferred.
 */
package com.belnovo.diodos.core

import com.belnovo.diodos.core.bridge.ClashException
import com.belnovo.diodos.core.bridge.FetchCallback
import com.belnovo.diodos.core.model.FetchStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json

class ConfigValidationCallback(
    private val reportStatus: (FetchStatus) -> Unit,
    private val deferred: CompletableDeferred<Unit>,
) : FetchCallback {
    override fun report(data: String) {
        reportStatus(Json.decodeFromString<FetchStatus>(data))
    }

    override fun complete(error: String?) {
        // Any non-null error string fails the deferred with a ClashException carrying it; null
        // means success.
        if (error != null) {
            deferred.completeExceptionally(ClashException(error))
        } else {
            deferred.complete(Unit)
        }
    }
}
