/*
 * Loads every profile on the IO dispatcher, toggles the loading and empty views, and hands the
 * list to the adapter in the saved order; any failure hides the loader and shows a toast.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.loadProfilesTask() {
    try {
        showLoading(true)

        val profiles = withContext(Dispatchers.IO) {
            profileManager.getAllProfiles()
        }

        showLoading(false)

        if (profiles.isEmpty()) {
            showEmpty(true)
            // Clearing the adapter stops rows from an earlier load from staying visible.
            profileAdapter.updateProfiles(emptyList())
            return
        }

        showEmpty(false)
        val orderedProfiles = profileOrderManager.getSavedProfileOrder(profiles)
        profileAdapter.updateProfiles(orderedProfiles)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showLoading(false)
        if (isAdded && context != null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.load_profiles_failed, e.message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
