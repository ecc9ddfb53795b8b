/*
 * Reloads all profiles on the IO dispatcher and pushes them into the adapter, toggling the empty
 * view; failures are swallowed, so this never surfaces an error.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshProfilesQuietly(private val fragment: ConfigFragment) {

    suspend fun run() {
        val profiles = try {
            withContext(Dispatchers.IO) {
                fragment.profileManager.getAllProfiles()
            }
        } catch (e: Exception) {
            // A failed load returns early, so the current list and empty state stay as they were.
            return
        }

        try {
            if (profiles.isEmpty()) {
                fragment.showEmpty(true)
                fragment.profileAdapter.updateProfiles(emptyList())
            } else {
                fragment.showEmpty(false)
                // Saved ordering is applied only to a non-empty list.
                val orderedProfiles = fragment.profileOrderManager.getSavedProfileOrder(profiles)
                fragment.profileAdapter.updateProfiles(orderedProfiles)
            }
        } catch (e: Exception) {
            // ignore
        }
    }
}
