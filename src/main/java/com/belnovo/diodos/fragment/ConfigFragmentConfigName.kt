/*
 * Gives the name of the profile with this uuid, or the new-profile string when no profile is
 * found.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import java.util.UUID

suspend fun ConfigFragment.configName(uuid: UUID): String {
    return profileManager.getProfile(uuid)?.name ?: getString(R.string.new_profile)
}
