/*
 * Persists a converter option chip's checked state in the activity's preferences and then
 * refreshes that chip's label. actionId 0 to 2 map to the UDP, skip-certificate and emoji options,
 * and any other id maps to fast open. apply() updates the in-memory preferences at once and writes
 * to disk asynchronously, so the label refresh right after it already sees the new value.
 */
package com.belnovo.diodos.activity

import android.widget.CompoundButton
import com.belnovo.diodos.meta.R

/** Stores a converter option chip's state and refreshes its label; [actionId] selects the option. */
class SubscriptionConverterOptionListener(
    private val activity: SubscriptionConverterActivity,
    private val actionId: Int,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (actionId) {
            0 -> {
                activity.prefs.edit().putBoolean("option_udp", isChecked).apply()
                activity.updateChipLabel(activity.chipOptionUdp, R.string.converter_option_udp)
            }
            1 -> {
                activity.prefs.edit().putBoolean("option_skip_cert", isChecked).apply()
                activity.updateChipLabel(activity.chipOptionSkipCert, R.string.converter_option_skip_cert)
            }
            2 -> {
                activity.prefs.edit().putBoolean("option_emoji", isChecked).apply()
                activity.updateChipLabel(activity.chipOptionEmoji, R.string.converter_option_emoji)
            }
            else -> {
                activity.prefs.edit().putBoolean("option_fast_open", isChecked).apply()
                activity.updateChipLabel(activity.chipOptionFastOpen, R.string.converter_option_fast_open)
            }
        }
    }
}
