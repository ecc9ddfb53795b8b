package com.belnovo.diodos.activity

import android.view.View
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.saveForm
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 22: a general setting changed in the form is written back as a line edit, the rest kept, and
 * the raw editor the form was opened from reloads the saved text.
 */
@RunWith(AppTestRunner::class)
class ConfigVisualEditorActivityTest {
    @Test
    fun changedPortIsWrittenInPlaceAndReachesTheRawEditor() {
        val yaml = "# my profile\nmixed-port: 7890\nmode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT # last\n"
        val uuid = profileWith(yaml)
        val raw = open(ConfigEditorActivity::class.java, uuid)
        until { raw.editor.text.toString() == yaml }
        raw.findViewById<View>(R.id.btn_visual_edit).performClick()

        saveForm(raw, ConfigVisualEditorActivity::class.java) {
            val port = findViewById<EditText>(R.id.input_mixed_port)
            until { originalContent.isNotEmpty() && port.text.toString() == "7890" }
            port.setText("7999")
            findViewById<View>(R.id.btn_save).performClick()
            until { isFinishing }
        }
        val saved = yaml.replace("7890", "7999")
        assertEquals(saved, content(uuid))
        until { raw.editor.text.toString() == saved }
    }
}
