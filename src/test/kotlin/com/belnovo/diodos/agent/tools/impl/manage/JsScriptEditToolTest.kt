package com.belnovo.diodos.agent.tools.impl.manage

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.util.JsScriptManager
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class JsScriptEditToolTest {
    @Test
    fun editingADisabledScriptSavesTheTextAndLeavesItDisabled() {
        val app = RuntimeEnvironment.getApplication()
        val scripts = JsScriptManager.getInstance(app)
        val script = JsScript(name = "off", content = "mode: rule", type = JsScript.ScriptType.YAML_OVERRIDE)
        assertTrue(callOffMain { scripts.saveScript(script) })

        val args = buildJsonObject { put("script_id", script.id.toString()); put("mode", "full"); put("full_content", "mode: global") }
        val result = callOffMain { JsScriptEditTool().execute(args, ToolExecutionContext(app)) }

        assertTrue(result.message, result.success)
        assertEquals("mode: global", callOffMain { scripts.getScriptContent(script.id) })
        assertFalse(callOffMain { scripts.getAllScripts() }.first { it.id == script.id }.enabled)
        assertFalse(result.data!!.jsonObject["reapplied"]!!.jsonPrimitive.boolean)
    }
}
