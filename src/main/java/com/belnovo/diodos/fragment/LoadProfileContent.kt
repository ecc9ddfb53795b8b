/*
 * Reads a profile's stored configuration text through profileManager, keyed by its UUID.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

internal suspend fun ConfigFragment.loadProfileContent(profile: Profile): String? =
    profileManager.readProfileContent(profile.uuid)
