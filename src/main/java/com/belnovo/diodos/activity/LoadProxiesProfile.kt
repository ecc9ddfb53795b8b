/*
 * Looks up a profile by UUID through the activity's profile manager.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Profile
import java.util.UUID

internal suspend fun loadProxiesProfile(
    activity: ConfigProxiesEditorActivity,
    uuid: UUID
): Profile? = activity.profileManager.getProfile(uuid)
