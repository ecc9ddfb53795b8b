/*
 * Opens the raw YAML editor on a profile made by EditorProfiles. It checks that leaving with
 * changed text asks first instead of closing, and that blank text is refused with a toast. It also
 * checks that a saved edit finishes with RESULT_OK and reaches the profile with its trailing
 * newlines trimmed.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 21: the raw YAML editor shows the profile's text and saves the edit back. */
@RunWith(AppTestRunner::class)
class ConfigEditorActivityTest {
    @Test
    fun editedTextIsSavedTrimmedAndBlankOrUnsavedTextHoldsTheScreen() {
        val yaml = "proxies: []\nrules:\n  - MATCH,DIRECT\n"
        val uuid = profileWith(yaml)
        val editor = open(ConfigEditorActivity::class.java, uuid)
        // The text loads asynchronously, so the test waits until it matches the stored YAML
        // exactly.
        until { editor.editor.text.toString() == yaml }

        // Leaving with unsaved text asks first instead of closing; blank text is not saved.
        editor.editor.setText("  \n")
        editor.onBackPressedDispatcher.onBackPressed()
        assertFalse(editor.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Whitespace-only text counts as empty, so saving shows the empty-content warning and
        // writes nothing.
        editor.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(editor.getString(R.string.config_editor_empty_content_warning), ShadowToast.getTextOfLatestToast())

        val edited = "mode: global\nproxies: []\nrules:\n  - MATCH,REJECT"
        // Two trailing newlines are added. The stored content must equal edited with all of them
        // gone.
        editor.editor.setText("$edited\n\n")
        editor.findViewById<View>(R.id.btn_save).performClick()
        until { editor.isFinishing }
        assertEquals(editor.getString(R.string.config_editor_save_success), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(edited, content(uuid))
    }
}
