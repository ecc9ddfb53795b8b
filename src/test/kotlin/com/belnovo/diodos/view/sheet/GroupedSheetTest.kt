/*
 * A Robolectric test that builds one card of a grouped settings sheet with a password field. It
 * checks that the field keeps the password input type its caller asked for: masked text on a
 * single line.
 */
package com.belnovo.diodos.view.sheet

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.ContextThemeWrapper
import android.widget.EditText
import android.widget.LinearLayout
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The card builder of the grouped settings sheets: a field keeps the input type its caller asks for. */
@RunWith(AppTestRunner::class)
class GroupedSheetTest {
    @Test
    fun passwordFieldStaysMaskedOnOneLine() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        // lateinit because the field is only assigned inside the card builder lambda.
        lateinit var edit: EditText
        GroupedSheet(LinearLayout(context)).card {
            // The text class combined with the password variation is what should make the field
            // mask its text.
            edit = field("Password", "secret", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
        assertEquals(1, edit.maxLines)
    }
}
