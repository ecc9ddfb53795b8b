/*
 * Settings the proxy service reads when it starts: the active profile, the VPN options, the
 * auto-control switches and the usage recorder. They live in the "service" preferences, opened in
 * multi-process mode because the app writes them and the background process reads them; once
 * their file exists, each ServiceStore reloads them when it is made.
 */
package com.belnovo.diodos.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovo.diodos.service.model.AccessControlMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class ServiceStore {
    private final SharedPreferences preferences;

    @SuppressWarnings("deprecation")
    public ServiceStore(Context context) {
        // Before the first write there is nothing to reload, and a reload of the absent file that
        // ends after a value was set meanwhile would drop that value.
        int mode = context.getSharedPreferencesPath("service").exists() ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        this.preferences = context.getSharedPreferences("service", mode);
    }

    public UUID getActiveProfile() {
        String value = preferences.getString("active_profile", null);
        return value == null ? null : UUID.fromString(value);
    }

    public void setActiveProfile(UUID value) {
        preferences.edit().putString("active_profile", value == null ? null : value.toString()).apply();
    }

    public boolean getBypassPrivateNetwork() {
        return preferences.getBoolean("bypass_private_network", true);
    }

    public void setBypassPrivateNetwork(boolean value) {
        preferences.edit().putBoolean("bypass_private_network", value).apply();
    }

    public AccessControlMode getAccessControlMode() {
        String value = preferences.getString("access_control_mode", AccessControlMode.AllowAll.name());
        try {
            return AccessControlMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AccessControlMode.AllowAll;
        }
    }

    public void setAccessControlMode(AccessControlMode value) {
        preferences.edit().putString("access_control_mode", value.name()).apply();
    }

    public Set<String> getAccessControlPackages() {
        return Collections.unmodifiableSet(new HashSet<>(preferences.getStringSet("access_control_packages", Collections.emptySet())));
    }

    public void setAccessControlPackages(Set<String> value) {
        preferences.edit().putStringSet("access_control_packages", new HashSet<>(value)).apply();
    }

    public boolean getDnsHijacking() {
        return preferences.getBoolean("dns_hijacking", true);
    }

    public void setDnsHijacking(boolean value) {
        preferences.edit().putBoolean("dns_hijacking", value).apply();
    }

    public boolean getSystemProxy() {
        return preferences.getBoolean("system_proxy", true);
    }

    public void setSystemProxy(boolean value) {
        preferences.edit().putBoolean("system_proxy", value).apply();
    }

    public boolean getAllowBypass() {
        return preferences.getBoolean("allow_bypass", true);
    }

    public void setAllowBypass(boolean value) {
        preferences.edit().putBoolean("allow_bypass", value).apply();
    }

    public boolean getAllowIpv6() {
        return preferences.getBoolean("allow_ipv6", false);
    }

    public void setAllowIpv6(boolean value) {
        preferences.edit().putBoolean("allow_ipv6", value).apply();
    }

    /** One of "system", "gvisor", "mips" or "mixed". */
    public String getTunStackMode() {
        return preferences.getString("tun_stack_mode", "system");
    }

    public void setTunStackMode(String value) {
        preferences.edit().putString("tun_stack_mode", value).apply();
    }

    public boolean getDynamicNotification() {
        return preferences.getBoolean("dynamic_notification", true);
    }

    public void setDynamicNotification(boolean value) {
        preferences.edit().putBoolean("dynamic_notification", value).apply();
    }

    public boolean getAutoControlOnWifi() {
        return preferences.getBoolean("auto_control_on_wifi", false);
    }

    public void setAutoControlOnWifi(boolean value) {
        preferences.edit().putBoolean("auto_control_on_wifi", value).apply();
    }

    public boolean getAutoControlOnMobile() {
        return preferences.getBoolean("auto_control_on_mobile", false);
    }

    public void setAutoControlOnMobile(boolean value) {
        preferences.edit().putBoolean("auto_control_on_mobile", value).apply();
    }

    /** Wi-Fi exclusion rules, separated by semicolons; blank turns exclusion off. */
    public String getNetworkBlacklist() {
        return preferences.getString("network_blacklist", "");
    }

    public void setNetworkBlacklist(String value) {
        preferences.edit().putString("network_blacklist", value).apply();
    }

    public boolean getHideFromRecents() {
        return preferences.getBoolean("hide_from_recents", false);
    }

    public void setHideFromRecents(boolean value) {
        preferences.edit().putBoolean("hide_from_recents", value).apply();
    }

    public boolean getLightweightMode() {
        return preferences.getBoolean("lightweight_mode", false);
    }

    public void setLightweightMode(boolean value) {
        preferences.edit().putBoolean("lightweight_mode", value).apply();
    }

    public String getUserAgent() {
        return preferences.getString("user_agent", "");
    }

    public void setUserAgent(String value) {
        preferences.edit().putString("user_agent", value).apply();
    }

    public boolean getUsageEnabled() {
        return preferences.getBoolean("usage_enabled", true);
    }

    public void setUsageEnabled(boolean value) {
        preferences.edit().putBoolean("usage_enabled", value).apply();
    }

    /** Whether usage is also recorded per domain, host, app, node and rule. */
    public boolean getUsageDetail() {
        return preferences.getBoolean("usage_detail", true);
    }

    public void setUsageDetail(boolean value) {
        preferences.edit().putBoolean("usage_detail", value).apply();
    }

    public int getUsageRetentionDays() {
        return preferences.getInt("usage_retention_days", 30);
    }

    public void setUsageRetentionDays(int value) {
        preferences.edit().putInt("usage_retention_days", value).apply();
    }

    public int getMixedPort() {
        return preferences.getInt("mixed_port", 7890);
    }

    public void setMixedPort(int value) {
        preferences.edit().putInt("mixed_port", value).apply();
    }

    public String getSubscriptionLink() {
        return preferences.getString("subscription_link", null);
    }

    public void setSubscriptionLink(String value) {
        preferences.edit().putString("subscription_link", value).apply();
    }

    public String getDefaultProxy() {
        return preferences.getString("default_proxy", null);
    }

    public void setDefaultProxy(String value) {
        preferences.edit().putString("default_proxy", value).apply();
    }
}
