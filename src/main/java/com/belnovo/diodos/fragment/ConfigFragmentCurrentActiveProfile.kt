/*
 * Reads the active profile from the profile manager, or null when none is active.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

internal suspend fun ConfigFragment.currentActiveProfile(): Profile? = profileManager.getActiveProfile()
