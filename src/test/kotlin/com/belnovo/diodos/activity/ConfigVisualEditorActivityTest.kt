/*
 * Tests the visual settings form on profiles stored through EditorProfiles. The form is either
 * opened directly or launched from the raw text editor's visual edit button. When launched from
 * the raw editor, the form is built from the recorded intent and its result is delivered back by
 * hand, and that result is what makes the raw editor reload. Every check waits with until, because
 * reading and writing the profile finish asynchronously.
 */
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * Job 22: a general setting changed in the form is written back as a line edit, the rest kept, and
 * the raw editor the form was opened from reloads the saved text. A section's eye toggle stays
 * reachable while the section's card is hidden (a profile without that section). A sub-editor's
 * write reaches the raw editor too, though the form itself saves nothing.
 */
@RunWith(AppTestRunner::class)
class ConfigVisualEditorActivityTest {
    @Test
    fun changedPortIsWrittenInPlaceAndReachesTheRawEditor() {
        // The leading comment, the mode key and the trailing comment on the rule line let the
        // final equality show that a line edit keeps everything except the changed number.
        val yaml = "# my profile\nmixed-port: 7890\nmode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT # last\n"
        val uuid = profileWith(yaml)
        val raw = open(ConfigEditorActivity::class.java, uuid)
        // The raw editor must show the whole stored text before the form is launched from it.
        until { raw.editor.text.toString() == yaml }
        raw.findViewById<View>(R.id.btn_visual_edit).performClick()

        // saveForm takes the form the raw editor started, runs this block inside it, and returns
        // the form's result to the raw editor once the form is finishing.
        saveForm(raw, ConfigVisualEditorActivity::class.java) {
            val port = findViewById<EditText>(R.id.input_mixed_port)
            // A filled originalContent shows the profile was read. The port check also makes sure
            // the field was populated from it before it is overwritten.
            until { originalContent.isNotEmpty() && port.text.toString() == "7890" }
            port.setText("7999")
            findViewById<View>(R.id.btn_save).performClick()
            until { isFinishing }
        }
        // The expected file is the original with only 7890 replaced by 7999.
        val saved = yaml.replace("7890", "7999")
        assertEquals(saved, content(uuid))
        // The raw editor reloads after receiving the form's result.
        until { raw.editor.text.toString() == saved }
    }

    @Test
    fun dnsSectionOpensOnAProfileWithoutOneAndItsNameserverAndFallbackAreSaved() {
        // This profile has no dns key at all, so the DNS section starts without data.
        val uuid = profileWith("proxies: []\nrules:\n  - MATCH,DIRECT\n")
        val form = open(ConfigVisualEditorActivity::class.java, uuid)
        until { form.originalContent.isNotEmpty() }
        val toggle = form.findViewById<View>(R.id.btn_toggle_dns_fields)
        // isShown is true only if the view and every ancestor are visible. It therefore fails if
        // the toggle sits inside the hidden card.
        assertTrue("the DNS eye toggle is reachable", toggle.isShown)
        toggle.performClick()
        form.findViewById<EditText>(R.id.input_dns_nameserver).setText("223.5.5.5")
        form.findViewById<EditText>(R.id.input_dns_fallback).setText("8.8.8.8")
        form.findViewById<View>(R.id.btn_save).performClick()
        until { form.isFinishing }
        // Each server is expected as a YAML list item. The file text is the failure message.
        assertTrue(content(uuid), content(uuid).contains("- 223.5.5.5"))
        assertTrue(content(uuid), content(uuid).contains("- 8.8.8.8"))
    }

    @Test
    fun ruleAddedInTheRulesEditorReachesTheRawEditorAndItsSave() {
        val uuid = profileWith("proxies: []\nrules:\n  - MATCH,DIRECT\n")
        val raw = open(ConfigEditorActivity::class.java, uuid)
        until { raw.editor.text.isNotEmpty() }
        raw.findViewById<View>(R.id.btn_visual_edit).performClick()
        val started = shadowOf(raw).nextStartedActivityForResult
        // The controller is kept so the form can later be driven through stop and restart.
        val form = Robolectric.buildActivity(ConfigVisualEditorActivity::class.java, started.intent).setup()
        until { form.get().originalContent.isNotEmpty() }
        form.get().findViewById<View>(R.id.btn_open_rules_preview).performClick()
        // The click starts the rules preview asynchronously, so the test waits until a started
        // activity is recorded.
        until { shadowOf(form.get()).peekNextStartedActivity() != null }
        val rules = Robolectric.buildActivity(ConfigRulesPreviewActivity::class.java, shadowOf(form.get()).nextStartedActivity).setup().get()
        until { rules.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        rules.findViewById<View>(R.id.btn_add_rule).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_rule_type).setText("DOMAIN")
        dialog.findViewById<EditText>(R.id.input_rule_value).setText("a.com")
        dialog.findViewById<EditText>(R.id.input_rule_target).setText("DIRECT")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        // The rules editor writes the profile itself, before the form does anything.
        until { content(uuid).contains("a.com") }

        // Back from the rules editor and out of the form, which has nothing of its own to save.
        form.pause().stop().restart().start().resume()
        until { form.get().originalContent.contains("a.com") }
        // Going back without changes must still finish the form, with a result that makes the raw
        // editor reload.
        form.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(form.get().isFinishing)
        shadowOf(raw).receiveResult(started.intent, shadowOf(form.get()).resultCode, shadowOf(form.get()).resultIntent)
        until { raw.editor.text.contains("a.com") }
        // Saving the raw editor afterwards must leave the rule in the file, so it must save the
        // reloaded text.
        raw.findViewById<View>(R.id.btn_save).performClick()
        until { raw.isFinishing }
        assertTrue(content(uuid).contains("a.com"))
    }

    @Test
    fun editsAreWrittenBySaveAfterAFailedWrite() {
        val yaml = "mixed-port: 7890\nproxies: []\nrules:\n  - MATCH,DIRECT\n"
        val uuid = profileWith(yaml)
        val form = open(ConfigVisualEditorActivity::class.java, uuid)
        val port = form.findViewById<EditText>(R.id.input_mixed_port)
        until { form.originalContent.isNotEmpty() && port.text.toString() == "7890" }
        port.setText("7999")
        // No profile has this id, so the first write fails.
        form.profileUuid = UUID.randomUUID()
        form.findViewById<View>(R.id.btn_save).performClick()
        // The wait is on the failure toast rather than on a fixed delay.
        until { ShadowToast.getTextOfLatestToast() == form.getString(R.string.config_editor_save_failed) }
        form.profileUuid = uuid
        // The second save uses the real id and the same, unchanged field value, so the edit must
        // not have been lost by the failed write.
        form.findViewById<View>(R.id.btn_save).performClick()
        until { form.isFinishing }
        // Only the port line differs from the original file.
        assertEquals(yaml.replace("7890", "7999"), content(uuid))
    }
}
