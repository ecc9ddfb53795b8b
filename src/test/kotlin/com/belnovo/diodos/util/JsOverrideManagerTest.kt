/*
 * Builds a profile's effective config file with JsOverrideManager, using overrides saved through
 * JsScriptManager, and then reads that file back. Every step saves or toggles a script, then calls
 * prepareEffectiveForProfile, then inspects effective/<uuid>/config.yaml under filesDir.
 * profileWith, await and context come from EditorProfiles. The YAML case checks how each override
 * key form merges and that disabling the override deletes the file. The JavaScript cases check
 * that main(config) can rename a group and its rule references, and that a script which does not
 * parse makes preparation return false.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.await
import com.belnovo.diodos.activity.EditorProfiles.context
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.model.JsScript
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 31: an enabled YAML override is merged into the profile's effective copy, and dropped again;
 * a JavaScript override is run by the core, and one that does not parse leaves no effective copy.
 */
@RunWith(AppTestRunner::class)
class JsOverrideManagerTest {
    @Test
    fun enabledYamlOverrideBuildsTheEffectiveConfigAndDisablingRevertsIt() {
        // profileWith imports the text as a profile and returns its uuid.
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
        // mode replaces the value, dns! replaces the whole dns map, +rules puts its rules before
        // the existing ones, and proxies+ appends to the list.
        val override = """
            mode: global
            dns!: {enable: true}
            +rules: ["DOMAIN,x.com,DIRECT"]
            proxies+:
              - {name: b, type: socks5, server: 127.0.0.1, port: 2}
        """.trimIndent()
        // GLOBAL scope applies the override to every profile, including the one just imported.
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
        // ipv6 is gone, so the dns map was replaced rather than merged.
        assertEquals(mapOf("enable" to true), ast.root["dns"])
        // The prefixed rule comes first, ahead of the profile's own MATCH,a.
        assertEquals(listOf("DOMAIN,x.com,DIRECT", "MATCH,a"), ast.root["rules"])
        assertEquals(listOf("a", "b"), ast.namesOf("proxies"))
        // The manager hands back exactly the text stored in the file.
        assertEquals(effective.readText(), await { getEffectiveConfigForProfile(uuid) })

        assertTrue(await { scripts.setScriptEnabled(script.id, false) })
        assertTrue(await { manager.prepareEffectiveForProfile(uuid) })
        // With the only override disabled, rebuilding deletes the effective file.
        assertFalse(effective.exists())
    }

    /**
     * A single group G that the final MATCH rule targets, so a rename must also update the rule.
     */
    private val groupProfile = "proxies: [{name: a, type: socks5, server: 127.0.0.1, port: 1}]\n" +
        "proxy-groups: [{name: G, type: select, proxies: [a]}]\nrules: ['MATCH,G']"

    /** Saves [code] as an enabled JavaScript override of [uuid] alone and builds its effective copy. */
    private fun applyJs(uuid: UUID, code: String): Boolean {
        // SELECTED scope with just this uuid restricts the script to one profile.
        val script = JsScript(
            name = "js", content = code, type = JsScript.ScriptType.JAVASCRIPT, enabled = true,
            overrideScope = JsScript.OverrideScope(JsScript.OverrideScope.ScopeType.SELECTED, setOf(uuid)),
        )
        assertTrue(await { JsScriptManager.getInstance(context).saveScript(script) })
        return await { JsOverrideManager.getInstance(context).prepareEffectiveForProfile(uuid) }
    }

    @Test
    fun enabledJavaScriptOverrideAddsARuleAndRenamesAGroup() {
        val uuid = profileWith(groupProfile)
        // The script renames the group, changes ",G" to ",Renamed" in every rule and puts one new
        // rule in front.
        assertTrue(applyJs(uuid, """
            function main(config) {
                config['proxy-groups'][0].name = 'Renamed';
                config.rules = ['DOMAIN,js.example,DIRECT'].concat(config.rules.map(r => r.replace(',G', ',Renamed')));
                return config;
            }
        """.trimIndent()))
        val ast = ConfigAst.parse(File(context.filesDir, "effective/$uuid/config.yaml").readText())!!
        assertEquals(listOf("Renamed"), ast.namesOf("proxy-groups"))
        assertEquals(listOf("DOMAIN,js.example,DIRECT", "MATCH,Renamed"), ast.root["rules"])
    }

    @Test
    fun javaScriptOverrideWithASyntaxErrorLeavesTheConfigAsItWas() {
        val uuid = profileWith(groupProfile)
        // The imported profile exists, so a missing effective folder afterwards comes from the
        // failed script alone.
        assertTrue(File(context.filesDir, "imported/$uuid/config.yaml").exists())
        // The function body lacks its closing brace, so preparation returns false.
        assertFalse(applyJs(uuid, "function main(config) { return config"))
        assertFalse(File(context.filesDir, "effective/$uuid").exists())
    }
}
