/*
 * Saves an edited proxy block, updating the proxy whose index matches or adding a new one.
 */
package com.belnovo.diodos.activity

internal class OnActivityResultSaveTask(
    private val activity: ConfigProxiesEditorActivity,
    private val index: Int,
    private val newBlock: String,
    private val selectedGroups: Set<String>
) {
    suspend fun run() {
        val existing = activity.proxies.firstOrNull { it.index == index }
        // A negative or unmatched index means the block is added instead.
        if (index >= 0 && existing != null) {
            activity.saveProxyBlock(existing, newBlock, selectedGroups)
        } else {
            activity.addProxyBlock(newBlock, selectedGroups)
        }
    }

}
