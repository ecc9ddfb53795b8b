/*
 * Reads a profile's text on the IO dispatcher; a null read becomes an empty string, so callers
 * always get text.
 */
package com.belnovo.diodos.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ContentLoader(
    private val activity: ConfigEditorActivity,
    private val uuid: UUID
) {
    suspend fun load(): String = withContext(Dispatchers.IO) {
        activity.profileManager.readProfileContent(uuid) ?: ""
    }
}
