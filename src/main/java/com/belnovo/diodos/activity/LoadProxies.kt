/*
 * Loads a profile's config on background threads, parses it, and fills the proxy editor's state
 * and list from the result. The profile, content and linked override are fetched on
 * Dispatchers.IO, while parsing and all view updates run in the calling coroutine's context. On
 * success, the activity's current AST, profile, content and override are replaced together before
 * the adapter is refilled. Any failure other than cancellation shows a themed error dialog, and
 * every failure clears the current AST and hides the loading indicator.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.view.ContextThemeWrapper
import com.belnovo.diodos.adapter.ConfigProxyAdapter
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ThemeManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProxies(activity: ConfigProxiesEditorActivity, uuid: UUID) {
    try {
        val profile = withContext(Dispatchers.IO) { loadProxiesProfile(activity, uuid) }
        // Missing content becomes an empty string, so the parse result alone decides whether
        // loading fails.
        val content = withContext(Dispatchers.IO) { loadProxiesContent(activity, uuid) } ?: ""
        val ast = ConfigAst.parse(content) ?: throw IllegalStateException("Invalid YAML")

        val proxyItems = ast.proxySummaries
        val linkedOverride = withContext(Dispatchers.IO) { loadProxiesLinkedOverride(activity, uuid) }

        activity.currentAst = ast
        activity.currentProfile = profile
        activity.currentContent = content
        activity.linkedOverrideScript = linkedOverride

        activity.toolbarTitle.text = profile?.name ?: activity.getString(R.string.config_proxies_editor_title)

        activity.proxies = ArrayList(proxyItems)
        val adapterItems = activity.proxies.map {
            ConfigProxyAdapter.ProxyItem(it.name, it.type, it.server, it.port?.toString())
        }
        activity.adapter.items.clear()
        activity.adapter.items.addAll(adapterItems)
        activity.adapter.notifyDataSetChanged()
        val adapter = activity.adapter
        // Sort mode is synced after the refill, with a second refresh only when it changed.
        if (adapter.sortMode != activity.isSortMode) {
            adapter.sortMode = activity.isSortMode
            adapter.notifyDataSetChanged()
        }

        activity.showLoading("", false)
    } catch (e: Exception) {
        // Cancellation is only logged and shows no dialog, but it still reaches the reset below.
        if (e is kotlinx.coroutines.CancellationException) {
            Log.d("ConfigProxiesEditor", "Proxies load cancelled", e)
        } else {
            Log.e("ConfigProxiesEditor", "Failed to load proxies", e)
            if (!activity.isFinishing && !activity.isDestroyed) {
                UiStore(activity).run {
                    val themeRes = if (ThemeManager.getCurrentIsDarkMode(activity))
                        R.style.DiodosTheme_Dark
                    else
                        R.style.DiodosTheme
                    val themedContext = ContextThemeWrapper(activity, themeRes)
                    LanBackupDialogStyler.showError(
                        themedContext,
                        activity.getString(R.string.config_editor_yaml_error_title),
                        activity.getString(R.string.config_editor_yaml_error_message, e.message ?: ""),
                        e.toString()
                    )
                }
            }
        }
        // This runs for every caught failure and leaves currentAst null; the other current fields
        // are not reset here.
        activity.currentAst = null
        activity.showLoading("", false)
    }
}
