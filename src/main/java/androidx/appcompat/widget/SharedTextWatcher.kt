/*
 * Dispatches the three TextWatcher callbacks to one of several private handlers, picking the
 * handler by the classId given at construction. Each public callback is a when over classId. Ids 0
 * to 11 each map to one owner type, and any other id, including negative ones, falls to the
 * TextInputLayout handlers. Every handler casts owner to the type it expects, so the caller must
 * pair classId and owner correctly, or the first edit throws ClassCastException. Most owners act
 * in only one of the three phases, and their other handlers are empty. All state lives in the
 * owner objects; the watcher holds only the id and the owner reference.
 */
package androidx.appcompat.widget

import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import androidx.core.app.LibraryInternals
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.activity.ConfigGroupEditActivity.FieldState
import com.belnovo.diodos.activity.PosterThemeSettingsActivity
import com.belnovo.diodos.activity.ProxyIconRuleEditActivity
import com.belnovo.diodos.activity.RulesActivity
import com.belnovo.diodos.agent.AiAgentFragment
import com.belnovo.diodos.dialog.DiodosMultiPickerDialog
import com.belnovo.diodos.dialog.GotoLineDialog
import com.belnovo.diodos.dialog.PortSettingDialog
import com.belnovo.diodos.view.EditTextCodeHighlighter
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

/** One text watcher shared by several screens; [classId] selects which owner it serves. */
class SharedTextWatcher(val classId: Int, val owner: Any) : TextWatcher {
    private fun beforeTextChanged_androidx_appcompat_widget_SearchView10(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * Rebuilds the search view's button state from the query. sequence and the offsets are
     * ignored, because the text is read back from the view itself.
     */
    private fun onTextChanged_androidx_appcompat_widget_SearchView10(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
        val view = owner as SearchView
        // SearchView.onTextChanged reads the whole field back rather than the changed span, so
        // the query always holds the full current text. It refreshes the submit, voice and close
        // buttons and the submit area, and reports a changed query to the query listener.
        view.onTextChanged(sequence ?: "")
    }

    private fun afterTextChanged_androidx_appcompat_widget_SearchView10(editable: Editable?) {
    }

    /**
     * Every branch here reaches an empty handler, so this phase does nothing for any classId. The
     * when keeps the same id mapping as the other two callbacks. Handlers take the text last,
     * after the three offsets.
     */
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        when (classId) {
            0 -> beforeTextChanged_androidx_appcompat_widget_SearchView10(start, count, after, sequence)
            1 -> beforeTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(
                start,
                count,
                after,
                sequence
            )

            2 -> beforeTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(
                start,
                count,
                after,
                sequence
            )

            3 -> beforeTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(
                start,
                count,
                after,
                sequence
            )

            4 -> beforeTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(
                start,
                count,
                after,
                sequence
            )

            5 -> beforeTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(
                start,
                count,
                after,
                sequence
            )

            6 -> beforeTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(
                start,
                count,
                after,
                sequence
            )

            7 -> beforeTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(
                start,
                count,
                after,
                sequence
            )

            8 -> beforeTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(
                start,
                count,
                after,
                sequence
            )

            9 -> beforeTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(
                start,
                count,
                after,
                sequence
            )

            10 -> beforeTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(
                start,
                count,
                after,
                sequence
            )

            11 -> beforeTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(
                start,
                count,
                after,
                sequence
            )

            else -> beforeTextChanged_com_google_android_material_textfield_TextInputLayout_1(
                start,
                count,
                after,
                sequence
            )
        }
    }

