/*
 * Makes the profile with the given UUID active through profileManager.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ConfigFragment.activateImportedProfile(uuid: UUID) =
    profileManager.activateProfile(uuid)
