/*
 * Rebuilds the whole config YAML after one proxy is edited. The edited block replaces the proxy at
 * the target index, policy references follow a rename, and group membership is reset to the
 * selected groups. The output must parse again before it is returned.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigAst.ProxySummary
import com.belnovo.diodos.util.ConfigParser

internal suspend fun buildUpdatedProxyContent(
    activity: ConfigProxiesEditorActivity,
    newBlock: String,
    target: ProxySummary,
    ast: ConfigAst,
    selectedGroups: Set<String>
): String {
    val proxyMap = ConfigAst.parseProxyBlock(newBlock) ?: throw IllegalArgumentException("Invalid proxy block")
    val originalName = target.name
    val newName = proxyMap["name"]?.toString()?.trim().orEmpty()
        .ifEmpty { originalName }
    proxyMap["name"] = newName
    // A rename may not collide with an existing policy name, but keeping the original name is
    // always allowed.
    if (newName != originalName && ast.policyNames.contains(newName)) {
        throw IllegalArgumentException(activity.getString(R.string.config_name_duplicate, newName))
    }
    val proxies = ast.rawList("proxies", false)
    // An out-of-range index skips the replacement, but the rename and group updates still run.
    if (target.index in 0 until proxies.size) {
        proxies[target.index] = proxyMap
    }
    if (newName != originalName) {
        ast.renamePolicyReferences(originalName, newName)
    }
    ast.updateProxyReferences(newName, selectedGroups)
    val output = ast.toYamlString()
    if (ConfigParser.parseYaml(output) == null) {
        throw IllegalStateException("YAML validation failed")
    }
    return output
}
