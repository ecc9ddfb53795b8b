/*
 * Checks RulesAdapter's RuleInfo rows and its switch callback. Rows arrive through submitList, so
 * the local layout() pumps the main looper before it measures. The switch reports a rule's index
 * and its new disabled state. The dimmed look is checked again after updateRuleDisabled applies
 * the same pair.
 */
package com.belnovo.diodos.adapter

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.model.RuleInfo
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rows of the core rules list (job 37): hit counts, the on/off switch and its report. */
@RunWith(AppTestRunner::class)
class RulesAdapterTest {
    @Test
    fun switchReportsTheRulesIndexAndDisabledRulesAreDimmed() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val toggles = mutableListOf<Pair<Int, Boolean>>()
        // The callback records each index and disabled pair that a switch reports.
        val adapter = RulesAdapter { index, disabled -> toggles.add(index to disabled) }
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        fun layout() {
            // submitList may finish on another thread, so the looper is idled up to 20 times with
            // short sleeps to let the result post back before layout.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 3000)
        }
        // Rule 4 has a proxy chain and 3 hits. Rule 7 is disabled and has no hit count.
        adapter.submitList(listOf(
            RuleInfo(4, "DOMAIN-SUFFIX", "example.com", "Proxy", proxyChain = "Proxy[hk]", hitCount = 3),
            RuleInfo(7, "MATCH", "", "DIRECT", disabled = true),
        ))
        layout()
        val first = list.getChildAt(0)
        val second = list.getChildAt(1)
        // The label is the rule's index plus one, followed by a dot, so index 4 reads 5.
        assertEquals("5.", first.findViewById<TextView>(R.id.rule_index).text.toString())
        // The proxy column shows proxyChain rather than the plain proxy name Proxy.
        assertEquals("Proxy[hk]", first.findViewById<TextView>(R.id.rule_proxy).text.toString())
        // The hit count shows for 3 hits and is hidden for the second rule, which has no count
        // set.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.rule_hit_count).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.rule_hit_count).visibility)
        assertFalse(second.findViewById<Switch>(R.id.rule_switch).isChecked)
        // A disabled rule has its switch off and its payload drawn at half alpha.
        assertEquals(0.5f, second.findViewById<View>(R.id.rule_payload).alpha)

        // Unchecking reports the pair (4, true): the rule's own index rather than its row
        // position, and true for disabled.
        first.findViewById<Switch>(R.id.rule_switch).isChecked = false
        assertEquals(listOf(4 to true), toggles)
        // updateRuleDisabled applies the change, and after the next layout the first row's payload
        // is dimmed to 0.5 too.
        adapter.updateRuleDisabled(4, true)
        layout()
        assertEquals(0.5f, list.getChildAt(0).findViewById<View>(R.id.rule_payload).alpha)
    }
}
