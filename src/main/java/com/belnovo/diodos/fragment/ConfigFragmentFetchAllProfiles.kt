/*
 * Returns every profile from profileManager on the caller's dispatcher, without touching the UI.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

private suspend fun ConfigFragment.fetchAllProfiles(): List<Profile> {
    return profileManager.getAllProfiles()
}
