/*
 * Drives the custom routing screen and reads back the routing spec it saves, through
 * PathMotionMerged.loadSpec. One test adds a domain rule: it taps the add row, types the domain,
 * then picks the direct exit in a second dialog. The other test switches on the first unchecked
 * service toggle. It then checks that a served subscription config resolved with the reloaded spec
 * has exactly one proxy group named after that service.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.SubscriptionConverter.ConversionOptions
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class CustomRoutingActivityTest {
    /**
     * Recursively collects, in tree order, the Switch views whose id is toggle. Other switches are
     * ignored.
     */
    private fun switches(v: View): List<Switch> =
        if (v is Switch && v.id == R.id.toggle) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { switches(v.getChildAt(it)) } else emptyList()

    /**
     * Climbs the parents of a toggle until one contains a title view, which gives the row whose
     * title names the service.
     */
    private fun rowOf(toggle: View): View {
        var row = toggle.parent as View
        while (row.findViewById<View>(R.id.title) == null) row = row.parent as View
        return row
    }

    @Test
    fun aRuleAddedThroughTheExitPickerKeepsTheChosenExit() {
        val activity = Robolectric.buildActivity(CustomRoutingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The label must match the add row's text exactly, including the full-width plus and two
        // spaces. Asserting tap's result makes a missing label fail here.
        assertTrue(tap(activity.window.decorView, "＋  " + activity.getString(R.string.custom_routing_rules_add_row)))
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.dialog_input).setText("example.com")
        input.findViewById<View>(R.id.dialog_positive_button).performClick()
        // The exit picker is a second dialog, so the latest dialog now refers to it rather than
        // the input dialog.
        assertTrue(tap(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.custom_routing_exit_direct)))
        shadowOf(Looper.getMainLooper()).idle()
        // The spec must hold exactly one rule, storing the typed domain with the exit "direct".
        assertEquals(listOf("example.com" to "direct"), PathMotionMerged.loadSpec(activity).customRules.map { it.value to it.exit })
    }

    @Test
    fun aServiceSwitchedOnInTheBuilderGetsItsGroupInTheServedConfig() {
        val activity = Robolectric.buildActivity(CustomRoutingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The first unchecked toggle is chosen so switching it on is a real change. Its service
        // must not be enabled beforehand.
        val toggle = switches(activity.findViewById(R.id.sections)).first { !it.isChecked }
        val name = rowOf(toggle).findViewById<TextView>(R.id.title).text.toString()
        assertFalse(PathMotionMerged.loadSpec(activity).enabledServices().any { it.name == name })

        // Setting isChecked fires the row's listener. Idling the looper lets the spec be saved
        // before it is loaded again.
        toggle.isChecked = true
        shadowOf(Looper.getMainLooper()).idle()
        val spec = PathMotionMerged.loadSpec(activity)
        assertTrue(spec.enabledServices().any { it.name == name })
        // The config is given the custom routing template name and, through customRouting, the
        // spec just loaded.
        val config = SubscriptionServer.SubscriptionConfig("x", "x", null, null, OutputFormat.CLASH_META, null,
            "clash_meta_custom_routing", ConversionOptions(false, false, false, false), 0, 0, customRouting = spec)
        // Exactly one group, so the service's group is present and not duplicated.
        assertEquals(1, config.resolveTemplate()!!.proxyGroups.count { it.name == name })
    }
}
