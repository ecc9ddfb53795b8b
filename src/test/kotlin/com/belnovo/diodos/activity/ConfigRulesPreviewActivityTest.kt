/*
 * Opens the rules preview on a stored profile with one proxy and a group P, then adds a rule
 * through the add dialog twice. The first attempt uses a target that names neither DIRECT nor any
 * group; the second uses P. The refused target must leave the dialog open. The accepted rule must
 * end up in the saved file, checked by parsing the file back with ConfigAst.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

/** Job 27: a rule added in the rule dialog is written into the rules; an unknown target is refused. */
@RunWith(AppTestRunner::class)
class ConfigRulesPreviewActivityTest {
    @Test
    fun ruleAddedThroughTheDialogIsWrittenAndAnUnknownTargetIsRefused() {
        val uuid = profileWith(
            """
            proxies:
              - {name: a, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}
            proxy-groups:
              - {name: P, type: select, proxies: [a]}
            rules:
              - DOMAIN,b.com,DIRECT
              - MATCH,P
            """.trimIndent()
        )
        val preview = open(ConfigRulesPreviewActivity::class.java, uuid)
        // The initial load must end before the add button is used.
        until { preview.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        preview.findViewById<View>(R.id.btn_add_rule).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Writes text into a field of the latest dialog, found by id.
        fun set(id: Int, text: String) = dialog.findViewById<EditText>(id).setText(text)
        set(R.id.input_rule_type, "DOMAIN-SUFFIX")
        set(R.id.input_rule_value, "a.com")
        set(R.id.input_rule_target, "Nowhere")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        // A refused save leaves the dialog showing, so the same dialog can be corrected and saved
        // again.
        assertTrue(dialog.isShowing)
        set(R.id.input_rule_target, "P")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        until { content(uuid).contains("a.com") }
        // The new rule is joined as type,value,target and appended after MATCH,P. The two existing
        // rules stay exactly as written.
        assertEquals(listOf("DOMAIN,b.com,DIRECT", "MATCH,P", "DOMAIN-SUFFIX,a.com,P"), ConfigAst.parse(content(uuid))!!.root["rules"])
    }
}
