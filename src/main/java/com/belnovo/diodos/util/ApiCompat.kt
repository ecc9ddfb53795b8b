/*
 * Collects small helpers: two API 23 view and layout calls, one-line color lookups from resource
 * ids as extensions on various receivers, and typed system-service getters. The
 * Context.getColor(int) calls resolve against the receiver's theme. The Resources variant passes a
 * null theme instead.
 */
package com.belnovo.diodos.util

import android.app.NotificationManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.StaticLayout
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.agent.AiAgentSettingsActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.LanReceiveService

internal object ApiCompat {
    /**
     * Callers must check SDK_INT against M first, because View.foreground and StaticLayout.Builder
     * exist only from API 23.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun clearForeground(view: View) {
        view.foreground = null
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun withoutIncludePad(builder: StaticLayout.Builder): StaticLayout.Builder = builder.setIncludePad(false)
}

internal fun BaseActivity.flyDashboardBackgroundColor(): Int = getColor(R.color.fly_dashboard_background)

internal fun BaseActivity.flyBackgroundColor(): Int = getColor(R.color.fly_background)

/**
 * Passing a null theme means theme attributes inside the color are not resolved, unlike the
 * Context overload below.
 */
internal fun Resources.popupMenuTextSecondaryColor(): Int = getColor(R.color.popup_menu_text_secondary, null)

internal fun BaseActivity.flyCardBackgroundColor(): Int = getColor(R.color.fly_card_background)

internal fun BaseActivity.flyTextSecondaryColor(): Int = getColor(R.color.fly_text_secondary)

internal fun Context.sliderTrackInactiveColor(): Int = getColor(R.color.slider_track_inactive)

internal fun Context.textPrimaryColor(): Int = getColor(R.color.text_primary)

internal fun Context.textSecondaryColor(): Int = getColor(R.color.text_secondary)

internal fun AiAgentSettingsActivity.flyPrimaryColor(): Int = getColor(R.color.fly_primary)

internal fun FragmentActivity.settingsItemTextColor(): Int = getColor(R.color.settings_item_text)

internal fun Context.popupMenuTextSecondaryColor(): Int = getColor(R.color.popup_menu_text_secondary)

internal fun AiAgentSettingsActivity.settingsDividerColor(): Int = getColor(R.color.settings_divider)

internal fun Context.flyPrimaryColor(): Int = getColor(R.color.fly_primary)

internal fun Context.flyDividerColor(): Int = getColor(R.color.fly_divider)

/**
 * Reads a framework color from android.R rather than the app's resources.
 */
internal fun Context.holoRedLightColor(): Int = getColor(android.R.color.holo_red_light)

internal fun Context.topBarIconColor(): Int = getColor(R.color.top_bar_icon)

/**
 * getSystemService(Class) can return null, so the nullable type makes callers handle a missing
 * service.
 */
internal val Context.windowManagerService: WindowManager?
    get() = getSystemService(WindowManager::class.java)

internal val LanReceiveService.notificationManager: NotificationManager?
    get() = getSystemService(NotificationManager::class.java)
