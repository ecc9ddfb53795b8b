/*
 * Shows a find bar in a bottom sheet and passes each search to a SearchSheetListener. The host
 * sets listener and initialQuery before the view is created: onViewCreated copies
 * initialQuery into the field once, and the buttons read listener only when clicked. Both
 * direction buttons and the keyboard's search or done action go through performFind. performFind
 * trims the query, shows an inline error when it is empty, and otherwise passes the query and the
 * case-sensitive chip state to the listener. onViewCreated also makes the navigation bar
 * transparent and attaches a keyboard insets applier once the sheet is shown.
 */
package com.belnovo.diodos.dialog

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import com.belnovo.diodos.activity.ConfigEditorActivity.SearchSheetListener
import com.belnovo.diodos.design.util.KeyboardAnimationInsetsApplier
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Bottom-sheet find bar for the config editor:
 *
 *  - Tap a direction → hands the query to the [SearchSheetListener] as find next / find previous.
 *  - Close (X) → just dismiss.
 */
class SearchBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null until the host sets it; until then finds do nothing, because performFind only
     * calls it through safe calls.
     */
    var listener: SearchSheetListener? = null
    /**
     * Read only in onViewCreated, so setting it after the view exists does not change the field.
     */
    var initialQuery: String = ""

    private lateinit var searchInput: TextInputEditText
    lateinit var searchInputLayout: TextInputLayout
    private lateinit var caseSensitiveChip: Chip
    private lateinit var findNextButton: MaterialButton
    private lateinit var findPreviousButton: MaterialButton
    private lateinit var closeButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called here and not
        // in onViewCreated.
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_Diodos_BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        searchInput = view.findViewById(R.id.input_search)
        searchInputLayout = view.findViewById(R.id.input_search_layout)
        caseSensitiveChip = view.findViewById(R.id.chip_case_sensitive)
        findNextButton = view.findViewById(R.id.btn_find_next)
        findPreviousButton = view.findViewById(R.id.btn_find_previous)
        closeButton = view.findViewById(R.id.btn_close)
        searchInput.setText(initialQuery)
        // Starts with no error even when initialQuery is empty; the empty-query message appears
        // only after a find attempt.
        searchInputLayout.error = null

        closeButton.setOnClickListener { dismiss() }

        findNextButton.setOnClickListener { performFind(forward = true) }
        findPreviousButton.setOnClickListener { performFind(forward = false) }

        // Clear inline error on focus gain.
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) searchInputLayout.error = null
        }
        // IME Find action runs Find Next.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true marks the action as handled, so the editor skips its default
                // handling for search and done; any other action returns false and keeps that
                // default.
                performFind(forward = true); true
            } else false
        }

        // Transparent navigation bar; light navigation-bar icons outside night mode.
        dialog?.window?.let { window ->
            val isNight = (window.context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // Night mode leaves out LIGHT_NAVIGATION_BAR; otherwise the flag asks for dark
            // navigation icons. LAYOUT_HIDE_NAVIGATION lets content lay out under the navigation
            // bar.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (isNight) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.navigationBarColor = Color.TRANSPARENT
                // On API 30 and later, fitInsetsTypes = 0 stops the window from insetting itself
                // for any system bar type, so the sheet draws edge to edge.
                window.attributes.fitInsetsTypes = 0
            } else {
                window.navigationBarColor = Color.TRANSPARENT
            }
            ThemeManager.applyToWindow(window, window.context)
        }
        dialog?.setOnShowListener {
            // The design_bottom_sheet container is looked up only once the dialog is shown, and
            // the insets applier is built from this fragment; a missing view is skipped by the
            // safe call.
            val sheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.setOnApplyWindowInsetsListener(KeyboardAnimationInsetsApplier(this))
        }
        // SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the sheet opens.
        dialog?.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN,
        )
        // No auto-focus on open — the IME stays closed until the user taps into the field.
    }

    fun performFind(forward: Boolean) {
        // Null text and whitespace-only text both end up empty, e.g. "   " becomes "".
        val query = searchInput.text?.toString()?.trim().orEmpty()
        if (query.isEmpty()) {
            searchInputLayout.error = getString(R.string.config_editor_search_empty)
            searchInput.requestFocus()
            return
        }
        // Clears any earlier empty-query error once a non-empty query is searched.
        searchInputLayout.error = null
        val caseSensitive = caseSensitiveChip.isChecked
        // The trimmed query is what reaches the listener, so "  foo " is searched as "foo".
        if (forward) listener?.onFindNext(query, caseSensitive)
        else listener?.onFindPrevious(query, caseSensitive)
    }
}
