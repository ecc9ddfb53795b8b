/*
 * Shows and edits the app's network settings, with switches for the VPN, private network bypass,
 * DNS hijacking, bypass, IPv6 and system proxy, plus cards that open dialogs or the per-app access
 * control screen. Each switch listener writes straight into UiStore or ServiceStore, and the
 * stored values are read back into the views at the end of onCreate. Turning off system traffic
 * routing dims and disables every VPN-dependent card. Theme and UI-scale changes recreate the
 * activity unless it was launched with the embedded-tablet extra.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.belnovo.diodos.AccessControlActivity
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.dialog.TunStackModeDialog
import com.belnovo.diodos.dialog.UserAgentDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.model.AccessControlMode
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager

class NetworkSettingsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    lateinit var uiStore: UiStore
    lateinit var serviceStore: ServiceStore

    lateinit var routeSystemTrafficSwitch: Switch
    lateinit var bypassPrivateNetworkSwitch: Switch
    lateinit var dnsHijackingSwitch: Switch
    lateinit var allowBypassSwitch: Switch
    lateinit var allowIpv6Switch: Switch

    lateinit var systemProxyCard: LinearLayout
    lateinit var systemProxySwitch: Switch

    lateinit var tunStackModeCard: LinearLayout
    lateinit var tunStackModeSummary: TextView
    lateinit var accessControlModeCard: LinearLayout
    lateinit var accessControlModeSummary: TextView
    lateinit var accessControlPackagesCard: LinearLayout
    lateinit var userAgentCard: LinearLayout
    lateinit var userAgentSummary: TextView
    lateinit var backButton: View
    /**
     * Holds the cards whose enabled state and alpha follow uiStore.enableVpn; filled once in
     * onCreate and walked by updateVpnDependentViews.
     */
    val vpnDependentViews = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so whatever theme it applies is in place before the layout
        // is inflated.
        ThemeManager.initializeTheme(this)

        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_network_settings)

        uiStore = UiStore(this)
        serviceStore = ServiceStore(this)

        backButton = findViewById(R.id.back_button)
        routeSystemTrafficSwitch = findViewById(R.id.route_system_traffic_switch)
        bypassPrivateNetworkSwitch = findViewById(R.id.bypass_private_network_switch)
        dnsHijackingSwitch = findViewById(R.id.dns_hijacking_switch)
        allowBypassSwitch = findViewById(R.id.allow_bypass_switch)
        allowIpv6Switch = findViewById(R.id.allow_ipv6_switch)
        systemProxySwitch = findViewById(R.id.system_proxy_switch)
        systemProxyCard = findViewById(R.id.system_proxy_card)
        tunStackModeCard = findViewById(R.id.tun_stack_mode_card)
        tunStackModeSummary = findViewById(R.id.tun_stack_mode_summary)
        accessControlModeCard = findViewById(R.id.access_control_mode_card)
        accessControlModeSummary = findViewById(R.id.access_control_mode_summary)
        accessControlPackagesCard = findViewById(R.id.access_control_packages_card)
        userAgentCard = findViewById(R.id.user_agent_card)
        userAgentSummary = findViewById(R.id.user_agent_summary)
        // The system proxy card is still in this list when it is hidden below Q, so its enabled
        // state and alpha keep changing with the VPN switch even while it is gone.
        vpnDependentViews.addAll(
            listOf<LinearLayout>(
                findViewById(R.id.bypass_private_network_card),
                findViewById(R.id.dns_hijacking_card),
                findViewById(R.id.allow_bypass_card),
                findViewById(R.id.allow_ipv6_card),
                systemProxyCard,
                tunStackModeCard,
                accessControlModeCard,
                accessControlPackagesCard,
            ),
        )

        // Below Android Q (API 29) the system proxy option is hidden rather than just disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            systemProxyCard.visibility = View.GONE
        }

        backButton.setOnClickListener { finish() }

        // This switch writes to UiStore while the other switches write to ServiceStore, and it is
        // the only switch that refreshes the dependent cards.
        routeSystemTrafficSwitch.setOnCheckedChangeListener { _, isChecked ->
            uiStore.enableVpn = isChecked
            updateVpnDependentViews()
        }

        bypassPrivateNetworkSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.bypassPrivateNetwork = isChecked
        }

        dnsHijackingSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.dnsHijacking = isChecked
        }

        allowBypassSwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.allowBypass = isChecked
        }

        allowIpv6Switch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.allowIpv6 = isChecked
        }

        systemProxySwitch.setOnCheckedChangeListener { _, isChecked ->
            serviceStore.systemProxy = isChecked
        }

        tunStackModeCard.setOnClickListener {
            // The callback saves the chosen mode first and then refreshes the summary, so the
            // label always reflects the stored value.
            TunStackModeDialog(this, serviceStore.tunStackMode) {
                serviceStore.tunStackMode = it
                updateSummaries()
            }.show()
        }

        accessControlModeCard.setOnClickListener {
            LanguageDialog(this, serviceStore.accessControlMode, {
                serviceStore.accessControlMode = it
                updateSummaries()
            }, 2).show()
        }

        accessControlPackagesCard.setOnClickListener {
            startActivity(Intent(this, AccessControlActivity::class.java))
        }

        userAgentCard.setOnClickListener {
            // The new value is saved to both stores before it is pushed to the native core, so a
            // failed native call is only logged and the saved setting stays.
            UserAgentDialog(this, uiStore.userAgent) { ua ->
                uiStore.userAgent = ua
                serviceStore.userAgent = ua
                // The summary is read back from uiStore rather than taken from ua, so it shows
                // exactly what the store holds.
                userAgentSummary.text = uiStore.userAgent
                try {
                    Bridge.nativeSetUserAgent(ua)
                } catch (e: Exception) {
                    Log.e("NetworkSettings", "Failed to update User-Agent in core", e)
                }
            }.show()
        }

        // The listeners are already attached, so any switch whose stored value differs from the
        // layout default fires its listener here and writes that same value back to the store.
        routeSystemTrafficSwitch.isChecked = uiStore.enableVpn
        bypassPrivateNetworkSwitch.isChecked = serviceStore.bypassPrivateNetwork
        dnsHijackingSwitch.isChecked = serviceStore.dnsHijacking
        allowBypassSwitch.isChecked = serviceStore.allowBypass
        allowIpv6Switch.isChecked = serviceStore.allowIpv6
        systemProxySwitch.isChecked = serviceStore.systemProxy
        updateSummaries()
        userAgentSummary.text = uiStore.userAgent
        // Runs after routeSystemTrafficSwitch is set, so the cards match the stored VPN flag even
        // when setting the switch did not fire its listener.
        updateVpnDependentViews()

        applyToActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and removing in onPause means only a foreground instance
        // receives theme callbacks.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // The embedded-tablet extra skips this recreate, just as it skips the recreate in
        // onThemeChanged.
        if (shouldRecreateForScaleChange() &&
            !intent.getBooleanExtra("diodos_tablet_settings_embedded", false)
        ) {
            recreate()
        }
    }

    override fun attachBaseContext(base: Context?) {
        if (base == null) {
            super.attachBaseContext(null)
            return
        }
        // The language wrapper is applied first and the UI-scale wrapper wraps its result. A null
        // base is passed straight to super.
        super.attachBaseContext(base.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 处理系统主题变化
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onThemeChanged(isDark: Boolean) {
        // 当主题发生变化时，重启Activity以应用新主题
        if (intent.getBooleanExtra("diodos_tablet_settings_embedded", false)) return
        recreate()
    }

    /**
     * With the VPN off, for example, every card gets isEnabled false and alpha 0.5f, and turning
     * it back on restores 1.0f.
     */
    fun updateVpnDependentViews() {
        val enabled = uiStore.enableVpn
        vpnDependentViews.forEach { view ->
            view.isEnabled = enabled
            view.alpha = if (enabled) 1.0f else 0.5f
        }
    }

    fun updateSummaries() {
        // Any unrecognised mode string, such as an empty one, falls back to the system stack
        // label, the same as "system".
        tunStackModeSummary.text = when (serviceStore.tunStackMode) {
            "system" -> getString(R.string.tun_stack_system)
            "gvisor" -> getString(R.string.tun_stack_gvisor)
            "mips" -> getString(R.string.tun_stack_mips)
            "mixed" -> getString(R.string.tun_stack_mixed)
            else -> getString(R.string.tun_stack_system)
        }
        // Each of the three access control modes maps to its own label with no fallback branch, so
        // a new mode would need its own entry here.
        accessControlModeSummary.text = when (serviceStore.accessControlMode) {
            AccessControlMode.AllowAll -> getString(R.string.allow_all_apps)
            AccessControlMode.AllowSelected -> getString(R.string.allow_selected_apps)
            AccessControlMode.DenySelected -> getString(R.string.deny_selected_apps)
        }
    }
}
