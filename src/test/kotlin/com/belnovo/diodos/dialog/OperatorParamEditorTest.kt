/*
 * Checks the node operator forms in two ways. OperatorEditDialog builds a form in form_container
 * and hands the rebuilt ProxyOperator to its callback when the positive button is pressed.
 * OperatorParamEditor.buildForm fills a given layout and returns a function that reads the fields
 * back into an operator. The helpers flatten the view tree so that fields are found by type rather
 * than by id.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The operator parameter forms of the node operator chain (job 53). */
@RunWith(AppTestRunner::class)
class OperatorParamEditorTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)

    /**
     * Each ViewGroup comes before its descendants, so a RadioGroup and its buttons both appear in
     * the list.
     */
    private fun ViewGroup.views(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { if (it is ViewGroup) listOf(it) + it.views() else listOf(it) }

    /**
     * The result keeps the depth-first order of views, so index 0 is the first field of that type
     * in the form.
     */
    private inline fun <reified T : View> ViewGroup.all(): List<T> = views().filterIsInstance<T>()

    @Test
    fun editedFormIsSavedAsTheOperator() {
        val saved = mutableListOf<ProxyOperator>()
        OperatorEditDialog(context, ProxyOperator.RegexFilterOp("HK", ProxyOperator.TargetField.NAME, false)) { saved.add(it) }.show()
        val dialog = ShadowDialog.getLatestDialog()
        val form = dialog.findViewById<LinearLayout>(R.id.form_container)
        // The pattern is trimmed, so "  ^JP  " is saved as ^JP.
        form.all<EditText>().single().setText("  ^JP  ")
        // Checking the second radio switches the target field from NAME to SERVER, as the expected
        // operator shows.
        form.all<RadioButton>()[1].isChecked = true
        // The one remaining checkbox is the boolean flag, switched from false to true.
        form.all<CheckBox>().filter { it !is RadioButton }.single().isChecked = true
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        assertEquals(listOf(ProxyOperator.RegexFilterOp("^JP", ProxyOperator.TargetField.SERVER, true)), saved)
    }

    @Test
    fun listsAndPropertyLinesAreParsedAndBadLinesSkipped() {
        val editor = OperatorParamEditor(context)
        val props = LinearLayout(context)
        // The property map is shown as one key=value line per entry.
        val buildProps = editor.buildForm(props, ProxyOperator.SetPropertyOp(mapOf("udp" to true)))
        assertEquals("udp=true", props.all<EditText>().single().text.toString())
        // udp=FALSE gives false regardless of case, and lines with no = or a blank key are
        // skipped. 443 becomes an Int, and only the first = splits, so plugin gets a=b. null gives
        // a null value, and 1.5 stays the String "1.5".
        props.all<EditText>().single().setText("udp=FALSE\nno equals\n =x\nport=443\nplugin=a=b\ndns=null\nratio=1.5")
        assertEquals(
            ProxyOperator.SetPropertyOp(mapOf("udp" to false, "port" to 443, "plugin" to "a=b", "dns" to null, "ratio" to "1.5")),
            buildProps(),
        )

        val types = LinearLayout(context)
        // EXCLUDE leaves the first radio, the INCLUDE one, unchecked.
        val buildTypes = editor.buildForm(types, ProxyOperator.TypeFilterOp(listOf("ss"), FilterMode.EXCLUDE))
        assertEquals(false, types.all<RadioButton>()[0].isChecked)
        // The list is split on commas, each entry is trimmed and empty entries are dropped, so "
        // vmess, ,trojan," gives vmess and trojan.
        types.all<EditText>().single().setText(" vmess, ,trojan,")
        types.all<RadioGroup>().single().check(types.all<RadioButton>()[0].id)
        assertEquals(ProxyOperator.TypeFilterOp(listOf("vmess", "trojan"), FilterMode.INCLUDE), buildTypes())
    }
}
