/*
 * Shows a bottom sheet for finding and replacing text in a config editor. onViewCreated binds the
 * views into lateinit fields, so performFind and the click listeners can only touch them once the
 * view exists. Each button gets a FindReplaceClickListener whose numeric code selects its action.
 * All searches and edits go through the listener's activity, so nothing happens while listener is
 * null. initialQuery has to be set before the view is created for it to pre-fill the search box.
 */
package com.belnovo.diodos.dialog

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import androidx.tracing.TraceMerged
import com.belnovo.diodos.activity.ConfigEditorActivity.SearchSheetListener
import com.belnovo.diodos.activity.SharedFocusChangeListener
import com.belnovo.diodos.meta.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FindReplaceBottomSheet : BottomSheetDialogFragment() {

    /**
     * Bound in onViewCreated and read directly by FindReplaceClickListener.
     */
    lateinit var searchInput: TextInputEditText
    lateinit var replaceInput: TextInputEditText
    lateinit var searchInputLayout: TextInputLayout
    lateinit var caseSensitiveChip: Chip
    lateinit var findNextButton: MaterialButton
    lateinit var findPreviousButton: MaterialButton
    lateinit var replaceButton: MaterialButton
    lateinit var replaceAllButton: MaterialButton
    lateinit var closeButton: ImageButton

    var listener: SearchSheetListener? = null
    /**
     * Read only once in onViewCreated; changing it afterwards does not update the shown text.
     */
    var initialQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_Diodos_BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_find_replace, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        searchInput = view.findViewById(R.id.input_search)
        replaceInput = view.findViewById(R.id.input_replace)
        searchInputLayout = view.findViewById(R.id.input_search_layout)
        caseSensitiveChip = view.findViewById(R.id.chip_case_sensitive)
        findNextButton = view.findViewById(R.id.btn_find_next)
        findPreviousButton = view.findViewById(R.id.btn_find_previous)
        replaceButton = view.findViewById(R.id.btn_replace)
        replaceAllButton = view.findViewById(R.id.btn_replace_all)
        closeButton = view.findViewById(R.id.btn_close)

        // Pre-fill with the initial query
        searchInput.setText(initialQuery)
        searchInputLayout.error = null

        // Codes: 0 closes, 1 and 2 both run the same forward find, 3 replaces the current match,
        // and any other value replaces all.
        closeButton.setOnClickListener(FindReplaceClickListener(this, 0))

        findNextButton.setOnClickListener(FindReplaceClickListener(this, 1))

        findPreviousButton.setOnClickListener(FindReplaceClickListener(this, 2))

        replaceButton.setOnClickListener(FindReplaceClickListener(this, 3))

        replaceAllButton.setOnClickListener(FindReplaceClickListener(this, 4))

        searchInput.onFocusChangeListener = SharedFocusChangeListener(2, this)

        // Edge-to-edge system bar styling for the dialog window
        dialog?.window?.apply {
            // Night mode decides whether the light navigation bar flag is added, so bar icons are
            // drawn dark on a light theme and light on a dark one.
            @Suppress("DEPRECATION")
            val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES

            decorView.systemUiVisibility = if (isNightMode) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            // On R and newer, setting fitInsetsTypes to 0 stops the window from fitting to any
            // system insets, so the sheet can draw behind the transparent bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                navigationBarColor = Color.TRANSPARENT
                attributes.fitInsetsTypes = 0
            } else {
                navigationBarColor = Color.TRANSPARENT
            }
            TraceMerged.apply(this, context)
        }

        dialog?.setOnShowListener(SharedOnShowListener(this, 3))

        // Keep the soft keyboard hidden when the sheet opens
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Trims the query and rejects an empty one by putting an error on the layout and focusing the
     * input. Otherwise it clears any earlier error and always searches forward using the chip's
     * case setting.
     */
    fun performFind() {
        val target = searchInput.text?.toString()?.trim() ?: ""
        if (target.isEmpty()) {
            searchInputLayout.error = getString(R.string.config_editor_search_empty)
            searchInput.requestFocus()
            return
        }
        searchInputLayout.error = null
        val caseSensitive = caseSensitiveChip.isChecked
        listener?.activity?.findInEditor(target, true, caseSensitive)
    }
}
