/*
 * Validates and saves the edited profile fields by reading the EditText instances left in the
 * Refs. Checks run in order: a non-empty name, then a non-empty source for URL profiles, then a
 * parsable hour count. The first failure marks the field or shows a toast and returns without
 * saving. When all checks pass, name, source, interval in milliseconds and icon path go to the
 * save callback taken from payload.callback, and then dismiss is called on the
 * dialog.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.widget.EditText
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import kotlin.jvm.internal.Ref

class EditProfileSaveAction(
    private val nameEdit: Ref.ObjectRef<EditText?>,
    private val payload: SheetPayload,
    private val hasUrl: Boolean,
    private val urlEdit: Ref.ObjectRef<EditText?>,
    private val hasInterval: Boolean,
    private val intervalEdit: Ref.ObjectRef<EditText?>,
    private val iconEdit: Ref.ObjectRef<EditText?>,
    private val dialog: GroupedSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // A missing name field throws as an uninitialized lateinit, so the name field must have
        // been created before this runs.
        val name = (nameEdit.element
            ?: throw UninitializedPropertyAccessException("lateinit property nameEdit has not been initialized"))
            .text.toString().trim()
        if (name.isEmpty()) {
            val context = payload.context as Context
            (nameEdit.element
                ?: throw UninitializedPropertyAccessException("lateinit property nameEdit has not been initialized")).error =
                context.getString(R.string.profile_name_cannot_be_empty)
            (nameEdit.element
                ?: throw UninitializedPropertyAccessException("lateinit property nameEdit has not been initialized")).requestFocus()
            return
        }
        val profile = (payload.value as Profile)

        // Without a link field the stored source is kept unchanged; with one, a field that was
        // never created counts as an empty string.
        val source = if (hasUrl) {
            urlEdit.element?.text?.toString()?.trim() ?: ""
        } else {
            profile.source
        }
        val context = payload.context as Context
        if (profile.type == Profile.Type.URL && source.isEmpty()) {
            urlEdit.element?.error =
                context.getString(R.string.subscription_url_cannot_be_empty)
            urlEdit.element?.requestFocus()
            return
        }
        val interval: Long = if (hasInterval) {
            val hoursText = intervalEdit.element?.text?.toString()?.trim() ?: ""
            // A blank hours field yields 0, text such as "2.5" or "abc" fails toLongOrNull and
            // aborts with a toast, and "3" becomes 10800000 milliseconds.
            if (hoursText.isEmpty()) {
                0L
            } else {
                val hours = hoursText.toLongOrNull()
                if (hours == null) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.update_interval_format_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                hours * 3600000
            }
        } else {
            profile.interval
        }
        val iconPath = (iconEdit.element
            ?: throw UninitializedPropertyAccessException("lateinit property iconEdit has not been initialized"))
            .text.toString().trim()
        @Suppress("UNCHECKED_CAST")
        val callback = payload.callback as (String, String, Long, String) -> Unit
        callback(name, source, interval, iconPath)
        dialog.dismiss()
    }
}
