/*
 * Creates a URL profile from a local HttpServer and opens RuleOverrideActivity for it. The test
 * adds one rule through the add dialog and turns on the override switch. It then reads the
 * override data back from ProfileManager. ProfileManager calls go through callOffMain with a bound
 * of 400. The server is needed only while the profile is created, so it is stopped in finally
 * right after that.
 */
package com.belnovo.diodos.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class RuleOverrideActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun until(done: () -> Boolean) {
        // The failure message carries the latest toast, so an error the screen showed appears in
        // the test output.
        if (settle(400, done)) return
        throw AssertionError("condition not reached: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addedRuleAndSwitchAreSavedWithTheProfile() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { ex ->
                val body = "proxies: []\nrules:\n  - MATCH,DIRECT\n".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val profiles = ProfileManager.getInstance(app)
        val uuid = try {
            // also keeps the value createProfile returned while the profile is committed, so it
            // can be passed to the screen and to later lookups.
            callOffMain(400) { profiles.createProfile(Profile.Type.URL, "Sub", "http://127.0.0.1:${server.address.port}/sub").also { profiles.commitProfile(it) } }
        } finally {
            server.stop(0)
        }

        val intent = Intent(app, RuleOverrideActivity::class.java).putExtra(RuleOverrideActivity.EXTRA_PROFILE_UUID, uuid.toString())
        val activity = Robolectric.buildActivity(RuleOverrideActivity::class.java, intent).setup().get()
        // The empty view shows once the screen has loaded a profile with no override rules yet.
        until { activity.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.btn_add_rule).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.edit_content)!!.text = "example.com"
        // No rule type is set in the dialog, only content and target.
        dialog.findViewById<TextView>(R.id.spinner_target)!!.text = "DIRECT"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.findViewById<View>(R.id.switch_enable_override).performClick()

        // Waits until the enable flag is stored, then reads the data again so the rule list is
        // checked from the same saved state.
        until { callOffMain(400) { profiles.getProfileOverrideData(uuid) }.enable }
        val saved = callOffMain(400) { profiles.getProfileOverrideData(uuid) }
        // Trace: content example.com and target DIRECT are saved as
        // DOMAIN-SUFFIX,example.com,DIRECT, so the DOMAIN-SUFFIX prefix comes from the dialog's
        // default type.
        assertEquals(listOf("DOMAIN-SUFFIX,example.com,DIRECT"), saved.rule.rules.map { it.value })
    }
}
