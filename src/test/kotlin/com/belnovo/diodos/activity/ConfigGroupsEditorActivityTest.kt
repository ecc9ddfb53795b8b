/*
 * Adds a proxy group through ConfigGroupEditActivity, opened from the groups editor, and checks
 * what the form accepts. The form is filled inside saveForm's block. A name already in use is
 * refused with a toast, a member naming nothing in the profile keeps the form open, and members
 * naming an existing proxy or group are saved. The profile is then parsed with ConfigAst to check
 * both groups and their member lists in order.
 */
package com.belnovo.diodos.activity

import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.field
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.saveForm
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Job 25: a group added through the group form lands in the profile; bad members are refused. */
@RunWith(AppTestRunner::class)
class ConfigGroupsEditorActivityTest {
    @Test
    fun groupAddedThroughTheFormIsWrittenAndBadMembersAreRefused() {
        val uuid = profileWith(
            """
            proxies:
              - {name: a, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}
            proxy-groups:
              - {name: G, type: select, proxies: [a]}
            rules:
              - MATCH,G
            """.trimIndent()
        )
        val editor = open(ConfigGroupsEditorActivity::class.java, uuid)
        // Clicks wait until loading is done, which shows as the overlay being gone.
        until { editor.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        editor.findViewById<View>(R.id.btn_add_group).performClick()
        saveForm(editor, ConfigGroupEditActivity::class.java) {
            val fields = findViewById<View>(R.id.group_fields_container)
            val name = field(fields, getString(R.string.config_group_edit_name))
            val members = field(fields, getString(R.string.config_group_edit_proxies))
            // G already exists in the profile, so saving is refused with the duplicate-name toast.
            name.setText("G")
            findViewById<View>(R.id.btn_save).performClick()
            assertEquals(getString(R.string.config_name_duplicate, "G"), ShadowToast.getTextOfLatestToast())
            name.setText("Auto")
            // Members go one per line. nowhere matches no proxy or group, so the form stays open.
            members.setText("a\nnowhere")
            findViewById<View>(R.id.btn_save).performClick()
            assertFalse(isFinishing)
            // A group may list another group, here G, as a member.
            members.setText("a\nG")
            findViewById<View>(R.id.btn_save).performClick()
        }
        until { content(uuid).contains("Auto") }
        // The new group is appended after G, and each member list keeps its order.
        val groups = ConfigAst.parse(content(uuid))!!.groupMaps().map { it["name"] to it["proxies"] }
        assertEquals(listOf("G" to listOf("a"), "Auto" to listOf("a", "G")), groups)
    }
}
