/*
 * Handles the options of a new-profile picker, with classId choosing the option. Every branch
 * first dismisses the picker. Branch 0, branch 2 and any other value then
 * invoke a no-argument action read from options. Branches 1 and 3 build a new sheet with a card
 * of text fields, attach a create button whose action reads those fields, show the sheet and focus
 * a field after a short delay. options.context supplies the Context for the new sheets.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.belnovo.diodos.SharedAction
import com.belnovo.diodos.meta.R
import kotlin.jvm.internal.Ref

/** New-profile picker options: each dismisses the picker and runs its handler or opens a create form. */
class NewProfileDialogAction(
    private val picker: GroupedSheetDialog,
    private val options: NewProfileOptions,
    private val classId : Int
) : () -> Unit {
    override fun invoke() {
        // Values above 3 all take the else branch.
        when (classId) {
            0 -> {
        picker.dismiss()
        (options.onImportFile as Function0<*>).invoke()
    }
            1 -> {
        picker.dismiss()
        val context = options.context as Context
        val dialogBuilder =
            GroupedSheetDialog(context, context.getString(R.string.add_subscription_config))
        // Ref holders let the card lambda assign the fields and let the submit action read them
        // later. element is set only when the card block runs, so that block must come before
        // primaryButton, show and postDelayed.
        val nameEdit = Ref.ObjectRef<EditText>()
        val urlEdit = Ref.ObjectRef<EditText>()
        dialogBuilder.groupedSheet.card {
            nameEdit.element = field(context.getString(R.string.name))
            urlEdit.element =
                field(context.getString(R.string.example_url), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        }
        // Submit action 0 trims both fields, checks the name and then the URL, flags the first
        // failing field, and on success calls options.onCreate with a URL profile and dismisses this
        // sheet.
        dialogBuilder.primaryButton(context.getString(R.string.create), NewProfileDialogSubmitAction(nameEdit, urlEdit, options, dialogBuilder, 0))
        dialogBuilder.show()
        // focus the field and bring up the keyboard once the sheet is shown
        urlEdit.element.postDelayed({
            urlEdit.element.requestFocus()
            // getSystemService can return null; the safe call then skips the keyboard request.
            context.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(urlEdit.element, InputMethodManager.SHOW_IMPLICIT)
        }, 250)
    }
            2 -> {
        picker.dismiss()
        (options.onScanQr as Function0<*>).invoke()
    }
            3 -> {
        picker.dismiss()
        val context = options.context as Context
        val dialogBuilder =
            GroupedSheetDialog(context, context.getString(R.string.create_profile_manually))
        val nameEdit = Ref.ObjectRef<EditText>()
        dialogBuilder.groupedSheet.card {
            // The field is prefilled with the untitled label and selected, so typing replaces it.
            nameEdit.element = field(context.getString(R.string.profile_name),
                context.getString(R.string.untitled)).apply { selectAll() }
        }
        dialogBuilder.primaryButton(context.getString(R.string.create), SharedAction(nameEdit, options, dialogBuilder, 9))
        dialogBuilder.show()
        // The selection is applied again after show, so the prefilled text is still selected when
        // focus arrives.
        nameEdit.element.selectAll()
        // focus the field and bring up the keyboard once the sheet is shown
        nameEdit.element.postDelayed({
            nameEdit.element.requestFocus()
            context.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(nameEdit.element, InputMethodManager.SHOW_IMPLICIT)
        }, 250)
    }
            else -> {
        // Any classId beyond 3 falls back to the converter action.
        picker.dismiss()
        (options.onConvert as Function0<*>).invoke()
    }
        }
    }
}
