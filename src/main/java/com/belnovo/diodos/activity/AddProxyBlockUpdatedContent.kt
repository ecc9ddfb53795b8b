/*
 * Parses a new proxy block and adds it to the AST's proxies list, links it to the selected groups,
 * and returns the YAML it serializes to. An unparseable block, an empty name or a duplicate name
 * throws IllegalArgumentException.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigParser

@Throws(java.lang.IllegalArgumentException::class)
internal fun ConfigProxiesEditorActivity.addProxyBlockUpdatedContent(
    newBlock: String,
    ast: ConfigAst,
    selectedGroups: Set<String>
): String {
    val proxyMap = ConfigAst.Companion.parseProxyBlock(newBlock)
        ?: throw IllegalArgumentException("Invalid proxy block")
    // The name is trimmed and stored back, so " a " is saved as "a".
    val proxyName = proxyMap["name"]?.toString()?.trim().orEmpty()
    if (!proxyName.isEmpty()) {
        // The duplicate check uses every policy name from getPolicyNames, not only proxy names.
        if (!ast.policyNames.contains(proxyName)) {
            proxyMap.put("name", proxyName)
            val proxyList = ast.rawList("proxies", true)
            (proxyList as MutableList<Any?>).add(proxyMap)
            ast.updateProxyReferences(proxyName, selectedGroups)
            val updatedContent = ast.toYamlString()

            // The output is parsed again as a check; a null result throws IllegalStateException,
            // which the @Throws annotation doesn't list.
            val doc = ConfigParser.parseYaml(updatedContent)
            if (doc == null) {
                throw IllegalStateException("YAML validation failed")
            }

            return updatedContent
        } else {
            throw IllegalArgumentException(this.getString(com.belnovo.diodos.meta.R.string.config_name_duplicate,
                *arrayOf(proxyName)))
        }
    } else {
        throw IllegalArgumentException(this.getString(com.belnovo.diodos.meta.R.string.config_name_required))
    }
}
