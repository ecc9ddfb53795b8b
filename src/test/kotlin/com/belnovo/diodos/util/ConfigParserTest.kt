/*
 * Reads proxy providers, rule providers, groups, proxies and rules through ConfigParser, and
 * compares the typed results with one shared check. The same profile is parsed as is and again
 * padded with comment lines to reach the streaming line parser, and both must give the same
 * result. Broken YAML is tested against the line scanner: it must still read the proxies section,
 * keep a '#' inside a value and stop at the next top-level key.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ConfigParserTest {
    private val profile = """
        proxy-providers:
          sub:
            type: http
            url: "http://127.0.0.1:1/s"
            path: ./s.yaml
            interval: 600
            health-check: {enable: true, url: "http://127.0.0.1:1/g", interval: 300}
        rule-providers:
          ads: {type: file, behavior: domain, path: ./ads.yaml}
        proxy-groups:
          - name: Proxy
            type: select
            proxies: [hk, DIRECT]
            use: [sub]
          - {name: Auto, type: url-test, include-all: true, url: "http://127.0.0.1:1/g", interval: 60}
        proxies:
          - {name: hk, type: ss, server: 127.0.0.1, port: 8388, cipher: aes-128-gcm, password: x}
          - name: tj
            type: trojan
            server: 127.0.0.1
            port: 443
            skip-cert-verify: true
        rules:
          - RULE-SET,ads,REJECT
          - MATCH,Proxy
    """.trimIndent()

    /**
     * Shared by both parse paths, so any difference between them fails the same assertions.
     */
    private fun check(result: ConfigParser.ConfigParseResult) {
        val sub = result.proxyProviders.single()
        // The provider under proxy-providers gets category "proxy", and its interval of 600 is
        // read as a number.
        assertEquals(listOf("sub", "http", "proxy", 600), listOf(sub.name, sub.type, sub.category, sub.interval))
        // The health-check values come from the nested flow map: url, interval 300 and enable
        // true.
        assertEquals(ConfigParser.HealthCheck("http://127.0.0.1:1/g", 300, true), sub.healthCheck)
        assertEquals(listOf("ads" to "rule"), result.ruleProviders.map { it.name to it.category })
        val (proxy, auto) = result.proxyGroups
        // A group's named proxies and the providers it uses are kept in separate lists.
        assertEquals(listOf(listOf("hk", "DIRECT"), listOf("sub")), listOf(proxy.proxies, proxy.useProviders))
        assertEquals(listOf(true, 60), listOf(auto.includeAll, auto.interval))
        assertEquals(listOf("hk" to 8388, "tj" to 443), result.proxies.map { it.name to it.port })
        assertEquals(true, result.proxies[1].skipCertVerify)
    }

    @Test
    fun sectionsAreReadAndALargeConfigTakesTheLineParserToTheSameResult() {
        check(ConfigParser.parseFullConfig(profile))
        assertEquals(listOf("RULE-SET,ads,REJECT", "MATCH,Proxy"), ConfigParser.parseRules(profile))
        // Over a million characters the streaming line parser reads the same sections.
        val large = "$profile\n" + "# padding\n".repeat(110_000)
        check(ConfigParser.parseFullConfig(large))
    }

    @Test
    fun proxyListFallsBackToTheLineScannerAndBadYamlIsNull() {
        // The entry that is a bare scalar yields no proxy, while the block entry before it and the
        // flow entry after it are both read.
        val proxies = ConfigParser.parseProxies("proxies:\n  - name: a\n    type: ss\n    port: 1\n  - bad\n  - {name: b, type: ss}\n")
        assertEquals(listOf("a", "b"), proxies.map { it.name })
        // parseYaml returns null for the unclosed flow sequence.
        assertEquals(null, ConfigParser.parseYaml("a: [unclosed"))
    }

    @Test
    fun lineScannerKeepsAHashInAValueAndStopsAtTheNextSection() {
        // The rules line is broken YAML, so the proxies come from the line scanner, which must
        // keep "p#1" whole and must not read group G as a proxy.
        val yaml = "proxies:\n  - name: a\n    type: ss\n    password: p#1\n" +
            "proxy-groups:\n  - name: G\n    type: select\nrules: [unclosed\n"
        assertEquals(listOf("a" to "p#1"), ConfigParser.parseProxies(yaml).map { it.name to it.password })
    }
}
