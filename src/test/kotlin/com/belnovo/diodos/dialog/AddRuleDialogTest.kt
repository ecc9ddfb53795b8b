/*
 * Exercises AddRuleDialog against a themed context and collects each confirmed Rule in rules
 * through the dialog's callback. open shows a new dialog for each case, with a random profile id
 * and an optional existing rule. confirm presses the positive button and drains the main looper,
 * so the dialog's reaction has run before the test asserts. The cases cover the empty-content
 * error, the defaults for a new rule, a rule kind without a content field, target checking,
 * keeping the id on edit, and keeping a trailing option.
 */
package com.belnovo.diodos.dialog

import android.content.DialogInterface
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Rule
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The add/edit dialog of the per-profile rule override (job 28): the rule line is built from its fields. */
@RunWith(AppTestRunner::class)
class AddRuleDialogTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
    private val rules = mutableListOf<Rule>()

    /**
     * Robolectric records the dialog shown most recently, which is the one this call just built.
     */
    private fun open(existing: Rule?): AlertDialog {
        AddRuleDialog(context, UUID.randomUUID(), existing) { rules.add(it) }.show()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.confirm() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click left queued on the main looper; without this, the error, the
        // callback or the dismissal might not be visible yet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ruleLineIsBuiltFromActionContentAndTarget() {
        val empty = open(null)
        empty.confirm()
        // Empty content puts an error on its layout and adds no rule.
        assertNotNull(empty.findViewById<TextInputLayout>(R.id.layout_content)!!.error)
        assertTrue(rules.isEmpty())
        val dialog = open(null)
        // The surrounding spaces are trimmed, and a new rule defaults to action DOMAIN-SUFFIX and
        // target DIRECT.
        dialog.findViewById<EditText>(R.id.edit_content)!!.setText(" example.com ")
        dialog.confirm()
        assertEquals("DOMAIN-SUFFIX,example.com,DIRECT", rules.single().value)

        // MATCH takes no content, so its field is hidden, and an empty target has to be refused on
        // its own.
        val noTarget = open(Rule("r1", "MATCH,Proxy"))
        assertEquals(View.GONE, noTarget.findViewById<View>(R.id.layout_content)!!.visibility)
        noTarget.findViewById<AutoCompleteTextView>(R.id.spinner_target)!!.setText("")
        noTarget.confirm()
        assertNotNull(noTarget.findViewById<TextInputLayout>(R.id.layout_target)!!.error)
        val edit = open(Rule("r1", "MATCH,Proxy"))
        edit.findViewById<AutoCompleteTextView>(R.id.spinner_target)!!.setText("REJECT")
        edit.confirm()
        // The edited MATCH rule arrives with target REJECT, appended after the first rule.
        assertEquals(listOf("DOMAIN-SUFFIX,example.com,DIRECT", "MATCH,REJECT"), rules.map { it.value })
        assertEquals("r1", rules.last().id)
    }

    @Test
    fun emptyFieldKeepsTheDialogOpenWithItsError() {
        val dialog = open(null)
        dialog.confirm()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edit_content)!!.setText("example.com")
        dialog.confirm()
        assertFalse(dialog.isShowing)
        assertEquals("DOMAIN-SUFFIX,example.com,DIRECT", rules.single().value)
    }

    @Test
    fun editedRuleKeepsNoResolve() {
        val dialog = open(Rule("r1", "IP-CIDR,10.0.0.0/8,DIRECT,no-resolve"))
        dialog.findViewById<AutoCompleteTextView>(R.id.spinner_target)!!.setText("REJECT")
        dialog.confirm()
        assertEquals("IP-CIDR,10.0.0.0/8,REJECT,no-resolve", rules.single().value)
    }
}
