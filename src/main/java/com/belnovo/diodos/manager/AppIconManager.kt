/*
 * Resolves a Drawable icon for an app, given either a process name or a UID. Lookups run on the IO
 * dispatcher. The UID path first maps the UID to a package name, caching only non-empty results
 * per UID. Both paths end in the package lookup, which checks an LRU cache of 64 icons before
 * PackageManager and returns a fresh mutable copy each time. Any miss or failure falls back to
 * this app's own icon.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppIconManager(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: AppIconManager? = null

        /**
         * One shared manager per process, built on the application context so its icon caches
         * outlive the screens that ask.
         */
        fun getInstance(context: Context): AppIconManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppIconManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val packageManager: PackageManager = context.packageManager
    
    // Icon cache: key -> drawable
    private val iconCache = LruCache<String, Drawable>(64)
    
    // UID to package name mapping cache to avoid repeated PackageManager calls
    private val packageNameCache = ConcurrentHashMap<Int, String>()
    
    // Lazy default icon to avoid loading during initialization
    private val defaultIcon: Drawable by lazy {
        // Loads this app's own icon when it is first needed and reuses it after that.
        context.applicationInfo.loadIcon(packageManager)
    }

    // Always returns a non-null Drawable and never throws (falls back to app icon).
    suspend fun getAppIcon(uid: Int, processName: String): Drawable {
        // A non-empty process name wins over the UID and is used directly as the package name.
        // Example: ("", 10123) takes the UID path, while ("", 0) returns the default icon.
        if (processName.isNotEmpty()) {
            return getAppIconByProcessName(processName)
        }
        if (uid > 0) {
            return getAppIconByUid(uid)
        }
        return defaultIcon
    }

    private suspend fun getAppIconByProcessName(processName: String): Drawable = withContext(Dispatchers.IO) {
        if (processName.isEmpty()) return@withContext defaultIcon
        getAppIconByPackageName(processName)
    }

    private suspend fun getAppIconByUid(uid: Int): Drawable = withContext(Dispatchers.IO) {
        try {
            // Resolving the package name is blocking and relatively expensive; resolved names are cached per UID.
            val packageName = packageNameCache[uid] ?: findPackageNameByUid(uid)
            // An empty name is returned before the cache write, so an unresolved UID is looked up
            // again on the next call.
            if (packageName.isEmpty()) return@withContext defaultIcon
            packageNameCache[uid] = packageName
            getAppIconByPackageName(packageName)
        } catch (e: Exception) {
            Log.w("AppIconManager", "Failed to get app icon for uid: $uid", e)
            defaultIcon
        }
    }

    private fun findPackageNameByUid(uid: Int): String {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val apps = packageManager.getInstalledApplications(
                    PackageManager.GET_META_DATA
                )
                // On API 30 and up, the UID is first matched against the installed applications
                // list. If nothing matches, it falls through to getPackagesForUid.
                apps.firstOrNull { it.uid == uid }?.let { return it.packageName }
            }
            // A shared UID can map to several packages; only the first is used. Both a null result
            // and an empty array become "".
            return packageManager.getPackagesForUid(uid)?.firstOrNull()
                ?: ""
        } catch (e: Exception) {
            Log.w("AppIconManager", "Failed to find package name for uid: $uid", e)
            return ""
        }
    }

    private suspend fun getAppIconByPackageName(packageName: String): Drawable = withContext(Dispatchers.IO) {
        getAppIconByPackageSync(packageName) ?: defaultIcon
    }

    fun getAppIconByPackageSync(packageName: String): Drawable? {
        if (packageName.isEmpty()) return null
        // A cache hit returns a new mutated Drawable from constantState, so callers can change
        // bounds or tint without affecting the cached one. The shared instance is returned only
        // when there is no constant state.
        iconCache.get(packageName)?.let {
            return it.constantState?.newDrawable(context.resources)?.mutate() ?: it
        }

        try {
            // Try to get the app icon; if that fails, return null
            val appInfo = if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageName, 0)
            }
            // Use getApplicationIcon from ApplicationInfo directly
            val loaded = packageManager.getApplicationIcon(appInfo)
            // Check if icon is AdaptiveIconDrawable with only foreground (no background)
            // If so, use the foreground only
            val icon = if (Build.VERSION.SDK_INT >= 26 && loaded is AdaptiveIconDrawable && loaded.background == null) {
                loaded.foreground
            } else {
                loaded
            }
            // The cache keeps the unmutated original, and every caller gets its own copy.
            iconCache.put(packageName, icon)
            return icon.constantState?.newDrawable(context.resources)?.mutate() ?: icon
        } catch (e: Exception) {
            // Failures, such as an unknown package, return null and are not cached, so later calls
            // try again.
            return null
        }
    }
}
