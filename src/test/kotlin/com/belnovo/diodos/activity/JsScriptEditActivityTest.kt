/*
 * Creates a script from the script manager's add button, then fills in and saves the edit activity
 * that the button starts. A new manager is then opened, and the test waits until its list shows
 * exactly one script, so the save must reach storage and not only the first manager's memory.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class JsScriptEditActivityTest {
    /**
     * Wraps settle with a limit of 200 and throws an AssertionError if done never holds.
     */
    private fun until(done: () -> Boolean) {
        if (settle(200, done)) return
        throw AssertionError("condition not reached")
    }

    @Test
    fun scriptWrittenFromTheManagerIsListedThere() {
        val manager = Robolectric.buildActivity(JsScriptManagerActivity::class.java).setup().get()
        until { manager.findViewById<View>(R.id.btn_add_script) != null }
        manager.findViewById<View>(R.id.btn_add_script).performClick()
        // The add button starts the editor with a plain start, not for a result.
        val intent = shadowOf(manager).nextStartedActivity
        assertEquals(JsScriptEditActivity::class.java.name, intent.component!!.className)

        val edit = Robolectric.buildActivity(JsScriptEditActivity::class.java, intent).setup().get()
        edit.findViewById<TextView>(R.id.edit_script_name).text = "Rename nodes"
        edit.findViewById<TextView>(R.id.edit_script_content).text = "function main(config) { return config }"
        edit.findViewById<View>(R.id.btn_save).performClick()
        until { edit.isFinishing }

        // A second manager instance has to load the list itself, so it sees only what was saved.
        val again = Robolectric.buildActivity(JsScriptManagerActivity::class.java).setup().get()
        val list = { again.findViewById<RecyclerView>(R.id.scripts_recycler_view) }
        // Waits until the list has any items, then requires exactly one.
        until { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, list().adapter!!.itemCount)
    }
}
