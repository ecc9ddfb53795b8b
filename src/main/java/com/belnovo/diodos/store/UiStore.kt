/*
 * Exposes UI settings kept in the private "ui" SharedPreferences file through typed delegates
 * built on one Store wrapper. Each property reads or writes its delegate's value under a fixed
 * key, with the given default when nothing is stored. The dashboard theme and the poster artwork
 * offset and scale are read straight from the underlying provider under their own keys. The theme
 * is decoded from stored text, and the offset and scale from longs scaled by a thousand. Delegates
 * are created once at construction, so computed defaults such as the user agent stay fixed for the
 * life of the instance.
 */
package com.belnovo.diodos.store

import android.content.Context

import com.belnovo.diodos.common.store.Store
import com.belnovo.diodos.common.store.asMapSettings
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.store.model.AppInfoSort
import com.belnovo.diodos.store.model.DarkMode
import com.belnovo.diodos.store.model.DashboardTheme

class UiStore(context: Context) {
    /**
     * Every delegate and direct provider read below goes through this one store, so all keys in
     * this class share the same "ui" file.
     */
    val store = Store(context.getSharedPreferences("ui", Context.MODE_PRIVATE).asMapSettings())

    private val enableVpnDelegate = store.boolean("enable_vpn", true)
    private val darkModeDelegate = store.enum("dark_mode", DarkMode.Auto)
    private val dashboardSimpleThemeEnabledDelegate = store.boolean("dashboard_simple_theme_enabled", true)
    private val posterThemeImageUriDelegate = store.string("poster_theme_image_uri", defaultValue = "")
    private val posterThemePreviewSourceUriDelegate = store.string("poster_theme_preview_source_uri", defaultValue = "")
    private val posterThemeCachedThemeColorDelegate = store.int("poster_theme_cached_theme_color", 0)
    private val posterThemeCachedAccentColorDelegate = store.int("poster_theme_cached_accent_color", 0)
    private val posterThemeSloganDelegate = store.string("poster_theme_slogan", defaultValue = "")
    private val posterThemeShowTrafficDelegate = store.boolean("poster_theme_show_traffic", true)
    private val posterThemeShowProxyDelegate = store.boolean("poster_theme_show_proxy", true)
    private val posterThemeShowSubscriptionDelegate = store.boolean("poster_theme_show_subscription", true)
    private val posterThemeShowIpDelegate = store.boolean("poster_theme_show_ip", true)
    /**
     * Comma-separated item names; by default traffic comes first and subscription last.
     */
    private val posterThemeItemOrderDelegate = store.string("poster_theme_item_order", defaultValue = "traffic,proxy,ip,subscription")
    private val hideAppIconDelegate = store.boolean("hide_app_icon", false)
    private val proxyExcludeNotSelectableDelegate = store.boolean("proxy_exclude_not_selectable", false)
    private val proxyLineDelegate = store.int("proxy_line", 2)
    private val proxySortDelegate = store.enum("proxy_sort", ProxySort.Default)
    private val appLockEnabledDelegate = store.boolean("app_lock_enabled", false)
    private val appLockPasswordDelegate = store.string("app_lock_password", defaultValue = "")
    private val appLockBiometricEnabledDelegate = store.boolean("app_lock_biometric_enabled", false)
    /**
     * The timeout is in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private val appLockTimeoutDelegate = store.long("app_lock_timeout", defaultValue = 5 * 60 * 1000L) // default 5 minutes
    private val accessControlSortDelegate = store.enum("access_control_sort", AppInfoSort.Label)
    private val accessControlReverseDelegate = store.boolean("access_control_reverse", false)
    private val accessControlSystemAppDelegate = store.boolean("access_control_system_app", false)
    /**
     * This default is computed once, when the class is built. It is "meta/" plus the installed
     * version name, or "meta/1.0.0" if looking up the package info throws.
     */
    private val userAgentDelegate = store.string("user_agent", defaultValue = try {
        "meta/${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
    } catch (e: Exception) {
        "meta/1.0.0"
    })

    /**
     * Reads as true when no value has been stored.
     */
    var enableVpn: Boolean
        get() = enableVpnDelegate.value
        set(value) { enableVpnDelegate.value = value }

    var appLockEnabled: Boolean
        get() = appLockEnabledDelegate.value
        set(value) { appLockEnabledDelegate.value = value }

    var appLockPassword: String
        get() = appLockPasswordDelegate.value
        set(value) { appLockPasswordDelegate.value = value }

    var appLockBiometricEnabled: Boolean
        get() = appLockBiometricEnabledDelegate.value
        set(value) { appLockBiometricEnabledDelegate.value = value }

    var appLockTimeout: Long
        get() = appLockTimeoutDelegate.value
        set(value) { appLockTimeoutDelegate.value = value }

    var darkMode: DarkMode
        get() = darkModeDelegate.value
        set(value) { darkModeDelegate.value = value }
    
    var userAgent: String
        get() = userAgentDelegate.value
        set(value) { userAgentDelegate.value = value }

    var accessControlSort: AppInfoSort
        get() = accessControlSortDelegate.value
        set(value) { accessControlSortDelegate.value = value }

    var accessControlReverse: Boolean
        get() = accessControlReverseDelegate.value
        set(value) { accessControlReverseDelegate.value = value }

    var accessControlSystemApp: Boolean
        get() = accessControlSystemAppDelegate.value
        set(value) { accessControlSystemAppDelegate.value = value }

    var proxyLine: Int
        get() = proxyLineDelegate.value
        set(value) { proxyLineDelegate.value = value }

