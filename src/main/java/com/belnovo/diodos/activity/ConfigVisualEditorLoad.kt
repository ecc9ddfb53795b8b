/*
 * Loads a profile's YAML off the main thread, turns its root map into general settings, DNS
 * settings and a rule count, then stores them on the activity and refreshes the screen. Each
 * general key sets its has-flag whenever the key is present, even when the value cannot be
 * converted, so presence and value are tracked apart. The DNS block borrows the top-level ipv6
 * value only when it has no map of its own. Untouched copies of the loaded settings are kept
 * beside the editable ones. The linked override is loaded only after the UI is filled, and the
 * loading indicator is cleared on every outcome.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads and parses the profile YAML on [Dispatchers.IO], then shows it in the UI ([ConfigVisualEditorActivity.applyVisualStateToUi]). */
private suspend fun ConfigVisualEditorActivity.loadProfileAndVisualState(uuid: UUID) {
    // A failure from either the IO block or the UI steps ends up in the catch below, so a partly
    // applied state is possible if a UI step throws.
    try {
        val (profile, content, state) = withContext(Dispatchers.IO) {
            val p = profileManager.getProfile(uuid)
            // Missing content becomes an empty string, so parsing still runs; if root comes back
            // null, the apply block sets nothing and every has-flag keeps its default.
            val raw = profileManager.readProfileContent(uuid).orEmpty()
            val root = ConfigVisualEditorActivity.loadRootMap(raw)
            val gl = ConfigVisualEditorActivity.GeneralSettings().apply {
                root?.let { m ->
                    if (m.containsKey("port")) {
                        hasPort = true
                        port = ConfigVisualEditorActivity.parseGeneralSettingsInt("port", m)
                    }
                    if (m.containsKey("socks-port")) {
                        hasSocksPort = true
                        socksPort = ConfigVisualEditorActivity.parseGeneralSettingsInt("socks-port", m)
                    }
                    if (m.containsKey("mixed-port")) {
                        hasMixedPort = true
                        mixedPort =
                            ConfigVisualEditorActivity.parseGeneralSettingsInt("mixed-port", m)
                    }
                    if (m.containsKey("redir-port")) {
                        hasRedirPort = true
                        redirPort =
                            ConfigVisualEditorActivity.parseGeneralSettingsInt("redir-port", m)
                    }
                    if (m.containsKey("tproxy-port")) {
                        hasTproxyPort = true
                        tproxyPort =
                            ConfigVisualEditorActivity.parseGeneralSettingsInt("tproxy-port", m)
                    }
                    if (m.containsKey("bind-address")) {
                        hasBindAddress = true
                        bindAddress =
                            ConfigVisualEditorActivity.parseGeneralSettingsStr("bind-address", m)
                    }
                    // Boolean keys go through yamlBool rather than the parseGeneralSettings
                    // helpers, and list keys through yamlStringList.
                    if (m.containsKey("allow-lan")) {
                        hasAllowLan = true
                        allowLan = ConfigVisualEditorActivity.yamlBool(m["allow-lan"])
                    }
                    if (m.containsKey("lan-allowed-ips")) {
                        hasLanAllowedIps = true
                        lanAllowedIps =
                            ConfigVisualEditorActivity.yamlStringList(m["lan-allowed-ips"])
                    }
                    if (m.containsKey("lan-disallowed-ips")) {
                        hasLanDisallowedIps = true
                        lanDisallowedIps =
                            ConfigVisualEditorActivity.yamlStringList(m["lan-disallowed-ips"])
                    }
                    if (m.containsKey("authentication")) {
                        hasAuthentication = true
                        authentication =
                            ConfigVisualEditorActivity.yamlStringList(m["authentication"])
                    }
                    if (m.containsKey("skip-auth-prefixes")) {
                        hasSkipAuthPrefixes = true
                        skipAuthPrefixes =
                            ConfigVisualEditorActivity.yamlStringList(m["skip-auth-prefixes"])
                    }
                    if (m.containsKey("mode")) {
                        hasMode = true
                        mode = ConfigVisualEditorActivity.parseGeneralSettingsStr("mode", m)
                    }
                    if (m.containsKey("log-level")) {
                        hasLogLevel = true
                        logLevel = ConfigVisualEditorActivity.parseGeneralSettingsStr("log-level", m)
                    }
                    if (m.containsKey("ipv6")) {
                        hasIpv6 = true
                        ipv6 = ConfigVisualEditorActivity.yamlBool(m["ipv6"])
                    }
                    if (m.containsKey("unified-delay")) {
                        hasUnifiedDelay = true
                        unifiedDelay = ConfigVisualEditorActivity.yamlBool(m["unified-delay"])
                    }
                    if (m.containsKey("tcp-concurrent")) {
                        hasTcpConcurrent = true
                        tcpConcurrent = ConfigVisualEditorActivity.yamlBool(m["tcp-concurrent"])
                    }
                    if (m.containsKey("external-controller")) {
                        hasExternalController = true
                        externalController =
                            ConfigVisualEditorActivity.parseGeneralSettingsStr("external-controller", m)
                    }
                    if (m.containsKey("secret")) {
                        hasSecret = true
                        secret = ConfigVisualEditorActivity.parseGeneralSettingsStr("secret", m)
                    }
                    if (m.containsKey("keep-alive-interval")) {
                        hasKeepAliveInterval = true
                        keepAliveInterval =
                            ConfigVisualEditorActivity.parseGeneralSettingsInt("keep-alive-interval", m)
                    }
                    if (m.containsKey("keep-alive-idle")) {
                        hasKeepAliveIdle = true
                        keepAliveIdle =
                            ConfigVisualEditorActivity.parseGeneralSettingsInt("keep-alive-idle", m)
                    }
                    if (m.containsKey("disable-keep-alive")) {
                        hasDisableKeepAlive = true
                        disableKeepAlive =
                            ConfigVisualEditorActivity.yamlBool(m["disable-keep-alive"])
                    }
                    if (m.containsKey("find-process-mode")) {
                        hasFindProcessMode = true
                        findProcessMode =
                            ConfigVisualEditorActivity.parseGeneralSettingsStr("find-process-mode", m)
                    }
                }
            }
            val d = ConfigVisualEditorActivity.DnsSettings()
            // This cast has no element check, so a dns key whose value is a scalar, a list or
            // empty yields null here instead of throwing.
            val dnsMap = root?.get("dns") as? Map<String, Any?>
            if (dnsMap == null) {
                // A dns key with a non-map value makes this true even though no DNS fields are
                // read, while a missing key makes it false; in both cases ipv6 falls back to the
                // top-level value when that was set.
                d.hasDnsBlock = root?.containsKey("dns") == true
                d.ipv6 = gl.ipv6 ?: d.ipv6
            } else {
                d.hasDnsBlock = true
                // Each DNS field is replaced only when the YAML gives a usable value, so a null
                // bool, a blank enhanced-mode or an empty list keeps the DnsSettings default; the
                // top-level ipv6 is ignored in this branch.
                ConfigVisualEditorActivity.yamlBool(dnsMap["enable"])?.let { d.enable = it }
                ConfigVisualEditorActivity.yamlBool(dnsMap["ipv6"])?.let { d.ipv6 = it }
                (dnsMap["enhanced-mode"]?.toString()?.takeIf { it.isNotBlank() })?.let {
                    d.enhancedMode = it
                }
                ConfigVisualEditorActivity.yamlStringList(dnsMap["nameserver"]).takeIf { it.isNotEmpty() }
                    ?.let { d.nameserver = it }
                ConfigVisualEditorActivity.yamlStringList(dnsMap["fallback"]).takeIf { it.isNotEmpty() }
                    ?.let { d.fallback = it }
            }
            // A rule-parsing error becomes a count of 0, so a bad rules section does not abort the
            // whole load or show the error dialog.
            val rulesList = try {
                ConfigParser.parseRules(raw, null).size
            } catch (e: Exception) {
                0
            }
            Triple(p, raw, ConfigVisualEditorActivity.VisualState(gl, d, rulesList))
        }
        // These assignments run back on the caller's context after withContext and complete before
        // applyVisualStateToUi and the override load.
        currentProfile = profile
        originalContent = content
        toolbarTitle.text = profile?.name ?: getString(R.string.config_visual_title)
        generalSettings = state.general
        dnsSettings = state.dns
        // The loaded copies are kept as a baseline apart from the objects the editor changes.
        loadedGeneral = state.general.copy()
        loadedDns = state.dns.copy()
        rulesCount = state.rulesCount
        applyVisualStateToUi()
        loadLinkedOverrideForProfile(uuid)
    } catch (e: Exception) {
        // Cancellation is also caught by the Exception handler; returning here skips the error
        // dialog, and the finally block still runs.
        if (e is CancellationException) {
            Log.d("ConfigVisualEditor", "Visual load cancelled", e)
            return
        }
        Log.e("ConfigVisualEditor", "Failed to load profile content", e)
        showYamlErrorDialog(e)
    } finally {
        // Reached on success, failure and cancellation alike, so the loading indicator never stays
        // on after this call.
        showLoading("")
    }
}