    /**
     * Only ids 0 (SearchView), 6 (string callback), 8 (GotoLineDialog) and 9 (PortSettingDialog)
     * do work in this phase. Every other branch reaches an empty handler.
     */
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (classId) {
            0 -> onTextChanged_androidx_appcompat_widget_SearchView10(start, before, count, sequence)
            1 -> onTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(
                start,
                before,
                count,
                sequence
            )

            2 -> onTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(
                start,
                before,
                count,
                sequence
            )

            3 -> onTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(
                start,
                before,
                count,
                sequence
            )

            4 -> onTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(
                start,
                before,
                count,
                sequence
            )

            5 -> onTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(
                start,
                before,
                count,
                sequence
            )

            6 -> onTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(
                start,
                before,
                count,
                sequence
            )

            7 -> onTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(
                start,
                before,
                count,
                sequence
            )

            8 -> onTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(
                start,
                before,
                count,
                sequence
            )

            9 -> onTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(
                start,
                before,
                count,
                sequence
            )

            10 -> onTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(
                start,
                before,
                count,
                sequence
            )

            11 -> onTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(
                start,
                before,
                count,
                sequence
            )

            else -> onTextChanged_com_google_android_material_textfield_TextInputLayout_1(
                start,
                before,
                count,
                sequence
            )
        }
    }

    /**
     * Ids 1 to 5, 7, 10, 11 and the default branch do work here. Ids 0, 6, 8 and 9 reach empty
     * handlers because they act in onTextChanged instead.
     */
    override fun afterTextChanged(editable: Editable?) {
        when (classId) {
            0 -> afterTextChanged_androidx_appcompat_widget_SearchView10(editable)
            1 -> afterTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(
                editable
            )

            2 -> afterTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(
                editable
            )

            3 -> afterTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(
                editable
            )

            4 -> afterTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(editable)
            5 -> afterTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(editable)
            6 -> afterTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(
                editable
            )

            7 -> afterTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(
                editable
            )

            8 -> afterTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(
                editable
            )

            9 -> afterTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(
                editable
            )

            10 -> afterTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(editable)
            11 -> afterTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(
                editable
            )

            else -> afterTextChanged_com_google_android_material_textfield_TextInputLayout_1(editable)
        }
    }

    private fun beforeTextChanged_com_google_android_material_textfield_TextInputLayout_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_google_android_material_textfield_TextInputLayout_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * Refreshes the layout's label on every edit. The counter and placeholder are updated only
     * when enabled, and each gets the text length. Example: "hello" with the counter on passes 5
     * to updateCounter.
     */
    private fun afterTextChanged_com_google_android_material_textfield_TextInputLayout_1(editable: Editable?) {
        val container = owner as TextInputLayout
        val layout = TextInputLayout::class.java
        val restoring = LibraryInternals.get(container, layout, "restoringSavedState") as Boolean
        LibraryInternals.call(container, layout, "updateLabelState", arrayOf(Boolean::class.javaPrimitiveType!!), !restoring)
        if (LibraryInternals.get(container, layout, "counterEnabled") as Boolean) {
            // Both branches require a non-null editable, so a null one throws
            // NullPointerException when either feature is enabled.
            LibraryInternals.call(container, layout, "updateCounter", arrayOf(Editable::class.java), editable!!)
        }
        if (LibraryInternals.get(container, layout, "placeholderEnabled") as Boolean) {
            LibraryInternals.call(container, layout, "updatePlaceholderText", arrayOf(Editable::class.java), editable!!)
        }
    }

    private fun beforeTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * Acts only when the layout has no suffix text; with a suffix set, the end icon is left as it
     * is.
     */
    private fun afterTextChanged_com_google_android_material_textfield_ClearTextEndIconDelegate_1(editable: Editable?) {
        val clearIcon = owner
        val delegate = Class.forName("com.google.android.material.textfield.ClearTextEndIconDelegate")
        val layout = LibraryInternals.get(clearIcon, delegate.superclass, "textInputLayout") as TextInputLayout
        if (layout.suffixText == null) {
            // The flag passed to animateIcon comes from the delegate's shouldBeVisible and is
            // computed fresh on each edit.
            val visible = LibraryInternals.call(clearIcon, delegate, "shouldBeVisible", arrayOf()) as Boolean
            LibraryInternals.call(clearIcon, delegate, "animateIcon", arrayOf(Boolean::class.javaPrimitiveType!!), visible)
        }
    }

    private fun beforeTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * The Handler and Runnable are the highlighter's own handler and highlightRunnable.
     */
    private fun afterTextChanged_com_belnovo_diodos_view_EditTextCodeHighlighter_watcher_1(editable: Editable?) {
        val highlighter = owner as EditTextCodeHighlighter
        val handler = highlighter.handler
        val highlightTask = highlighter.highlightRunnable
        // Reschedule the pending task so it runs once edits pause
        handler.removeCallbacks(highlightTask)
        // Because any pending run is removed first, the task fires once, 150 ms after the last
        // edit. Example: edits at 0, 100 and 200 ms produce a single run near 350 ms.
        handler.postDelayed(highlightTask, 150L)
    }

    private fun beforeTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * Refreshes the icon preview after every edit, whatever the new text is.
     */
    private fun afterTextChanged_com_belnovo_diodos_activity_ProxyIconRuleEditActivity_initViews_4(editable: Editable?) {
        val owner = owner as ProxyIconRuleEditActivity
        owner.updateIconPreview()
    }

    private fun beforeTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    /**
     * touched is set only when the text differs from the stored value, and it is never cleared
     * here, so a field stays touched once changed. Example: with value "a", the edit "a" leaves
     * touched alone, while "ab" sets it.
     */
    private fun afterTextChanged_com_belnovo_diodos_activity_ConfigGroupEditActivity_inflateList_inlined_addTextChangedListener_default_1(editable: Editable?) {
        val st = owner as FieldState
        // A null editable is treated as "", so clearing a non-empty field counts as a change.
        val value = editable?.toString().orEmpty()
        if (value != st.value) st.touched = true
        st.value = value
    }

    private fun beforeTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
        // The port error is cleared on the first changed character, before the edit finishes, so a
        // stale message never stays next to new input.
        val dialog = owner as PortSettingDialog
        dialog.portInputLayout.error = null
    }

    private fun afterTextChanged_com_belnovo_diodos_dialog_PortSettingDialog_setupListeners_1(editable: Editable?) {
    }

    private fun beforeTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
        // lineInputLayout is cast to TextInputLayout, so its error can be cleared as soon as the
        // text changes.
        val dialog = owner as GotoLineDialog
        (dialog.lineInputLayout as TextInputLayout).error = null
    }

    private fun afterTextChanged_com_belnovo_diodos_dialog_GotoLineDialog_setupListeners_1(editable: Editable?) {
    }

    private fun beforeTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun afterTextChanged_com_belnovo_diodos_dialog_DiodosMultiPickerDialog_onCreate_inlined_addTextChangedListener_default_1(editable: Editable?) {
        // Shows only the rows whose value or tag contains the query
        val q = editable?.toString()?.trim().orEmpty()
        @Suppress("UNCHECKED_CAST")
        val items = owner as ArrayList<Pair<DiodosMultiPickerDialog.Item, CheckBox>>
        // The cast checks only for ArrayList. A wrongly typed element fails here, when the pair is
        // taken apart.
        for ((row, checkBox) in items) {
            // Matching ignores case, and a null tag never matches. Example: the query "Ab" shows a
            // row whose value is "xaBy". Rows that do not match are hidden through isVisible, not
            // removed, so clearing the query brings them all back.
            val match = q.isEmpty() ||
                row.value.contains(q, true) ||
                (row.tag?.contains(q, true) == true)
            checkBox.isVisible = match
        }
    }

    private fun beforeTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
        @Suppress("UNCHECKED_CAST")
        val inputReceiver = owner as (String) -> Unit
        // Forwards the whole current text, not just the changed span, on every change. A null
        // sequence is sent as "".
        inputReceiver.invoke(sequence?.toString().orEmpty())
    }

    private fun afterTextChanged_com_belnovo_diodos_design_dialog_InputKtRequestModelTextInput_lambda_4_inlined_doOnTextChanged_1(editable: Editable?) {
    }

    private fun beforeTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun afterTextChanged_com_belnovo_diodos_activity_RulesActivity_setupSearch_1(editable: Editable?) {
        val owner = owner as RulesActivity
        val q = editable?.toString().orEmpty()
        // The clear button is visible only while the query is non-empty.
        owner.clearSearch.isVisible = q.isNotEmpty()
        // A new query replaces any search still running
        owner.searchJob?.cancel()
        // The new job is stored so the next edit can cancel it, which leaves at most one search
        // running. Because it runs in lifecycleScope, it is also cancelled when the activity's
        // lifecycle is destroyed.
        owner.searchJob = owner.lifecycleScope.launch {
            owner.searchAfterTextChanged(q)
        }
    }

    private fun beforeTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun afterTextChanged_com_belnovo_diodos_agent_AiAgentFragment_initViews_7(editable: Editable?) {
        val fragment = owner as AiAgentFragment
        // Re-evaluates the send button after every edit, with the new text already in place.
        fragment.updateSendButtonState()
    }

    private fun beforeTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(
        start: Int,
        count: Int,
        after: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun onTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(
        start: Int,
        before: Int,
        count: Int,
        sequence: CharSequence?,
    ) {
    }

    private fun afterTextChanged_com_belnovo_diodos_activity_PosterThemeSettingsActivity_setupListeners_4(editable: Editable?) {
        val owner = owner as PosterThemeSettingsActivity
        val text = editable?.toString().orEmpty()
        // The slogan is saved to uiStore before the preview is redrawn, and a null editable saves
        // "".
        owner.uiStore.posterThemeSlogan = text
        owner.updateSloganPreview(text)
    }
}
