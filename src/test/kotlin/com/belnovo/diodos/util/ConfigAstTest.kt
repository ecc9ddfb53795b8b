/*
 * Parses a proxy profile in YAML into a ConfigAst whose root map the tests read and edit, and
 * whose edits toYamlString writes back. Renaming or removing a proxy name is expected to reach
 * group lists, rule targets, sub-rules, dialer-proxy fields and provider overrides alike. reorder
 * and updateProxyReferences are checked by the names and group members they leave behind.
 * parseProxyBlock turns a single indented proxy entry into a map with typed scalars.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ConfigAstTest {
    /**
     * The fixture has a proxy without a type, a quoted port, dialer-proxy references in a proxy
     * and in a provider override, a group that also uses a provider, and one sub-rule.
     */
    private val profile = """
        proxies:
          - {name: hk, type: ss, server: 127.0.0.1, port: "8388", cipher: aes-128-gcm, password: x}
          - {name: notype, server: 127.0.0.1, port: 1}
          - {name: jp, type: trojan, server: 127.0.0.1, port: 443, password: x, dialer-proxy: hk}
        proxy-providers:
          sub: {type: http, url: "http://127.0.0.1:1/s", path: ./s.yaml, override: {dialer-proxy: hk}}
        proxy-groups:
          - {name: Only, type: select, proxies: [hk]}
          - {name: Pool, type: url-test, proxies: [hk], use: [sub]}
          - {name: Proxy, type: select, proxies: [Only, jp, hk]}
        rules:
          - DOMAIN-SUFFIX,a.com,hk
          - IP-CIDR,10.0.0.0/8,hk,no-resolve
          - MATCH,Proxy
        sub-rules:
          inner: ["DOMAIN,b.com,hk"]
    """.trimIndent()

    @Test
    fun readsSummariesProvidersAndDanglingTargets() {
        val ast = ConfigAst.parse(profile)!!
        // Summaries keep each proxy's index in the list: the entry without a type at index 1 is
        // absent, and the quoted "8388" is read as the number 8388.
        assertEquals(listOf(0 to 8388, 2 to 443), ast.proxySummaries.map { it.index to it.port })
        assertEquals(listOf("sub"), ast.getProviderNames("proxy-providers"))
        assertEquals(listOf("Only", "Pool", "Proxy"), ast.groupMaps.map { it.second["name"] })
        // editRules maps each rule string; here the final rule is pointed at the name Gone, which
        // no proxy or group defines.
        ast.editRules { if (it.startsWith("MATCH")) "MATCH,Gone" else it }
        // hk and Proxy exist and DIRECT is passed as allowed, so Gone is the only target reported.
        assertEquals(listOf("Gone"), ast.danglingRuleTargets(listOf("DIRECT")))
        // An unclosed flow sequence gives null instead of an exception.
        assertNull(ConfigAst.parse("a: [unclosed"))
    }

    @Test
    fun renameCarriesIntoEveryReferenceAndIsWrittenBack() {
        val ast = ConfigAst.parse(profile)!!
        ast.renamePolicyReferences("hk", "hk2")
        // The edited tree is written out and parsed again, so the checks below cover what
        // toYamlString produces.
        val back = ConfigAst.parse(ast.toYamlString())!!
        assertEquals(listOf(listOf("hk2"), listOf("hk2"), listOf("Only", "jp", "hk2")), back.groupMaps().map { it["proxies"] })
        // Only the target field of each rule changes, and the trailing no-resolve is kept.
        assertEquals(listOf("DOMAIN-SUFFIX,a.com,hk2", "IP-CIDR,10.0.0.0/8,hk2,no-resolve", "MATCH,Proxy"), back.root["rules"])
        assertEquals(listOf("DOMAIN,b.com,hk2"), (back.root["sub-rules"] as Map<*, *>)["inner"])
        // All three proxy entries are maps, so index 2 is jp, whose dialer-proxy now names hk2.
        assertEquals("hk2", (back.root["proxies"] as List<*>).filterIsInstance<Map<*, *>>()[2]["dialer-proxy"])
        assertEquals("hk2", (back.getProviderEntries("proxy-providers")[0].second["override"] as Map<*, *>)["dialer-proxy"])
    }

    @Test
    fun removalEmptiesGroupsToDirectOrProvidersAndDropsRules() {
        val ast = ConfigAst.parse(profile)!!
        ast.removeProxyReferences("hk", removeRules = true)
        val groups = ast.groupMaps()
        // Only listed hk alone, so after the removal it falls back to DIRECT.
        assertEquals(listOf("DIRECT"), groups[0]["proxies"])
        // Pool still has its provider through use, so its emptied proxies key is dropped instead
        // of filled with DIRECT.
        assertNull(groups[1]["proxies"])
        assertEquals(listOf("Only", "jp"), groups[2]["proxies"])
        // removeRules = true drops both rules that target hk, leaving MATCH,Proxy.
        assertEquals(listOf("MATCH,Proxy"), ast.root["rules"])
        // jp's dialer-proxy pointed at hk and is removed.
        assertNull((ast.rawList("proxies", false)[2] as Map<*, *>)["dialer-proxy"])

        // [0, 0, 2] is not a permutation of the three groups, and the order stays as it was.
        ast.reorder("proxy-groups", listOf(0, 0, 2))
        assertEquals(listOf("Only", "Pool", "Proxy"), ast.namesOf("proxy-groups"))
        // Each position takes the old group at that index: old 2 (Proxy), then old 0 (Only), then
        // old 1 (Pool).
        ast.reorder("proxy-groups", listOf(2, 0, 1))
        assertEquals(listOf("Proxy", "Only", "Pool"), ast.namesOf("proxy-groups"))
        ast.updateProxyReferences("jp", setOf("Pool"))
        // jp now appears only in the groups named in the set: it leaves Proxy, and Pool, which had
        // no proxies list, gets [jp].
        assertEquals(listOf(listOf("Only"), listOf("DIRECT"), listOf("jp")), ast.groupMaps().map { it["proxies"] })
    }

    @Test
    fun singleProxyBlockIsRecoveredWithTypedScalars() {
        // The block keeps its list marker and indentation, and its port and tls values are quoted
        // strings.
        val block = "  - name: ws\n    type: vmess\n    server: 127.0.0.1\n    port: '443'\n    uuid: u\n    tls: 'true'\n    network: ws\n    ws-opts:\n      path: /p\n"
        val map = ConfigAst.parseProxyBlock(block)!!
        // The quoted '443' comes back as the Int 443 and 'true' as the Boolean true.
        assertEquals(listOf("ws", 443, true), listOf(map["name"], map["port"], map["tls"]))
        assertEquals("/p", (map["ws-opts"] as Map<*, *>)["path"])
        // A block with only blank lines gives null.
        assertNull(ConfigAst.parseProxyBlock("\n  \n"))
    }

    @Test
    fun tabIndentedProxyBlockKeepsItsKeys() {
        // With tab indentation, keys after the first line still belong to the same entry, and port
        // is read as an Int.
        val map = ConfigAst.parseProxyBlock("\t- name: t\n\t  type: ss\n\t  port: 8388\n")!!
        assertEquals(listOf("t", "ss", 8388), listOf(map["name"], map["type"], map["port"]))
    }
}
