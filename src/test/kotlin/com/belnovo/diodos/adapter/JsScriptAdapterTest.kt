/*
 * Checks how JsScriptAdapter binds JsScript rows and which callbacks its taps reach. Scripts are
 * assigned through the scripts property before the list is attached and laid out. Every callback
 * writes a tagged string into one events list, so the final assertion also fixes the order in
 * which the four interactions fire.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Script rows of the override script manager (job 31): kind or linked profile, on/off, and what taps ask for. */
@RunWith(AppTestRunner::class)
class JsScriptAdapterTest {
    @Test
    fun rowsShowKindAndStateAndTheRadioAsksForTheOppositeState() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val events = mutableListOf<String>()
        // The first callback gets row taps and the second gets radio taps along with the state
        // they ask for. The third and fourth callbacks ignore their calls, and the fifth gets long
        // presses.
        val adapter = JsScriptAdapter({ events.add("edit ${it.name}") }, { s, on -> events.add("${s.name} $on") }, {}, {}, { events.add("menu ${it.name}") })
        // One plain script is enabled. The other is a YAML override linked to a profile named
        // Home, and it is not set enabled here.
        adapter.scripts = listOf(
            JsScript(name = "on", content = "", enabled = true),
            JsScript(name = "linked", content = "", type = JsScript.ScriptType.YAML_OVERRIDE, isLinkedOverride = true, linkedProfileUuid = UUID.randomUUID(), linkedProfileName = "Home"),
        )
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 3000)
        val on = list.getChildAt(0)
        val linked = list.getChildAt(1)
        // A plain script's type label is the javascript string, while a linked override instead
        // shows its profile name through the linked-override string.
        assertEquals(context.getString(R.string.javascript), on.findViewById<TextView>(R.id.script_type).text.toString())
        assertEquals(context.getString(R.string.linked_override_for_profile, "Home"), linked.findViewById<TextView>(R.id.script_type).text.toString())
        // The enabled row shows its status indicator. The other row hides it as INVISIBLE, not
        // GONE, so the row keeps its space.
        assertEquals(View.VISIBLE, on.findViewById<View>(R.id.status_indicator).visibility)
        assertEquals(View.INVISIBLE, linked.findViewById<View>(R.id.status_indicator).visibility)
        // Each radio click reports the opposite of the script's enabled value, which gives false
        // for "on" and true for "linked".
        on.findViewById<RadioButton>(R.id.script_enable_radio).performClick()
        linked.findViewById<RadioButton>(R.id.script_enable_radio).performClick()
        // A row tap reaches the edit callback, and a long press reaches the menu callback.
        linked.performClick()
        linked.performLongClick()
        assertEquals(listOf("on false", "linked true", "edit linked", "menu linked"), events)
    }
}
