package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.await
import com.belnovo.diodos.activity.EditorProfiles.context
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.model.JsScript
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 31: an enabled YAML override is merged into the profile's effective copy, and dropped again. */
@RunWith(AppTestRunner::class)
class JsOverrideManagerTest {
    @Test
    fun enabledYamlOverrideBuildsTheEffectiveConfigAndDisablingRevertsIt() {
        val uuid = profileWith(
            """
            mode: rule
            dns: {enable: false, ipv6: true}
            proxies:
              - {name: a, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}
            rules:
              - MATCH,a
            """.trimIndent()
        )
        val override = """
            mode: global
            dns!: {enable: true}
            +rules: ["DOMAIN,x.com,DIRECT"]
            proxies+:
              - {name: b, type: socks5, server: 127.0.0.1, port: 2}
        """.trimIndent()
        val script = JsScript(
            name = "o", content = override, type = JsScript.ScriptType.YAML_OVERRIDE, enabled = true,
            overrideScope = JsScript.OverrideScope(JsScript.OverrideScope.ScopeType.GLOBAL),
        )
        val scripts = JsScriptManager.getInstance(context)
        val manager = JsOverrideManager.getInstance(context)
        assertTrue(await { scripts.saveScript(script) })
        assertTrue(await { manager.prepareEffectiveForProfile(uuid) })

        val effective = File(context.filesDir, "effective/$uuid/config.yaml")
        val ast = ConfigAst.parse(effective.readText())!!
        assertEquals("global", ast.root["mode"])
        assertEquals(mapOf("enable" to true), ast.root["dns"])
        assertEquals(listOf("DOMAIN,x.com,DIRECT", "MATCH,a"), ast.root["rules"])
        assertEquals(listOf("a", "b"), ast.namesOf("proxies"))
        assertEquals(effective.readText(), await { getEffectiveConfigForProfile(uuid) })

        assertTrue(await { scripts.setScriptEnabled(script.id, false) })
        assertTrue(await { manager.prepareEffectiveForProfile(uuid) })
        assertFalse(effective.exists())
    }
}
