/*
 * Shows the settings screen and saves each toggle as soon as it changes. Most values go through a
 * ServiceStore, while the update-check flag is kept in the private "app_settings" shared
 * preferences. onCreate binds the views, attaches the listeners, and then loads the stored values
 * into the switches. Wifi and mobile auto control share one rule: NetworkAutoControlService runs
 * while either is on and is stopped when both are off. The activity listens for theme changes only
 * between onResume and onPause.
 */
package com.belnovo.diodos.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.NetworkAutoControlService
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.util.ThemeManager

class AppSettingsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    lateinit var backButton: View
    lateinit var trafficNotificationSwitch: Switch
    lateinit var autoCheckUpdateSwitch: Switch
    lateinit var autoControlWifiSwitch: Switch
    lateinit var autoControlMobileSwitch: Switch
    lateinit var wifiBlacklistContainer: View
    lateinit var wifiBlacklistSummary: TextView
    lateinit var hideFromRecentsSwitch: Switch
    lateinit var lightweightModeSwitch: Switch
    /**
     * Created in onCreate before any listener is attached, so every switch lambda can use it
     * without an initialization check.
     */
    lateinit var serviceStore: ServiceStore

    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed through unchanged. Otherwise the language wrapper is applied first
        // and the UI scale wrapper is applied to its result.
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so whatever it applies is already in place when the layout
        // is inflated.
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // The status bar is made fully transparent, while the navigation bar takes its color from
        // the current theme's attribute.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_app_settings)

        serviceStore = ServiceStore(this)

        backButton = findViewById(R.id.back_button)
        trafficNotificationSwitch = findViewById(R.id.traffic_notification_switch)
        autoCheckUpdateSwitch = findViewById(R.id.auto_check_update_switch)
        autoControlWifiSwitch = findViewById(R.id.auto_control_wifi_switch)
        autoControlMobileSwitch = findViewById(R.id.auto_control_mobile_switch)
        wifiBlacklistContainer = findViewById(R.id.wifi_blacklist_container)
        wifiBlacklistSummary = findViewById(R.id.wifi_blacklist_summary)
        hideFromRecentsSwitch = findViewById(R.id.hide_from_recents_switch)
        lightweightModeSwitch = findViewById(R.id.lightweight_mode_switch)

        backButton.setOnClickListener {
            finish()
        }

        trafficNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.dynamicNotification = isChecked
        }

        // The same key is read back further down with a default of true, so the switch shows as on
        // until the user first turns it off.
        autoCheckUpdateSwitch.setOnCheckedChangeListener { _, isChecked ->
            val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
            prefs.edit().putBoolean("auto_check_update", isChecked).apply()
        }

        // The value is saved first because updateAutoControlService reads it back from
        // serviceStore. The blacklist row is enabled or dimmed from the switch's new state.
        autoControlWifiSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.autoControlOnWifi = isChecked
            updateWifiBlacklistState()
            updateAutoControlService()
        }

        wifiBlacklistContainer.setOnClickListener {
            // Repeats the enabled gate, so the dialog opens only while wifi auto control is on.
            if (autoControlWifiSwitch.isChecked) {
                val currentBlacklist = serviceStore.networkBlacklist
                LanBackupDialogStyler.show(
                    context = this,
                    title = "网络黑名单设置",
                    message = "请输入需要自动断开服务的网络特征，多个规则请用分号分隔：\n\n格式：key1:value1;key2:value2\n支持的key：subnet(子网)、gateway(网关)、dns(DNS服务器)、ip(IP前缀)\n\n示例：\nsubnet:192.168.1.0/24,gateway:192.168.1.1\nsubnet:10.0.0.0/16\ndns:8.8.8.8",
                    hint = "例如：subnet:192.168.1.0/24;gateway:192.168.1.1;subnet:10.0.0.0/16",
                    initialValue = currentBlacklist,
                    positiveText = "确定",
                    negativeText = "取消",
                    onConfirm = { newBlacklist ->
                        serviceStore.networkBlacklist = newBlacklist
                        updateWifiBlacklistSummary()
                        updateAutoControlService()
                    }
                )
            }
        }

        autoControlMobileSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.autoControlOnMobile = isChecked
            updateAutoControlService()
        }

        hideFromRecentsSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.hideFromRecents = isChecked
            // Only turning the switch on changes the task. Turning it off just stores the flag.
            // The loop marks the first app task whose base activity belongs to this package and
            // then stops.
            if (isChecked) {
                try {
                    val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                    for (task in am.appTasks) {
                        val baseActivity = task.taskInfo.baseActivity
                        if (baseActivity?.packageName == packageName) {
                            task.setExcludeFromRecents(true)
                            break
                        }
                    }
                } catch (e: Exception) {
                    Log.w("AppSettings", "Failed to apply hide from recents setting", e)
                }
            }
        }

        lightweightModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.lightweightMode = isChecked
        }

        // The listeners are already attached, so restoring a value that differs from the layout's
        // initial state fires them. For example, a stored wifi auto control of true starts the
        // service, and a stored hide-from-recents of true excludes the task when this screen
        // opens.
        trafficNotificationSwitch.isChecked = serviceStore.dynamicNotification
        val appPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        autoCheckUpdateSwitch.isChecked = appPrefs.getBoolean("auto_check_update", true)
        autoControlWifiSwitch.isChecked = serviceStore.autoControlOnWifi
        autoControlMobileSwitch.isChecked = serviceStore.autoControlOnMobile
        hideFromRecentsSwitch.isChecked = serviceStore.hideFromRecents
        lightweightModeSwitch.isChecked = serviceStore.lightweightMode
        updateWifiBlacklistState()
        updateWifiBlacklistSummary()

        // Called last, once the views are bound and filled.
        applyToActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so theme callbacks reach this activity only
        // while it is in the foreground.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the activity when shouldRecreateForScaleChange reports a change, for example
        // after the scale was changed on another screen.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * On API 26 and later, startForegroundService is used because the service may be started from
     * the background. Calling it again while the service runs delivers a new start request rather
     * than a second instance.
     */
    fun updateAutoControlService() {
        val needService = serviceStore.autoControlOnWifi || serviceStore.autoControlOnMobile
        val intent = Intent(this, NetworkAutoControlService::class.java)
        if (needService) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            stopService(intent)
        }
    }

    fun updateWifiBlacklistState() {
        val enabled = autoControlWifiSwitch.isChecked
        wifiBlacklistContainer.isEnabled = enabled
        // Half alpha dims the row to show that it is unavailable.
        wifiBlacklistContainer.alpha = if (enabled) 1.0f else 0.5f
    }

    fun updateWifiBlacklistSummary() {
        val blacklist = serviceStore.networkBlacklist
        val summary = if (blacklist.isNullOrBlank()) {
            "未设置"
        } else {
            // Empty entries are dropped before counting. For example, "a; ;b;" splits into "a", "
            // ", "b" and "", and trimming and filtering leave 2 rules. Text made only of
            // separators counts as unset.
            val items = blacklist.split(";").map { it.trim() }.filter { it.isNotEmpty() }
            if (items.isEmpty()) {
                "未设置"
            } else if (items.size == 1) {
                "已设置 1 个网络规则"
            } else {
                "已设置 ${items.size} 个网络规则"
            }
        }
        wifiBlacklistSummary.text = summary
    }
}
