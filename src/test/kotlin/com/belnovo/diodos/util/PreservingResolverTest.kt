/*
 * Loads YAML with SnakeYAML's safe constructor and PreservingResolver as the implicit-tag
 * resolver. Plain decimal ints, booleans written true/false and plain decimals are still typed.
 * Other forms YAML 1.1 would convert (octal, hex, exponents, yes/on, timestamps) stay as their
 * written strings. Null (~) and merge keys (<<) keep working.
 */
package com.belnovo.diodos.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

class PreservingResolverTest {
    /** The loader the config editors build (ConfigAst.newLoader). */
    private fun load(text: String): Map<String, Any?> {
        // Duplicate keys are allowed, so a repeated key does not abort the load.
        val loaderOptions = LoaderOptions().apply { setAllowDuplicateKeys(true) }
        val options = DumperOptions()
        // The resolver passed here decides which plain scalars get a type tag before the safe
        // constructor builds values.
        return Yaml(SafeConstructor(loaderOptions), Representer(options), options, loaderOptions, PreservingResolver()).load(text)
    }

    @Test
    fun configScalarsKeepTheirWrittenFormUnlessPlainlyTypedAndMergeKeysStillWork() {
        val config = load(
            """
            port: 7890
            ipv6: false
            ratio: 0.5
            keep: [007, 0x1F, 1.0, 1e5, yes, on, 2024-01-01, ~]
            base: &b {mode: rule}
            merged: {<<: *b, log-level: info}
            """.trimIndent()
        )

        assertEquals(7890, config["port"])
        assertEquals(false, config["ipv6"])
        assertEquals(0.5, config["ratio"])
        // 007, 0x1F, 1.0, 1e5, yes, on and the date come back as their written text, while ~ still
        // resolves to null.
        assertEquals(listOf("007", "0x1F", "1.0", "1e5", "yes", "on", "2024-01-01", null), config["keep"])
        // The << merge key copies mode from the &b anchor and combines it with the map's own
        // log-level entry.
        assertEquals(mapOf("mode" to "rule", "log-level" to "info"), config["merged"])
    }
}
