/*
 * Looks up one profile by UUID through the activity's profile manager on the IO dispatcher,
 * returning its nullable result unchanged.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ProfileLoader(
    private val activity: ConfigEditorActivity,
    private val uuid: UUID
) {
    suspend fun load(): Profile? = withContext(Dispatchers.IO) {
        activity.profileManager.getProfile(uuid)
    }
}
