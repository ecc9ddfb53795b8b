/*
 * Profiles-page actions that need no particular profile, chosen by kind: 0 imports a YAML file,
 * 1 scans a QR code holding a subscription URL, 2 opens the subscription converter, 5 enters sort
 * mode and 6 previews the rules of the active profile. The new-profile sheet and the profile menu
 * hold them as plain callbacks.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.widget.Toast
import com.belnovo.diodos.activity.ConfigRulesPreviewActivity
import com.belnovo.diodos.activity.SubscriptionConverterActivity
import com.belnovo.diodos.meta.R
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

class ConfigFragmentAction(private val fragment: ConfigFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> fragment.filePickerLauncher.launch(arrayOf("application/x-yaml", "text/yaml", "text/x-yaml", "application/yaml"))
            1 -> fragment.qrCodeScanLauncher.launch(ScanOptions().setBeepEnabled(false).setOrientationLocked(false))
            2 -> fragment.startActivity(Intent(fragment.requireContext(), SubscriptionConverterActivity::class.java))
            5 -> fragment.enterSortMode()
            else -> fragment.launch {
                // The rules preview reads the profile by uuid, so it needs an active one.
                val active = fragment.activeProfile()
                if (active == null) {
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.no_profile_selected), Toast.LENGTH_SHORT).show()
                    return@launch
                }
                fragment.startActivity(
                    Intent(fragment.requireContext(), ConfigRulesPreviewActivity::class.java)
                        .putExtra("extra_profile_uuid", active.uuid.toString())
                )
            }
        }
    }
}
