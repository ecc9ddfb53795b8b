/*
 * Reads the active profile from the profile manager, typed as Any.
 */
package com.belnovo.diodos.fragment

internal suspend fun ConfigFragment.currentActiveProfile(): Any = profileManager.getActiveProfile()
