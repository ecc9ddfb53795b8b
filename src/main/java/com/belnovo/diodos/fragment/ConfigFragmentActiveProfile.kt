/*
 * Returns the active profile from the fragment's profile manager, or null when the manager gives
 * none.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

suspend fun ConfigFragment.activeProfile(): Profile? {
    return profileManager.getActiveProfile()
}
