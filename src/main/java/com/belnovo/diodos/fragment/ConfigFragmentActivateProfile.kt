/*
 * Delegates profile activation to the profile manager and returns its untyped result.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ConfigFragment.activateProfile(profileId: UUID): Any = profileManager.activateProfile(profileId)
