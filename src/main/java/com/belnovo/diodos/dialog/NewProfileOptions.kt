/*
 * What the new-profile sheet hands to its options: the context to build the follow-up sheets in,
 * the create callback (type, name, url) and the three plain actions: import a file, scan a QR code,
 * open the converter. fail marks a form field as invalid.
 */
package com.belnovo.diodos.dialog

import android.widget.EditText

class NewProfileOptions(
    /** The Context that follow-up sheets are built in. */
    @JvmField val context: Any?,
    /** The create callback, a (Profile.Type, String, String) -> Unit. */
    @JvmField val onCreate: Any?,
    /** Option 0: import a YAML file. */
    @JvmField val onImportFile: Any?,
    /** Option 2: scan a QR code. */
    @JvmField val onScanQr: Any?,
    /** Other options: open the subscription converter. */
    @JvmField val onConvert: Any?,
    /** The R8 default-argument mask the decompiled call passes; every slot is given, so it is unused. */
    @Suppress("UNUSED_PARAMETER") mask: Int = 0
) {
    companion object {
        /** Shows the message on the field and moves focus there. */
        @JvmStatic
        fun fail(edit: EditText, message: Int) {
            edit.error = edit.context.getString(message)
            edit.requestFocus()
        }
    }
}
