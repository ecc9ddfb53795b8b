/*
 * Reacts to radio changes in the speed test URL dialog. A preset radio writes its URL into the
 * field. Custom enables the field and focuses it with the cursor at the end. Every other ID
 * disables and dims the field. Any change hides the error text.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import com.belnovo.diodos.meta.R

class SpeedTestUrlOverrideCheckedListener(
    private val presets: LinkedHashMap<Int, String>,
    private val customUrl: EditText,
    private val urlError: TextView,
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // IDs absent from the map, such as none and custom, leave the field text unchanged.
        presets[checkedId]?.let { customUrl.setText(it); customUrl.clearFocus() }
        if (checkedId == R.id.url_custom) {
            customUrl.isEnabled = true
            customUrl.alpha = 1f
            customUrl.requestFocus()
            customUrl.setSelection(customUrl.text.length)
        } else {
            customUrl.isEnabled = false
            customUrl.alpha = 0.55f
        }
        urlError.visibility = View.GONE
    }
}
