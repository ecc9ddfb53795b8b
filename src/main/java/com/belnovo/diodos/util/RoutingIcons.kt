/*
 * Resolves the icon for a routing group through ProxyIconManager. It first looks in the manager's
 * cache and, on a miss, downloads the icon and looks again. Every manager call runs on the IO
 * dispatcher with its exceptions caught, so any failure reaches the caller as null.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.graphics.drawable.Drawable
import com.belnovo.diodos.manager.ProxyIconManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Icon lookup for routing groups, backed by [ProxyIconManager].
 */
object RoutingIcons {

    /**
     * Returns the group icon, downloading it first when it is not cached yet.
     */
    suspend fun load(context: Context, groupName: String, url: String): Drawable? {
        // A cache hit returns without any download.
        cached(context, groupName, url)?.let { return it }
        val downloaded = withContext(Dispatchers.IO) {
            runCatching {
                ProxyIconManager.getInstance(context).downloadConfigIcon(url, groupName)
            }.getOrDefault(false)
        }
        // A download that reports false or throws ends here with null, skipping the second lookup.
        if (!downloaded) return null
        return cached(context, groupName, url)
    }

    /**
     * Looks the icon up in the manager's cache. Hands back a mutated copy so the
     * caller doesn't share state with the cached drawable.
     */
    private suspend fun cached(context: Context, groupName: String, url: String): Drawable? =
        withContext(Dispatchers.IO) {
            val icon = runCatching {
                ProxyIconManager.getInstance(context).getProxyGroupIcon(groupName, url)
            }.getOrNull() ?: return@withContext null
            // A drawable without constant state is returned itself, not copied.
            icon.constantState?.newDrawable(context.resources)?.mutate() ?: icon
        }
}
