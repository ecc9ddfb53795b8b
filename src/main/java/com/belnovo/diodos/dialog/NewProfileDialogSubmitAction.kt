/*
 * Runs one of three confirm actions chosen by classId, casting four untyped slots to what each
 * branch needs. Branch 0 validates a name field and a URL field; it either reports the first
 * problem on its field, or passes a URL profile to the owner's callback and closes the sheet.
 * Branch 1 launches a main-thread coroutine. Other values close the sheet and report the picked
 * proxy sort only if it changed. The secondary constructor arranges its arguments into the slots
 * for the sort case.
 */
package com.belnovo.diodos.dialog

import android.widget.EditText
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.design.preference.editableTextSuspend
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Confirm actions: 0 validates the form and creates a URL profile, 1 launches the editable-text
 * preference coroutine on the main thread, 2 applies the chosen proxy sort.
 */
class NewProfileDialogSubmitAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        val owner = third
        val left = first
        val right = second
        val extra = fourth
        when (classId) {
            0 -> {
                val nameEdit = left as Ref.ObjectRef<EditText>
                val urlEdit = right as Ref.ObjectRef<EditText>
                // Both inputs are trimmed, so entries made only of whitespace count as empty.
                val name = nameEdit.element.text.toString().trim()
                val raw = urlEdit.element.text.toString().trim()
                // The name is checked before the URL, so only the first failing field is flagged.
                if (name.isEmpty()) {
                    NewProfileOptions.fail(nameEdit.element, R.string.profile_name_cannot_be_empty)
                } else if (raw.isEmpty()) {
                    NewProfileOptions.fail(urlEdit.element, R.string.subscription_url_cannot_be_empty)
                } else {
                    // Only URIs with an http or https scheme and a host pass; a value with no
                    // scheme, an ftp scheme or a parse error counts as invalid.
                    val ok = try {
                        val u = URI(raw)
                        // The scheme test is case-sensitive, so an upper-case scheme is rejected.
                        u.scheme in listOf("http", "https") && u.host != null
                    } catch (_: Exception) {
                        false
                    }
                    // The sheet is dismissed only on success, so an invalid form stays open.
                    if (ok) {
                        ((owner as NewProfileOptions).onCreate as (Profile.Type, String, String) -> Unit)
                            .invoke(Profile.Type.URL, name, raw)
                        (extra as GroupedSheetDialog).dismiss()
                    } else NewProfileOptions.fail(urlEdit.element, R.string.enter_valid_url_address)
                }
            }
            1 -> {
                val screen = left as CoroutineScope
                // The coroutine runs on the main dispatcher inside the passed scope.
                screen.launch(Dispatchers.Main) { extra.editableTextSuspend(right, screen, owner) }
            }
            else -> {
                (extra as GroupedSheetDialog).dismiss()
                val newSort = (right as Triple<ProxySort, *, *>).first
                // Equal sorts skip the callback, so picking the current sort only closes the
                // sheet.
                if ((left as ProxySort) != newSort) {
                    @Suppress("UNCHECKED_CAST")
                    ((owner as ProxySettingsSheet).onSort as (Any?) -> Any?).invoke(newSort)
                }
            }
        }
    }
    /**
     * Slots: first holds the current sort, second the chosen triple, third the sheet, fourth the
     * dialog, with classId 2.
     */
    constructor(dialog: GroupedSheetDialog, sort: ProxySort, triple: Triple<*, *, *>, sheet: ProxySettingsSheet) : this(sort, triple, sheet, dialog, 2)
}
