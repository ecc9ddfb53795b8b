/*
 * Bottom sheet offering the two ways to import a script: from a local file or from a URL. Each
 * option closes the sheet and then runs its callback; cancel only closes. The sheet is inflated
 * with the app's light or dark theme, and WindowStyleOnShowListener styles its window on show.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.bottomsheet.BottomSheetDialog

class ImportScriptDialog private constructor(
    private val themedContext: ContextThemeWrapper,
    private val onImportFile: () -> Unit,
    private val onImportUrl: () -> Unit,
) : BottomSheetDialog(themedContext, R.style.BottomSheetDialogTheme) {

    constructor(context: Context, onImportFile: () -> Unit, onImportUrl: () -> Unit) : this(
        ContextThemeWrapper(context, if (isDarkMode(context)) R.style.DiodosTheme_Dark else R.style.DiodosTheme),
        onImportFile,
        onImportUrl,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(themedContext).inflate(R.layout.dialog_import_script, null)
        setContentView(view)
        setOnShowListener(WindowStyleOnShowListener(this, themedContext, 0))
        view.findViewById<View>(R.id.option_file).setOnClickListener {
            dismiss()
            onImportFile()
        }
        view.findViewById<View>(R.id.option_url).setOnClickListener {
            dismiss()
            onImportUrl()
        }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener(DiodosErrorDialogClickListener(21, this))
        runCatching { applyToDialog(this) }
    }

    private companion object {
        fun isDarkMode(context: Context): Boolean =
            try { ThemeManager.getCurrentIsDarkMode(context) } catch (e: Exception) { false }
    }
}
