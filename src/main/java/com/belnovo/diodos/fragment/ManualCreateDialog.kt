/*
 * Asks for the name of a new local profile and hands it to the ConfigFragment that shows it, as a
 * FILE profile with an empty source; ConfigFragment then commits it and opens it for editing. The
 * fragment is looked up at the click, so a dialog that the system re-created still reaches it.
 * The name field starts with the untitled label, selected so that typing replaces it.
 */
package com.belnovo.diodos.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ManualCreateDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val nameEdit = EditText(context).apply {
            hint = context.getString(R.string.profile_name)
            setText(context.getString(R.string.untitled))
            selectAll()
        }
        val container = FrameLayout(context).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(nameEdit)
        }
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.create_profile_manually)
            .setView(container)
            .setPositiveButton(R.string.create) { _, _ ->
                (parentFragment as? ConfigFragment)?.createProfile(Profile.Type.FILE, nameEdit.text.toString().trim(), "")
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
