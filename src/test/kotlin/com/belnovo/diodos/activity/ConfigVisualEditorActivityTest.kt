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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 22: a general setting changed in the form is written back as a line edit, the rest kept, and
 * the raw editor the form was opened from reloads the saved text. A section's eye toggle stays
 * reachable while the section's card is hidden (a profile without that section).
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

    @Test
    fun dnsSectionOpensOnAProfileWithoutOneAndItsNameserverIsSaved() {
        val uuid = profileWith("proxies: []\nrules:\n  - MATCH,DIRECT\n")
        val form = open(ConfigVisualEditorActivity::class.java, uuid)
        until { form.originalContent.isNotEmpty() }
        val toggle = form.findViewById<View>(R.id.btn_toggle_dns_fields)
        assertTrue("the DNS eye toggle is reachable", toggle.isShown)
        toggle.performClick()
        form.findViewById<EditText>(R.id.input_dns_nameserver).setText("223.5.5.5")
        form.findViewById<View>(R.id.btn_save).performClick()
        until { form.isFinishing }
        assertTrue(content(uuid), content(uuid).contains("- 223.5.5.5"))
    }
}
