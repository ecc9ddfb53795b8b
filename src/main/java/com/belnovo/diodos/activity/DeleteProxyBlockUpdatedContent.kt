/*
 * Removes one proxy entry from the parsed config and optionally drops its references, then returns
 * the re-serialized YAML after checking that it still parses.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigParser

internal fun deleteProxyBlockUpdatedContent(
    ast: ConfigAst,
    targetIndex: Int,
    proxyName: String,
    cleanupReferences: Boolean
): String {
    val proxies = ast.rawList("proxies", false)
    // An out-of-range index removes nothing, but the rest still runs.
    if (targetIndex in 0 until proxies.size) {
        proxies.removeAt(targetIndex)
    }
    if (proxyName.isNotBlank()) {
        ast.removeProxyReferences(proxyName, cleanupReferences)
    }
    val newYaml = ast.toYamlString()
    if (ConfigParser.parseYaml(newYaml) == null) {
        throw IllegalStateException("YAML validation failed")
    }
    return newYaml
}
