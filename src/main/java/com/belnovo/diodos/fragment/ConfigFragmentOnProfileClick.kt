/*
 * Activates a clicked profile after a short pause, with the work done off the main thread, and
 * ignores the result if the request serial has moved on. On success it refreshes activation
 * status, saves the adapter's current order and shows the name; on failure it shows the active
 * profile's name and a toast.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.onProfileClickActivation(requestId: Long, profile: Profile) {
    try {
        delay(120L)

        val success = withContext(Dispatchers.IO) {
            activateProfileAsync(profile)
        }
        // A mismatch marks this request as stale, so its outcome must not touch the UI.
        if (requestId != activationRequestSerial) {
            return
        }

        if (success) {
            launch { ActivationStatusJob(this@onProfileClickActivation, profile.uuid)() }
            profileOrderManager.saveProfileOrder(profileAdapter.profiles.toList())
            setProfileName(profile)
        } else {
            val activeProfile = syncProfileActivationStatus()
            mainDesign?.setProfileName(activeProfile?.name ?: getString(R.string.no_profile_selected))
            Toast.makeText(requireContext(), getString(R.string.activate_profile_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Cancelled activations end quietly
    } catch (e: Exception) {
        if (requestId != activationRequestSerial) {
            return
        }
        // A failing sync falls back to null, which shows the no-profile text instead.
        val activeProfile = try {
            syncProfileActivationStatus()
        } catch (syncError: Exception) {
            null
        }
        mainDesign?.setProfileName(activeProfile?.name ?: getString(R.string.no_profile_selected))
        Toast.makeText(
            requireContext(),
            getString(R.string.activate_profile_failed_with_error, e.message),
            Toast.LENGTH_SHORT
        ).show()
    }
}
