/*
 * Asks for a subscription's name and URL and hands them to the callback as a URL profile. The
 * callback (ConfigFragment.createProfile) validates both and reports problems itself; an empty
 * name falls back to one made from the URL's host.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URI

class SubscribeDialog(
    private val context: Context,
    private val onCreate: (Profile.Type, String, String?) -> Unit,
) {
    fun show() {
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val nameEdit = EditText(context).apply { hint = context.getString(R.string.name) }
        val urlEdit = EditText(context).apply {
            hint = context.getString(R.string.example_url)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(nameEdit)
            addView(urlEdit)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.add_subscription_config)
            .setView(form)
            .setPositiveButton(R.string.create) { _, _ ->
                val url = urlEdit.text.toString().trim()
                val name = nameEdit.text.toString().trim().ifEmpty {
                    runCatching { URI(url).host }.getOrNull() ?: ""
                }
                onCreate(Profile.Type.URL, name, url)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        urlEdit.requestFocus()
    }
}
