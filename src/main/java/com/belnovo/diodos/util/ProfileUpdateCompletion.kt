/*
 * Reapplies JS overrides for a profile whose update has finished, keyed by that profile's UUID.
 */
package com.belnovo.diodos.util

import android.util.Log
import java.util.UUID

/**
 * Handle profile update completed event
 * @param profileUuid Updated profile UUID
 */
internal suspend fun handleProfileUpdateCompleted(manager: JsOverrideManager, profileUuid: UUID) {
    val result = manager.reapplyJsOverrideForUpdatedConfig(profileUuid)
    // A false result is only logged as a warning; nothing is retried or thrown.
    if (!result) {
        Log.w("JsOverrideManager", "Profile update completed but override reapply failed for: $profileUuid")
    }
}
