/*
 * Loads a two-rule config into the native core through Bridge, opens RulesActivity, and checks
 * that both rules are listed. It then unchecks the first rule's switch and queries the core
 * directly to confirm that only that rule is now disabled. Bridge state is process-wide, so the
 * test resets it before loading its own config.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.RulesResponse
import com.belnovo.diodos.meta.R
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class RulesActivityTest {
    /**
     * Runs up to 200 rounds, each idling the main looper and sleeping 25 ms while done is false,
     * which gives about 5 s. It never fails by itself, so an assertion follows each call.
     */
    private fun settle(done: () -> Boolean) = repeat(200) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }

    @Test
    fun coreRulesAreListedAndASwitchDisablesTheRuleInTheCore() {
        Bridge.nativeReset()
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "rules").apply { mkdirs() }
        File(dir, "config.yaml").writeText("proxies: []\nrules:\n  - DOMAIN-SUFFIX,example.org,REJECT\n  - MATCH,DIRECT\n")
        // nativeLoad completes the deferred, and runBlocking waits for it, so the activity starts
        // with the rules already loaded.
        runBlocking { CompletableDeferred<Unit>().also { Bridge.nativeLoad(it, dir.absolutePath) }.await() }

        val activity = Robolectric.buildActivity(RulesActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.rules_count)
        settle { count.text.toString() == activity.getString(R.string.rules_count, 2) }
        assertEquals(activity.getString(R.string.rules_count, 2), count.text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A manual layout pass creates the row views that getChildAt reads.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.getChildAt(0)
        assertEquals("example.org", first.findViewById<TextView>(R.id.rule_payload).text.toString())

        // Setting isChecked fires the switch's change listener, not a click.
        first.findViewById<Switch>(R.id.rule_switch).isChecked = false
        // Decodes the core's JSON rule list and keeps each rule's disabled flag in core order.
        fun disabled() = Json.decodeFromString<RulesResponse>(Bridge.nativeQueryRules(0, 10)).rules.map { it.disabled }
        // The expected [true, false] means the DOMAIN-SUFFIX rule is off and MATCH is untouched.
        settle { disabled() == listOf(true, false) }
        assertEquals(listOf(true, false), disabled())
    }
}