    var proxySort: ProxySort
        get() = proxySortDelegate.value
        set(value) { proxySortDelegate.value = value }


    /**
     * This is the legacy flag that dashboardTheme consults only when no known theme name is saved.
     */
    var dashboardSimpleThemeEnabled: Boolean
        get() = dashboardSimpleThemeEnabledDelegate.value
        set(value) { dashboardSimpleThemeEnabledDelegate.value = value }

    /**
     * The full dashboard theme. Falls back to the legacy simple-theme flag
     * when no known theme name is saved.
     */
    val dashboardTheme: DashboardTheme
        get() {
            // The name is read straight from the provider rather than through a delegate; an empty
            // string means no theme has been saved.
            val saved = store.provider.getString(DASHBOARD_THEME_KEY, "")
            if (saved.isNotEmpty()) {
                // Names are matched exactly and case-sensitively, so a saved "simple" would not
                // match Simple and would fall through to the legacy flag.
                DashboardTheme.values().firstOrNull { it.name == saved }?.let { return it }
            }
            // When nothing usable is saved, the legacy flag decides. Since that flag defaults to
            // true, a fresh install gets Simple.
            return if (dashboardSimpleThemeEnabled) DashboardTheme.Simple else DashboardTheme.Gradient
        }

    /**
     * Saves the theme by name and keeps the legacy simple-theme flag in step with it. Nothing is
     * written when the theme is already the current one, and only then is false returned.
     */
    fun setDashboardTheme(theme: DashboardTheme): Boolean {
        if (dashboardTheme == theme) return false
        store.provider.setString(DASHBOARD_THEME_KEY, theme.name)
        dashboardSimpleThemeEnabled = theme == DashboardTheme.Simple
        return true
    }

    /** URI of the card background image for the poster theme. */
    var posterThemeImageUri: String
        get() = posterThemeImageUriDelegate.value
        set(value) { posterThemeImageUriDelegate.value = value }

    var posterThemeSlogan: String
        get() = posterThemeSloganDelegate.value
        set(value) { posterThemeSloganDelegate.value = value }

    var posterThemeShowTraffic: Boolean
        get() = posterThemeShowTrafficDelegate.value
        set(value) { posterThemeShowTrafficDelegate.value = value }

    var posterThemeShowProxy: Boolean
        get() = posterThemeShowProxyDelegate.value
        set(value) { posterThemeShowProxyDelegate.value = value }

    var posterThemeShowSubscription: Boolean
        get() = posterThemeShowSubscriptionDelegate.value
        set(value) { posterThemeShowSubscriptionDelegate.value = value }

    var posterThemeShowIp: Boolean
        get() = posterThemeShowIpDelegate.value
        set(value) { posterThemeShowIpDelegate.value = value }

    var posterThemeItemOrder: String
        get() = posterThemeItemOrderDelegate.value
        set(value) { posterThemeItemOrderDelegate.value = value }

    /** Offset of the card artwork, stored in thousandths. */
    var posterThemeUserOffsetX: Float
        get() = store.provider.getLong(POSTER_THEME_USER_OFFSET_X_KEY, 0L) / 1000f
        set(value) { store.provider.setLong(POSTER_THEME_USER_OFFSET_X_KEY, (value * 1000f).toLong()) }
    /**
     * This uses the same thousandths encoding as X: a stored 250 reads as 0.25f and a stored -1500
     * as -1.5f.
     */
    var posterThemeUserOffsetY: Float
        get() = store.provider.getLong(POSTER_THEME_USER_OFFSET_Y_KEY, 0L) / 1000f
        set(value) { store.provider.setLong(POSTER_THEME_USER_OFFSET_Y_KEY, (value * 1000f).toLong()) }

    /** Scale of the card artwork, stored in thousandths; 1.0 by default. */
    var posterThemeUserScale: Float
        get() = store.provider.getLong(POSTER_THEME_USER_SCALE_KEY, 1000L) / 1000f
        set(value) { store.provider.setLong(POSTER_THEME_USER_SCALE_KEY, (value * 1000f).toLong()) }

    var proxyExcludeNotSelectable: Boolean
    get() = proxyExcludeNotSelectableDelegate.value
    set(value) { proxyExcludeNotSelectableDelegate.value = value }

    var hideAppIcon: Boolean
        get() = hideAppIconDelegate.value
        set(value) { hideAppIconDelegate.value = value }

    /**
     * Each setter below writes through its delegate, storing the value under that delegate's key
     * in the shared "ui" file.
     */
    var posterThemeCachedAccentColor: Int
        get() = posterThemeCachedAccentColorDelegate.value
        set(value) { posterThemeCachedAccentColorDelegate.value = value }

    var posterThemeCachedThemeColor: Int
        get() = posterThemeCachedThemeColorDelegate.value
        set(value) { posterThemeCachedThemeColorDelegate.value = value }

    var posterThemePreviewSourceUri: String
        get() = posterThemePreviewSourceUriDelegate.value
        set(value) { posterThemePreviewSourceUriDelegate.value = value }

    companion object {
        /**
         * These keys are read directly from the provider; the _1000 suffix marks longs that hold a
         * thousand times their float value.
         */
        private const val DASHBOARD_THEME_KEY = "dashboard_theme"
        private const val POSTER_THEME_USER_OFFSET_X_KEY = "poster_theme_user_offset_x_1000"
        private const val POSTER_THEME_USER_OFFSET_Y_KEY = "poster_theme_user_offset_y_1000"
        private const val POSTER_THEME_USER_SCALE_KEY = "poster_theme_user_scale_1000"
    }
}
