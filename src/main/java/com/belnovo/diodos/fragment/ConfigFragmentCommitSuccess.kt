/*
 * Commits a profile and reports the result as a Boolean. Any Exception is logged and turned into
 * false instead of being thrown.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import java.util.UUID

suspend fun ConfigFragment.commitSuccess(uuid: UUID): Boolean {
    return try {
        profileManager.commitProfile(uuid)
        true
    } catch (e: Exception) {
        Log.e("ConfigFragment", "Failed to commit profile", e)
        false
    }
}
