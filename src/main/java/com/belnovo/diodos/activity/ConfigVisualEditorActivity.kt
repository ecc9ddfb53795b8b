/*
 * Edits the top-level general, advanced and dns settings of one profile's YAML config through a
 * form, writing changes back as targeted line edits rather than re-serializing the whole document.
 * onCreate reads the profile UUID, binds every view and starts loadProfileAndVisualState, which
 * fetches the effective config and parses it into a GeneralSettings and a DnsSettings snapshot
 * plus working copies. applyVisualStateToUi renders the working copies, and
 * collectGeneralSettingsFromUi / collectDnsSettingsFromUi read the views back.
 * applySettingsToContent compares the collected values with the loaded snapshots and rewrites only
 * differing keys in originalContent, which saveCurrentChanges then hands to ProfileManager. The
 * class also holds a YAML diff and merge pair that builds an override patch with `__delete__`
 * markers and `+` list keys.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigParser
import com.belnovo.diodos.util.JsScriptManager
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.util.UUID

/**
 * Keeps two snapshots per settings kind: loadedGeneral/loadedDns record what the content held when
 * last read, while generalSettings/dnsSettings are the working copies the form is drawn from. The
 * line writer compares against the loaded snapshot, so the pair must be refreshed together after
 * every load.
 */
class ConfigVisualEditorActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag for warnings about a bad UUID extra, YAML load failures, the linked override
         * lookup and provider parsing.
         */
        private const val TAG = "ConfigVisualEditor"

        /** Config sections opened by openEntryEditor. */
        private const val KEY_PROXIES = "proxies"
        private const val KEY_PROXY_GROUPS = "proxy-groups"
        private const val KEY_PROXY_PROVIDERS = "proxy-providers"
        private const val KEY_RULE_PROVIDERS = "rule-providers"

        /**
         * Reads through toString, so both `port: 7890` and `port: "7890"` give 7890; `7890.5`
         * gives null.
         */
        internal fun parseGeneralSettingsInt(key: String, map: Map<*, *>): Int? = map[key]?.toString()?.trim()?.toIntOrNull()

        /** Null for an empty string, so `mode: ""` behaves like a missing value. */
        internal fun parseGeneralSettingsStr(key: String, map: Map<*, *>): String? = map[key]?.toString()?.takeIf { it.isNotEmpty() }

        /**
         * Accepts real booleans, numbers and common YAML-style words, and returns null for anything
         * else so callers can tell "absent or unreadable" apart from false. Examples: 0 gives false, 2
         * gives true, " Yes " gives true, "maybe" gives null.
         */
        internal fun yamlBool(value: Any?): Boolean? {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase()) {
                    "true", "yes", "on", "1" -> true
                    "false", "no", "off", "0" -> false
                    else -> null
                }
                else -> null
            }
        }

        /**
         * List items are stringified and trimmed, and blanks and nulls are dropped. A single string is
         * split on commas instead, so "a, b,,c" gives [a, b, c]. Maps, numbers and null give an empty
         * list.
         */
        internal fun yamlStringList(value: Any?): List<String> {
            return when (value) {
                is List<*> -> value.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }
                is String -> value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                else -> emptyList()
            }
        }

        /**
         * A root that is not a mapping (a list, a scalar, or empty content, which loads as null) gives
         * null. Loader exceptions are logged and also give null.
         */
        internal fun loadRootMap(content: String): Map<*, *>? {
            return try {
                val loaded: Any? = ConfigAst.newLoader().load(content)
                loaded as? Map<*, *>
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load yaml", e)
                null
            }
        }
    }

    internal lateinit var profileManager: ProfileManager
    internal lateinit var jsScriptManager: JsScriptManager

    /**
     * Parsed from the "extra_profile_uuid" extra; null when the extra is missing or malformed. In
     * that case onCreate shows a toast and finishes, and every save and navigation path returns
     * early on null.
     */
    internal var profileUuid: UUID? = null
    internal var currentProfile: Profile? = null

    /**
     * Config text last loaded or saved, and the base that applySettingsToContent edits. While it
     * is empty, confirmExit and saveCurrentChanges treat the editor as unchanged and close or
     * report success without writing.
     */
    internal var originalContent: String = ""

    /**
     * Each key pairs a has* flag with its value, so "key present in the YAML" is tracked apart
     * from the value. A key such as `port:` with no usable value keeps has=true and a null value.
     * Keys with has=false are never written back unless the form fills them. The `*` default for
     * bindAddress only applies to a GeneralSettings built with no arguments, and its flag is false
     * there, so it is never written on its own.
     */
    data class GeneralSettings(
        var hasPort: Boolean = false,
        var port: Int? = null,
        var hasSocksPort: Boolean = false,
        var socksPort: Int? = null,
        var hasMixedPort: Boolean = false,
        var mixedPort: Int? = null,
        var hasRedirPort: Boolean = false,
        var redirPort: Int? = null,
        var hasTproxyPort: Boolean = false,
        var tproxyPort: Int? = null,
        var hasBindAddress: Boolean = false,
        var bindAddress: String? = "*",
        var hasAllowLan: Boolean = false,
        var allowLan: Boolean? = null,
        var hasLanAllowedIps: Boolean = false,
        var lanAllowedIps: List<String> = emptyList(),
        var hasLanDisallowedIps: Boolean = false,
        var lanDisallowedIps: List<String> = emptyList(),
        var hasAuthentication: Boolean = false,
        var authentication: List<String> = emptyList(),
        var hasSkipAuthPrefixes: Boolean = false,
        var skipAuthPrefixes: List<String> = emptyList(),
        // mode / log-level
        var hasMode: Boolean = false,
        var mode: String? = null,
        var hasLogLevel: Boolean = false,
        var logLevel: String? = null,
        // ipv6 / unified-delay / tcp-concurrent / controller / keep-alive / find-process-mode
        var hasIpv6: Boolean = false,
        var ipv6: Boolean? = null,
        var hasUnifiedDelay: Boolean = false,
        var unifiedDelay: Boolean? = null,
        var hasTcpConcurrent: Boolean = false,
        var tcpConcurrent: Boolean? = null,
        var hasExternalController: Boolean = false,
        var externalController: String? = null,
        var hasSecret: Boolean = false,
        var secret: String? = null,
        var hasKeepAliveInterval: Boolean = false,
        var keepAliveInterval: Int? = null,
        var hasKeepAliveIdle: Boolean = false,
        var keepAliveIdle: Int? = null,
        var hasDisableKeepAlive: Boolean = false,
        var disableKeepAlive: Boolean? = null,
        var hasFindProcessMode: Boolean = false,
        var findProcessMode: String? = null
    )

    /**
     * hasDnsBlock is true only when the top-level dns value is a mapping. The other defaults
     * (disabled, no IPv6, fake-ip, empty lists) are what the form shows and compares against when
     * the block is absent.
     */
    data class DnsSettings(
        var hasDnsBlock: Boolean = false,
        var enable: Boolean = false,
        var ipv6: Boolean = false,
        var enhancedMode: String = "fake-ip",
        var nameserver: List<String> = emptyList(),
        var fallback: List<String> = emptyList()
    )

    data class VisualState(
        val general: GeneralSettings,
        val dns: DnsSettings,
        val rulesCount: Int,
    )

    /**
     * Baseline snapshots: applyGeneralSettingsToLines skips a key whose new value equals the value
     * here, and changedDnsValues compares the dns settings with loadedDns. Both are refreshed
     * after each load in loadProfileAndVisualState and onRestart.
     */
    internal var loadedGeneral: GeneralSettings = GeneralSettings()
    internal var loadedDns: DnsSettings = DnsSettings()

    /**
     * Working copies read by applyVisualStateToUi. The collect*FromUi methods receive them as the
     * existing state, which decides which has* flags stay set.
     */
    internal var generalSettings: GeneralSettings = GeneralSettings()
    internal var dnsSettings: DnsSettings = DnsSettings()

    // Views
    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var linkedOverrideButton: View
    private lateinit var linkedOverrideIcon: ImageView
    private lateinit var saveButton: View
    internal lateinit var toolbarTitle: TextView

    /**
     * First enabled script whose linkedProfileNames contains this profile's name. It only drives
     * the alpha of the badge icon.
     */
    internal var linkedOverrideScript: JsScript? = null
    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView

    // General fields
    internal lateinit var portInput: TextInputEditText
    internal lateinit var socksPortInput: TextInputEditText
    internal lateinit var mixedPortInput: TextInputEditText
    internal lateinit var redirPortInput: TextInputEditText
    internal lateinit var tproxyPortInput: TextInputEditText
    private lateinit var bindAddressInput: TextInputEditText
    private lateinit var allowLanRow: View
    private lateinit var allowLanSwitch: Switch
    private lateinit var lanAllowedLayout: TextInputLayout
    private lateinit var lanDisallowedLayout: TextInputLayout
    private lateinit var authLayout: TextInputLayout
    private lateinit var skipAuthLayout: TextInputLayout
    private lateinit var lanAllowedEdit: TextInputEditText
    private lateinit var lanDisallowedEdit: TextInputEditText
    private lateinit var authEdit: TextInputEditText
    private lateinit var skipAuthEdit: TextInputEditText

    private lateinit var generalSectionHeader: View
    private lateinit var generalToggleButton: ImageView
    /** When false, collapse general inputs that the user has not populated yet. */
    internal var showAllGeneralFields: Boolean = false

    private lateinit var advancedSectionHeader: View
    private lateinit var advancedToggleButton: ImageView
    /** When false, collapse advanced inputs that the user has not populated yet. */
    internal var showAllAdvancedFields: Boolean = false

    // Advanced toggles / pickers
    private lateinit var modeRow: View
    internal lateinit var modeValueText: TextView
    private lateinit var logLevelRow: View
    internal lateinit var logLevelValueText: TextView
    private lateinit var ipv6Row: View
    private lateinit var ipv6Switch: Switch
    private lateinit var unifiedDelayRow: View
    private lateinit var unifiedDelaySwitch: Switch
    private lateinit var tcpConcurrentRow: View
    private lateinit var tcpConcurrentSwitch: Switch
    private lateinit var disableKeepAliveRow: View

    private lateinit var keepAliveIntervalLayout: TextInputLayout
    private lateinit var keepAliveIdleLayout: TextInputLayout
    private lateinit var findProcessModeLayout: TextInputLayout
    private lateinit var externalControllerLayout: TextInputLayout
    private lateinit var secretLayout: TextInputLayout

    private lateinit var externalControllerInput: TextInputEditText
    private lateinit var secretInput: TextInputEditText
    private lateinit var keepAliveIntervalInput: TextInputEditText
    private lateinit var keepAliveIdleInput: TextInputEditText
    private lateinit var disableKeepAliveSwitch: Switch
    private lateinit var findProcessModeInput: TextInputEditText

    // DNS fields
    private lateinit var dnsEnableRow: View
    private lateinit var dnsEnableSwitch: Switch
    private lateinit var dnsIpv6Row: View
    private lateinit var dnsIpv6Switch: Switch
    private lateinit var dnsModeRow: View
    internal lateinit var dnsModeValueText: TextView


    private lateinit var dnsNameserverLayout: TextInputLayout
    private lateinit var dnsFallbackLayout: TextInputLayout
    private lateinit var dnsNameserverInput: TextInputEditText
    private lateinit var dnsFallbackInput: TextInputEditText
    private lateinit var dnsToggleButton: ImageView
    /** When false, collapse DNS fields that the user has not populated yet. */
    internal var showAllDnsFields: Boolean = false

    // Dividers (shown between visible rows)
    private lateinit var dividerMode: View
    private lateinit var dividerLogLevel: View
    private lateinit var dividerIpv6: View
    private lateinit var dividerUnifiedDelay: View
    private lateinit var dividerTcpConcurrent: View
    private lateinit var dividerTcpDisableKeepAlive: View
    private lateinit var dividerDnsEnable: View
    private lateinit var dividerDnsIpv6: View
    private lateinit var dividerDnsMode: View
    private lateinit var dividerAllowLan: View

    /**
     * Values chosen in the picker dialogs. Unlike text inputs they live in fields, not views, so
     * collectGeneralSettingsFromUi and collectDnsSettingsFromUi read them directly.
     * applyVisualStateToUi resets the mode and log level from generalSettings on every render.
     */
    internal var currentMode: String = "rule"
    internal var currentLogLevel: String = "info"
    internal var currentDnsMode: String = "fake-ip"

    // Entry counters + navigation
    private lateinit var proxiesCountText: TextView
    private lateinit var openProxiesButton: View
    internal lateinit var rulesCountText: TextView
    private lateinit var openRulesButton: View
    private lateinit var groupsCountText: TextView
    private lateinit var openGroupsButton: View
    private lateinit var providersSectionTitle: TextView
    private lateinit var providersCard: View
    private lateinit var proxyProvidersCountText: TextView
    private lateinit var ruleProvidersCountText: TextView
    private lateinit var openProxyProvidersButton: View
    private lateinit var openRuleProvidersButton: View
    /**
     * Size of ConfigParser's rules list for the current content. It is 0 when parsing throws, and
     * then the default rules label is shown.
     */
    internal var rulesCount: Int = 0


    /**
     * Applies the language wrapper first and the UI scale wrapper on top of it. A null base is
     * passed straight to the superclass with no wrapping.
     */
    override fun attachBaseContext(newBase: Context?) {
        val context = newBase ?: run {
            super.attachBaseContext(null)
            return
        }
        val localized = context.applyLanguageCompatible()
        super.attachBaseContext(localized.applyUiScaleCompatible())
    }

    /**
     * Theme and window flags are set before setContentView so the first layout pass already uses
     * them. finish() below only schedules closing, so onCreate keeps running. All lateinit views
     * and listeners are still bound, and only the load step is skipped when the UUID is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_config_visual_editor)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        profileManager = ProfileManager.getInstance(this)
        jsScriptManager = JsScriptManager.getInstance(this)

        // UUID.fromString throws on malformed text. That is logged and treated like a missing
        // extra, so both cases take the same invalid-profile path below.
        val profileUuidString = intent.getStringExtra("extra_profile_uuid")
        profileUuid = try {
            profileUuidString?.let { UUID.fromString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Invalid profile uuid: $profileUuidString", e)
            null
        }

        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            finish()
        }

        rootContainer = findViewById(R.id.config_visual_root)
        backButton = findViewById(R.id.back_button)
        linkedOverrideButton = findViewById(R.id.btn_linked_override)
        linkedOverrideIcon = findViewById(R.id.icon_linked_override)
        saveButton = findViewById(R.id.btn_save)
        toolbarTitle = findViewById(R.id.toolbar_title)

        // General fields
        portInput = findViewById(R.id.input_port)
        socksPortInput = findViewById(R.id.input_socks_port)
        mixedPortInput = findViewById(R.id.input_mixed_port)
        redirPortInput = findViewById(R.id.input_redir_port)
        tproxyPortInput = findViewById(R.id.input_tproxy_port)
        bindAddressInput = findViewById(R.id.input_bind_address)
        allowLanRow = findViewById(R.id.row_allow_lan)
        allowLanSwitch = findViewById(R.id.switch_allow_lan)
        lanAllowedLayout = findViewById(R.id.input_lan_allowed_layout)
        lanDisallowedLayout = findViewById(R.id.input_lan_disallowed_layout)
        authLayout = findViewById(R.id.input_authentication_layout)
        skipAuthLayout = findViewById(R.id.input_skip_auth_prefixes_layout)
        lanAllowedEdit = findViewById(R.id.input_lan_allowed)
        lanDisallowedEdit = findViewById(R.id.input_lan_disallowed)
        authEdit = findViewById(R.id.input_authentication)
        skipAuthEdit = findViewById(R.id.input_skip_auth_prefixes)

        generalSectionHeader = findViewById(R.id.general_section_header)
        generalToggleButton = findViewById(R.id.btn_toggle_general_fields)
        // The toggle icons are set right after binding from the show-all flags, which start false,
        // so the collapsed icon and description show before any data loads.
        updateGeneralToggleIcon()

        // Advanced fields
        advancedSectionHeader = findViewById(R.id.advanced_section_header)
        advancedToggleButton = findViewById(R.id.btn_toggle_advanced_fields)
        updateAdvancedToggleIcon()
        applyAccentSaveButtonTheme()
        modeRow = findViewById(R.id.row_mode)
        modeValueText = findViewById(R.id.text_mode_value)
        logLevelRow = findViewById(R.id.row_log_level)
        logLevelValueText = findViewById(R.id.text_log_level_value)
        ipv6Row = findViewById(R.id.row_ipv6)
        ipv6Switch = findViewById(R.id.switch_ipv6)
        unifiedDelayRow = findViewById(R.id.row_unified_delay)
        unifiedDelaySwitch = findViewById(R.id.switch_unified_delay)
        tcpConcurrentRow = findViewById(R.id.row_tcp_concurrent)
        tcpConcurrentSwitch = findViewById(R.id.switch_tcp_concurrent)
        disableKeepAliveRow = findViewById(R.id.row_disable_keep_alive)

        keepAliveIntervalLayout = findViewById(R.id.input_keep_alive_interval_layout)
        keepAliveIdleLayout = findViewById(R.id.input_keep_alive_idle_layout)
        findProcessModeLayout = findViewById(R.id.input_find_process_mode_layout)
        externalControllerLayout = findViewById(R.id.input_external_controller_layout)
        secretLayout = findViewById(R.id.input_secret_layout)

        externalControllerInput = findViewById(R.id.input_external_controller)
        secretInput = findViewById(R.id.input_secret)
        keepAliveIntervalInput = findViewById(R.id.input_keep_alive_interval)
        keepAliveIdleInput = findViewById(R.id.input_keep_alive_idle)
        disableKeepAliveSwitch = findViewById(R.id.switch_disable_keep_alive)
        findProcessModeInput = findViewById(R.id.input_find_process_mode)

        // DNS fields
        dnsEnableRow = findViewById(R.id.row_dns_enable)
        dnsEnableSwitch = findViewById(R.id.switch_dns_enable)
        dnsIpv6Row = findViewById(R.id.row_dns_ipv6)
        dnsIpv6Switch = findViewById(R.id.switch_dns_ipv6)
        dnsModeRow = findViewById(R.id.row_dns_mode)
        dnsModeValueText = findViewById(R.id.text_dns_mode_value)


        dnsNameserverLayout = findViewById(R.id.input_dns_nameserver_layout)
        dnsFallbackLayout = findViewById(R.id.input_dns_fallback_layout)
        dnsNameserverInput = findViewById(R.id.input_dns_nameserver)
        dnsFallbackInput = findViewById(R.id.input_dns_fallback)
        dnsToggleButton = findViewById(R.id.btn_toggle_dns_fields)

        // Dividers
        dividerMode = findViewById(R.id.divider_mode)
        dividerLogLevel = findViewById(R.id.divider_log_level)
        dividerIpv6 = findViewById(R.id.divider_ipv6)
        dividerUnifiedDelay = findViewById(R.id.divider_unified_delay)
        dividerTcpConcurrent = findViewById(R.id.divider_tcp_concurrent)
        dividerTcpDisableKeepAlive = findViewById(R.id.divider_tcp_disable_keep_alive)
        dividerDnsEnable = findViewById(R.id.divider_dns_enable)
        dividerDnsIpv6 = findViewById(R.id.divider_dns_ipv6)
        dividerDnsMode = findViewById(R.id.divider_dns_mode)
        dividerAllowLan = findViewById(R.id.divider_allow_lan)

        // Navigation rows
        proxiesCountText = findViewById(R.id.text_proxies_count)
        openProxiesButton = findViewById(R.id.btn_open_proxies_editor)
        rulesCountText = findViewById(R.id.text_rules_count)
        openRulesButton = findViewById(R.id.btn_open_rules_preview)
        groupsCountText = findViewById(R.id.text_groups_count)
        openGroupsButton = findViewById(R.id.btn_open_groups_editor)
        providersSectionTitle = findViewById(R.id.text_providers_section)
        providersCard = findViewById(R.id.card_providers)
        proxyProvidersCountText = findViewById(R.id.text_proxy_providers_count)
        ruleProvidersCountText = findViewById(R.id.text_rule_providers_count)
        openProxyProvidersButton = findViewById(R.id.btn_open_proxy_providers)
        openRuleProvidersButton = findViewById(R.id.btn_open_rule_providers)

        loadingOverlay = findViewById(R.id.visual_loading_overlay)
        loadingMessage = findViewById(R.id.visual_loading_message)

        // The listener returns the insets untouched, so the root consumes nothing and child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            insets
        }
        rootContainer.requestApplyInsets()

        backButton.setOnClickListener {
            confirmExit()
        }

        // System back uses the same confirmExit path as the toolbar button, so unsaved form edits
        // are detected either way.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })
        // Offers to create the linked override, or to delete it when one exists.
        linkedOverrideButton.setOnClickListener(ConfigVisualEditorClickListener(this, 11))

        saveButton.setOnClickListener {
            onSaveClicked()
        }

        modeRow.setOnClickListener {
            showModeDialog()
        }

        logLevelRow.setOnClickListener {
            showLogLevelDialog()
        }

        dnsModeRow.setOnClickListener {
            showDnsModeDialog()
        }

        // Every navigation button goes through saveCurrentChanges first. The child editor is
        // opened only once the save has reported success, so it reads the file after the form's
        // edits are applied.
        openProxiesButton.setOnClickListener {
            openEntryEditor(KEY_PROXIES, R.string.proxy_editor_title)
        }
        openRulesButton.setOnClickListener {
            openRulePreview()
        }
        openGroupsButton.setOnClickListener {
            openEntryEditor(KEY_PROXY_GROUPS, R.string.group_editor_title)
        }
        openProxyProvidersButton.setOnClickListener {
            openEntryEditor(KEY_PROXY_PROVIDERS, R.string.provider_editor_title)
        }
        openRuleProvidersButton.setOnClickListener {
            openEntryEditor(KEY_RULE_PROVIDERS, R.string.provider_editor_title)
        }

        // Each eye toggle flips its show-all flag and redraws the whole form. applyVisualStateToUi
        // also refreshes the toggle icons and rebuilds field text from the working copies.
        generalToggleButton.setOnClickListener {
            showAllGeneralFields = !showAllGeneralFields
            applyVisualStateToUi()
        }

        advancedToggleButton.setOnClickListener {
            showAllAdvancedFields = !showAllAdvancedFields
            applyVisualStateToUi()
        }

        dnsToggleButton.setOnClickListener {
            showAllDnsFields = !showAllDnsFields
            applyVisualStateToUi()
        }

        // Loading only starts with a valid UUID. With a null UUID the activity is already
        // finishing, and the views stay bound but empty.
        val uuid = profileUuid
        if (uuid != null) {
            showLoading(getString(R.string.config_editor_loading))
            loadProfileAndVisualState(uuid)
        }

        applyToActivity(this)
    }


    /**
     * Runs when the activity returns to the foreground, for example after a child editor that may
     * have changed the file. It rechecks the override badge, then rereads the effective config and
     * rebuilds both snapshot pairs, the rule count and the form. lifecycleScope runs on the main
     * thread, so the view updates here need no dispatcher switch.
     */
    override fun onRestart() {
        super.onRestart()
        val uuid = profileUuid ?: return
        lifecycleScope.launch {
            // Refresh linked override badge state
            loadLinkedOverrideForProfile(uuid)
            // A null effective config leaves the previously loaded state and form untouched.
            val updated = profileManager.getEffectiveConfigForProfile(uuid) ?: return@launch
            // A child editor wrote the file, so the raw editor below has to reload it too.
            if (updated != originalContent) setResult(Activity.RESULT_OK, Intent().putExtra("extra_profile_uuid", uuid.toString()))
            originalContent = updated
            val parsed = parseGeneralSettings(updated)
            loadedGeneral = parsed.copy()
            generalSettings = parsed.copy()
            loadedDns = parseDnsSettings(updated)
            dnsSettings = loadedDns.copy()

            loadAndParseRules(originalContent)
            applyVisualStateToUi()
        }
    }

    /**
     * Recreates the activity when shouldRecreateForScaleChange reports a changed UI scale, so
     * attachBaseContext applies the new scale again.
     */
    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * Waits for ProfileManager to finish initializing before looking up the profile. It then sets
     * the toolbar title, falling back to the generic editor title, and resolves the override badge
     * before reading the effective config. If no config comes back, the activity closes.
     */
    private fun loadProfileAndVisualState(uuid: UUID) {
        lifecycleScope.launch {
            currentProfile = profileManager.getProfile(uuid)
            withContext(Dispatchers.Main) {
                toolbarTitle.text = currentProfile?.name ?: getString(R.string.config_editor_title)
            }

            loadLinkedOverrideForProfile(uuid)
            val raw = profileManager.getEffectiveConfigForProfile(uuid)
            if (raw == null) {
                finish()
                return@launch
            }
            // Snapshot and working copy are separate copy() results. Assigning to the working
            // copy's var fields therefore never changes the baseline that the line writer compares
            // against.
            originalContent = raw
            val parsed = parseGeneralSettings(originalContent)
            loadedGeneral = parsed.copy()
            generalSettings = parsed.copy()
            loadedDns = parseDnsSettings(originalContent)
            dnsSettings = loadedDns.copy()

            loadAndParseRules(originalContent)
            withContext(Dispatchers.Main) {
                applyVisualStateToUi()
                hideLoading()
            }
        }
    }

    /**
     * On the IO dispatcher, finds the first enabled linked override script of the profile. Any
     * exception is logged and clears the script. The badge is always refreshed afterwards on the
     * caller's dispatcher.
     */
    internal suspend fun loadLinkedOverrideForProfile(uuid: UUID) {
        try {
            linkedOverrideScript = withContext(Dispatchers.IO) {
                firstLinkedOverride(this@ConfigVisualEditorActivity, uuid)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load linked override for $uuid", e)
            linkedOverrideScript = null
        }
        updateLinkedOverrideButtonState()
    }

    /**
     * has* flags come from containsKey, so a key present with a null value counts as present.
     * Returns default settings when the content is not a YAML mapping or fails to load.
     */
    private fun parseGeneralSettings(content: String): GeneralSettings {
        val root = loadRootMap(content) ?: return GeneralSettings()

        // Reads through toString, so both `port: 7890` and `port: "7890"` give 7890. `port:
        // 7890.5` gives "7890.5", which toIntOrNull turns into null.
        fun int(key: String, map: Map<*, *>): Int? = parseGeneralSettingsInt(key, map)

        // Returns null for an empty string, so `mode: ""` behaves like a missing value when
        // rendered.
        fun str(key: String, map: Map<*, *>): String? = parseGeneralSettingsStr(key, map)

        return GeneralSettings(
            hasPort = root.containsKey("port"),
            port = int("port", root),
            hasSocksPort = root.containsKey("socks-port"),
            socksPort = int("socks-port", root),
            hasMixedPort = root.containsKey("mixed-port"),
            mixedPort = int("mixed-port", root),
            hasRedirPort = root.containsKey("redir-port"),
            redirPort = int("redir-port", root),
            hasTproxyPort = root.containsKey("tproxy-port"),
            tproxyPort = int("tproxy-port", root),
            hasBindAddress = root.containsKey("bind-address"),
            bindAddress = str("bind-address", root),
            hasAllowLan = root.containsKey("allow-lan"),
            allowLan = yamlBool(root["allow-lan"]),
            hasLanAllowedIps = root.containsKey("lan-allowed-ips"),
            lanAllowedIps = yamlStringList(root["lan-allowed-ips"]),
            hasLanDisallowedIps = root.containsKey("lan-disallowed-ips"),
            lanDisallowedIps = yamlStringList(root["lan-disallowed-ips"]),
            hasAuthentication = root.containsKey("authentication"),
            authentication = yamlStringList(root["authentication"]),
            hasSkipAuthPrefixes = root.containsKey("skip-auth-prefixes"),
            skipAuthPrefixes = yamlStringList(root["skip-auth-prefixes"]),
            hasMode = root.containsKey("mode"),
            mode = str("mode", root),
            hasLogLevel = root.containsKey("log-level"),
            logLevel = str("log-level", root),
            hasIpv6 = root.containsKey("ipv6"),
            ipv6 = yamlBool(root["ipv6"]),
            hasUnifiedDelay = root.containsKey("unified-delay"),
            unifiedDelay = yamlBool(root["unified-delay"]),
            hasTcpConcurrent = root.containsKey("tcp-concurrent"),
            tcpConcurrent = yamlBool(root["tcp-concurrent"]),
            hasExternalController = root.containsKey("external-controller"),
            externalController = str("external-controller", root),
            hasSecret = root.containsKey("secret"),
            secret = str("secret", root),
            hasKeepAliveInterval = root.containsKey("keep-alive-interval"),
            keepAliveInterval = int("keep-alive-interval", root),
            hasKeepAliveIdle = root.containsKey("keep-alive-idle"),
            keepAliveIdle = int("keep-alive-idle", root),
            hasDisableKeepAlive = root.containsKey("disable-keep-alive"),
            disableKeepAlive = yamlBool(root["disable-keep-alive"]),
            hasFindProcessMode = root.containsKey("find-process-mode"),
            findProcessMode = str("find-process-mode", root)
        )
    }

    /**
     * A missing dns key, or a dns value that is not a mapping, gives the defaults with hasDnsBlock
     * false. Inside a block, missing enable/ipv6 become false and a missing enhanced-mode becomes
     * fake-ip.
     */
    private fun parseDnsSettings(content: String): DnsSettings {
        val dns = loadRootMap(content)?.get("dns") as? Map<*, *> ?: return DnsSettings()
        return DnsSettings(
            hasDnsBlock = true,
            enable = yamlBool(dns["enable"]) ?: false,
            ipv6 = yamlBool(dns["ipv6"]) ?: false,
            enhancedMode = dns["enhanced-mode"]?.toString() ?: "fake-ip",
            nameserver = yamlStringList(dns["nameserver"]),
            fallback = yamlStringList(dns["fallback"])
        )
    }

    /**
     * Only the rule count is kept from the parse; any parse failure resets it to 0 instead of
     * keeping the old count.
     */
    private fun loadAndParseRules(content: String) {
        try {
            rulesCount = ConfigParser.parseRules(content, null).size
        } catch (_: Exception) {
            rulesCount = 0
        }
    }

    /**
     * The button itself always stays fully opaque and clickable. Only the icon dims, to 0.45, when
     * no linked script was found.
     */
    internal fun updateLinkedOverrideButtonState() {
        val hasScript = linkedOverrideScript != null
        linkedOverrideButton.alpha = 1f
        linkedOverrideIcon.alpha = if (hasScript) 1f else 0.45f
    }

    /**
     * Returns early once the activity is finishing or destroyed, so no dialog is attached to a
     * dead window. The theme wrapper picks the dark or light style so the dialog matches the
     * current mode.
     */
    internal fun showYamlErrorDialog(e: Throwable) {
        if (isFinishing || isDestroyed) return
        UiStore(this)
        val themeRes = if (ThemeManager.getCurrentIsDarkMode(this)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
        val themedContext = ContextThemeWrapper(this, themeRes)
        LanBackupDialogStyler.showError(
            themedContext,
            getString(R.string.config_editor_yaml_error_title),
            getString(R.string.config_editor_yaml_error_message, e.message ?: ""),
            e.toString()
        )
    }

    /**
     * Builds the content of the linked override script: the difference between the original and the
     * edited config, merged on top of the existing override (if any). Returns null when nothing changed.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun buildLinkedOverrideContent(original: String, edited: String, existingOverride: String?): String? {
        // Any exception while loading, diffing or dumping is logged and turned into null, which
        // callers treat the same as "nothing changed".
        return try {
            val yaml = Yaml()
            // SnakeYAML returns null for an empty document, so an empty original or edited text
            // yields no override.
            val originalMap = yaml.load<Map<String, Any?>>(original) ?: return null
            val editedMap = yaml.load<Map<String, Any?>>(edited) ?: return null
            val diff = diffYamlValue(originalMap, editedMap)
            // diffYamlValue returns null for equal documents. For two maps it can only return null
            // or a map, so the type check guards the cast below.
            if (diff !is Map<*, *> || diff.isEmpty()) return null
            val existingMap: Map<String, Any?> = if (existingOverride != null) {
                // An existing override that fails to parse is replaced by an empty map rather than
                // aborting, so the new diff still gets written.
                runCatching { yaml.load<Map<String, Any?>>(existingOverride) }.getOrNull() ?: emptyMap()
            } else {
                emptyMap()
            }
            // The new diff is layered over the existing override, so earlier edits are kept unless
            // this diff touches the same keys or deletes them.
            val merged = mergeOverrideMaps(existingMap, diff as Map<String, Any?>)
            // The merged override is dumped in block style with two-space indentation.
            val options = DumperOptions()
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
            options.setPrettyFlow(true)
            options.setIndent(2)
            Yaml(options).dump(merged)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to build linked override content", e)
            null
        }
    }

    /**
     * Returns the override patch that turns [before] into [after], or null when both are equal.
     * Removed values are marked with `__delete__: true`; named map lists are diffed item by item.
     */
    @Suppress("UNCHECKED_CAST")
    private fun diffYamlValue(before: Any?, after: Any?): Any? {
        // Kotlin == compares maps and lists structurally, so identical subtrees produce no patch.
        // This is also the recursion's stop case.
        if (before == after) return null
        return when {
            before is Map<*, *> && after is Map<*, *> -> {
                val diff = LinkedHashMap<String, Any?>()
                // Walks the union of both key sets, with null keys dropped and keys turned into
                // strings. A key on only one side is diffed against null, which makes it an
                // addition or a delete marker.
                for (rawKey in (before.keys + after.keys).filterNotNull().toSet()) {
                    val key = rawKey.toString()
                    // Example: proxies [a, b] changed to [b, c, a] records `proxies+: [c]`.
                    // Removals and reordering of plain names produce no patch at all. Lists that
                    // mix in non-strings fall through to the generic recursion.
                    if (key == "proxies") {
                        val oldValue = before[rawKey]
                        val newValue = after[rawKey]
                        if (oldValue is List<*> && newValue is List<*>) {
                            val oldStrings = oldValue.mapNotNull { it as? String }
                            val newStrings = newValue.mapNotNull { it as? String }
                            if (oldStrings.size == oldValue.size && newStrings.size == newValue.size) {
                                // Plain proxy name lists only record appended names.
                                val oldSet = oldStrings.toSet()
                                val added = newStrings.filter { it !in oldSet }
                                if (added.isNotEmpty()) diff["proxies+"] = added
                                continue
                            }
                        }
                    }
                    // Generic case: recurse and keep the child only when it differs.
                    val child = diffYamlValue(before[rawKey], after[rawKey])
                    if (child != null) diff[key] = child
                }
                if (diff.isNotEmpty()) diff else null
            }
            before is List<*> && after is List<*> -> {
                // Both lists must consist only of maps that carry a name. all() is true for an
                // empty list, so [] against a named list is diffed item by item: every after item
                // becomes an addition, every before item a delete marker.
                val namedLists = before.all { it is Map<*, *> && it["name"] != null } &&
                    after.all { it is Map<*, *> && it["name"] != null }
                if (!namedLists) {
                    // Unnamed or mixed lists are replaced wholesale by the new list.
                    return if (before != after) after else null
                }
                // associateBy keeps the last item when names repeat. Items without a name were
                // excluded above, so the empty-string key only arises from a name that stringifies
                // to "".
                val beforeByName = (before as List<Map<*, *>>).associateBy { it["name"]?.toString() ?: "" }
                val afterMaps = after as List<Map<*, *>>
                val changes = ArrayList<Any?>()
                for (item in afterMaps) {
                    val name = item["name"]?.toString() ?: ""
                    // Items whose name is empty cannot be matched or patched later, so they are
                    // skipped.
                    if (name.isEmpty()) continue
                    val previous = beforeByName[name]
                    if (previous == null) {
                        changes.add(item)
                        continue
                    }
                    // Example: before {name: a, port: 1} and after {name: a, port: 2} give the
                    // patch {name: a, port: 2}. The name is put first so mergeOverrideMaps can
                    // match the patch by name.
                    val itemDiff = diffYamlValue(previous, item)
                    if (itemDiff is Map<*, *> && itemDiff.isNotEmpty()) {
                        val patch = linkedMapOf<String, Any?>("name" to name)
                        for ((k, v) in itemDiff) {
                            patch[k.toString()] = v
                        }
                        changes.add(patch)
                    }
                }
                // Names that exist only in before become {name, __delete__: true} entries, which
                // mergeOverrideMaps removes from the target list.
                for (name in beforeByName.keys) {
                    if (name.isNotEmpty() && afterMaps.none { it["name"]?.toString() == name }) {
                        changes.add(linkedMapOf("name" to name, "__delete__" to true))
                    }
                }
                if (changes.isEmpty()) null else changes
            }
            // A value that disappears becomes a delete marker. Any other mismatch, such as a
            // changed scalar, a changed type or a key that is new in after, is replaced by the
            // after value. Example: before {port: 7890, dns: {enable: true}} and after {port:
            // 7891} give {port: 7891, dns: {__delete__: true}}.
            before is Map<*, *> && after == null -> linkedMapOf("__delete__" to true)
            before is List<*> && after == null -> linkedMapOf("__delete__" to true)
            after == null && before != null -> linkedMapOf("__delete__" to true)
            else -> after
        }
    }

    /**
     * Swaps icon, accessibility text and image alpha together, so the dimmed closed eye always
     * means the section is collapsed to the keys present in the config.
     */
    private fun updateGeneralToggleIcon() {
        val iconRes = if (showAllGeneralFields) R.drawable.ic_visibility_on else R.drawable.ic_visibility_off
        generalToggleButton.setImageResource(iconRes)
        generalToggleButton.contentDescription = getString(
            if (showAllGeneralFields) R.string.config_visual_general_toggle_hide else R.string.config_visual_general_toggle_show
        )
        generalToggleButton.imageAlpha = if (showAllGeneralFields) 255 else 178
    }

    private fun updateAdvancedToggleIcon() {
        val iconRes = if (showAllAdvancedFields) R.drawable.ic_visibility_on else R.drawable.ic_visibility_off
        advancedToggleButton.setImageResource(iconRes)
        advancedToggleButton.contentDescription = getString(
            if (showAllAdvancedFields) R.string.config_visual_advanced_toggle_hide
            else R.string.config_visual_advanced_toggle_show
        )
        advancedToggleButton.imageAlpha = if (showAllAdvancedFields) 255 else 178
    }

    /**
     * A general field is shown when the section is expanded or when its key was present in the
     * config.
     */
    private fun shouldShowGeneralField(wasOriginallySet: Boolean): Boolean {
        return showAllGeneralFields || wasOriginallySet
    }

    private fun shouldShowAdvancedField(wasOriginallySet: Boolean): Boolean {
        return showAllAdvancedFields || wasOriginallySet
    }

    /**
     * Redraws every section from generalSettings, dnsSettings, the show-all flags and the counts.
     * It runs after each load and save and on each eye toggle, and it sets both visibility and
     * values, so the form always mirrors the working copies.
     */
    internal fun applyVisualStateToUi() {
        // These layouts are not cached in fields, so they are looked up again on every redraw.
        val generalRow = findViewById<View>(R.id.card_general)
        val portLayout = findViewById<TextInputLayout>(R.id.input_port_layout)
        val socksPortLayout = findViewById<TextInputLayout>(R.id.input_socks_port_layout)
        val mixedPortLayout = findViewById<TextInputLayout>(R.id.input_mixed_port_layout)
        val redirPortLayout = findViewById<TextInputLayout>(R.id.input_redir_port_layout)
        val tproxyPortLayout = findViewById<TextInputLayout>(R.id.input_tproxy_port_layout)
        val bindAddressLayout = findViewById<TextInputLayout>(R.id.input_bind_address_layout)


        val g = generalSettings
        // Only these seven keys decide whether the general card appears while collapsed. A config
        // holding only list keys such as lan-allowed-ips keeps the card hidden until the section
        // is expanded.
        val generalHasAnyVisibleData = g.hasPort ||
                g.hasSocksPort ||
                g.hasMixedPort ||
                g.hasRedirPort ||
                g.hasTproxyPort ||
                g.hasBindAddress ||
                g.hasAllowLan

        // The header always stays visible so the eye toggle is reachable even when the card below
        // it is gone.
        val canToggleGeneral = showAllGeneralFields || generalHasAnyVisibleData

        generalSectionHeader.visibility = View.VISIBLE
        generalRow.visibility = if (canToggleGeneral) View.VISIBLE else View.GONE

        // Hidden fields are cleared so collectGeneralSettingsFromUi sees blank text. Together with
        // has=false, that keeps a key that is absent from the config absent on save.
        if (shouldShowGeneralField(generalSettings.hasPort)) {
            portLayout.visibility = View.VISIBLE
            portInput.setText(g.port?.toString() ?: "")
        } else {
            portLayout.visibility = View.GONE
            portInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasSocksPort)) {
            socksPortLayout.visibility = View.VISIBLE
            socksPortInput.setText(g.socksPort?.toString() ?: "")
        } else {
            socksPortLayout.visibility = View.GONE
            socksPortInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasMixedPort)) {
            mixedPortLayout.visibility = View.VISIBLE
            mixedPortInput.setText(g.mixedPort?.toString() ?: "")
        } else {
            mixedPortLayout.visibility = View.GONE
            mixedPortInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasRedirPort)) {
            redirPortLayout.visibility = View.VISIBLE
            redirPortInput.setText(g.redirPort?.toString() ?: "")
        } else {
            redirPortLayout.visibility = View.GONE
            redirPortInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasTproxyPort)) {
            tproxyPortLayout.visibility = View.VISIBLE
            tproxyPortInput.setText(g.tproxyPort?.toString() ?: "")
        } else {
            tproxyPortLayout.visibility = View.GONE
            tproxyPortInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasBindAddress)) {
            bindAddressLayout.visibility = View.VISIBLE
            bindAddressInput.setText(g.bindAddress ?: "")
        } else {
            bindAddressLayout.visibility = View.GONE
            bindAddressInput.setText("")
        }

        if (shouldShowGeneralField(generalSettings.hasAllowLan)) {
            allowLanRow.visibility = View.VISIBLE
            // A present but unreadable allow-lan value shows as unchecked.
            allowLanSwitch.isChecked = g.allowLan ?: false
        } else {
            allowLanRow.visibility = View.GONE
            allowLanSwitch.isChecked = false
        }

        updateGeneralToggleIcon()

        if (findViewById<View>(R.id.card_general).visibility == View.VISIBLE) {
            dividerAllowLan.visibility = if (allowLanRow.visibility == View.VISIBLE && firstVisibleView() != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            dividerAllowLan.visibility = View.GONE
        }

        // Advanced fields
        val advancedRow = findViewById<View>(R.id.card_advanced)
        // The keep-alive and find-process keys are left out of this check, so a config with only
        // those keys keeps the advanced card hidden until the section is expanded.
        val generalAdvHasAnyVisibleData = g.hasMode ||
                g.hasLogLevel ||
                g.hasIpv6 ||
                g.hasUnifiedDelay ||
                g.hasTcpConcurrent ||
                g.hasExternalController ||
                g.hasSecret
        val canToggleAdvanced = showAllAdvancedFields || generalAdvHasAnyVisibleData
        advancedSectionHeader.visibility = View.VISIBLE
        advancedRow.visibility = if (canToggleAdvanced) View.VISIBLE else View.GONE
        // Mode + log-level
        if (shouldShowAdvancedField(generalSettings.hasMode)) {
            // The mode is lowercased before matching. An unknown value such as "Script" shows the
            // rule label, but currentMode keeps "script", so collecting it later does not count as
            // a change.
            currentMode = g.mode?.lowercase() ?: "rule"
            modeRow.visibility = View.VISIBLE
            modeValueText.text = when (currentMode) {
                "global" -> getString(R.string.config_visual_mode_global)
                "direct" -> getString(R.string.config_visual_mode_direct)
                else -> getString(R.string.config_visual_mode_rule)
            }
        } else {
            modeRow.visibility = View.GONE
            currentMode = "rule"
            modeValueText.text = getString(R.string.config_visual_mode_rule)
        }

        // Same handling as mode: an unknown level shows the info label, while currentLogLevel
        // keeps the lowercased raw value.
        if (shouldShowAdvancedField(generalSettings.hasLogLevel)) {
            currentLogLevel = g.logLevel?.lowercase() ?: "info"
            logLevelRow.visibility = View.VISIBLE
            logLevelValueText.text = when (currentLogLevel) {
                "silent" -> getString(R.string.config_visual_log_silent)
                "error" -> getString(R.string.config_visual_log_error)
                "warning" -> getString(R.string.config_visual_log_warning)
                "info" -> getString(R.string.config_visual_log_info)
                "debug" -> getString(R.string.config_visual_log_debug)
                else -> getString(R.string.config_visual_log_info)
            }
        } else {
            logLevelRow.visibility = View.GONE
            currentLogLevel = "info"
            logLevelValueText.text = getString(R.string.config_visual_log_info)
        }

        // IPv6
        if (shouldShowAdvancedField(generalSettings.hasIpv6)) {
            ipv6Row.visibility = View.VISIBLE
            ipv6Switch.isChecked = g.ipv6 ?: false
        } else {
            ipv6Row.visibility = View.GONE
            ipv6Switch.isChecked = false
        }

        // general list fields
        lanAllowedLayout.visibility =
            if (shouldShowGeneralField(generalSettings.hasLanAllowedIps)) View.VISIBLE else View.GONE
        // List fields are filled even when hidden, one entry per line, matching the lines() split
        // in collectGeneralSettingsFromUi. When the key is absent the list is empty, so the text
        // is empty too.
        lanAllowedEdit.setText(g.lanAllowedIps.joinToString("\n"))
        lanDisallowedLayout.visibility =
            if (shouldShowGeneralField(generalSettings.hasLanDisallowedIps)) View.VISIBLE else View.GONE
        lanDisallowedEdit.setText(g.lanDisallowedIps.joinToString("\n"))
        authLayout.visibility =
            if (shouldShowGeneralField(generalSettings.hasAuthentication)) View.VISIBLE else View.GONE
        authEdit.setText(g.authentication.joinToString("\n"))
        skipAuthLayout.visibility =
            if (shouldShowGeneralField(generalSettings.hasSkipAuthPrefixes)) View.VISIBLE else View.GONE
        skipAuthEdit.setText(g.skipAuthPrefixes.joinToString("\n"))

        // Perf / controller
        if (shouldShowAdvancedField(generalSettings.hasUnifiedDelay)) {
            unifiedDelayRow.visibility = View.VISIBLE
            unifiedDelaySwitch.isChecked = g.unifiedDelay ?: false
        } else {
            unifiedDelayRow.visibility = View.GONE
            unifiedDelaySwitch.isChecked = false
        }

        if (shouldShowAdvancedField(generalSettings.hasTcpConcurrent)) {
            tcpConcurrentRow.visibility = View.VISIBLE
            tcpConcurrentSwitch.isChecked = g.tcpConcurrent ?: false
        } else {
            tcpConcurrentRow.visibility = View.GONE
            tcpConcurrentSwitch.isChecked = false
        }

        keepAliveIntervalLayout.visibility =
            if (shouldShowAdvancedField(generalSettings.hasKeepAliveInterval)) View.VISIBLE else View.GONE
        // The keep-alive and find-process inputs are filled whatever their visibility. With their
        // keys absent the values are null, so the text becomes empty.
        keepAliveIntervalInput.setText(g.keepAliveInterval?.toString() ?: "")

        keepAliveIdleLayout.visibility =
            if (shouldShowAdvancedField(generalSettings.hasKeepAliveIdle)) View.VISIBLE else View.GONE
        keepAliveIdleInput.setText(g.keepAliveIdle?.toString() ?: "")

        disableKeepAliveRow.visibility =
            if (shouldShowAdvancedField(generalSettings.hasDisableKeepAlive)) View.VISIBLE else View.GONE
        disableKeepAliveSwitch.isChecked = g.disableKeepAlive ?: false

        findProcessModeLayout.visibility =
            if (shouldShowAdvancedField(generalSettings.hasFindProcessMode)) View.VISIBLE else View.GONE
        findProcessModeInput.setText(g.findProcessMode ?: "")

        if (shouldShowAdvancedField(generalSettings.hasExternalController)) {
            externalControllerLayout.visibility = View.VISIBLE
            externalControllerInput.setText(g.externalController ?: "")
        } else {
            externalControllerLayout.visibility = View.GONE
            externalControllerInput.setText("")
        }

        if (shouldShowAdvancedField(generalSettings.hasSecret)) {
            secretLayout.visibility = View.VISIBLE
            secretInput.setText(g.secret ?: "")
        } else {
            secretLayout.visibility = View.GONE
            secretInput.setText("")
        }

        updateAdvancedToggleIcon()

        // Each divider appears only when the rows directly above and below it are both visible, so
        // collapsed rows leave no double or dangling lines.
        updateDividerVisibility(dividerMode, modeRow, logLevelRow)
        updateDividerVisibility(dividerLogLevel, logLevelRow, ipv6Row)
        updateDividerVisibility(dividerIpv6, ipv6Row, unifiedDelayRow)
        updateDividerVisibility(dividerUnifiedDelay, unifiedDelayRow, tcpConcurrentRow)

        // Looks for any visible row after tcp-concurrent, so its divider is not tied to one
        // specific next row.
        val tcpRows = firstVisibleView(
            keepAliveIntervalLayout,
            keepAliveIdleLayout,
            disableKeepAliveRow,
            findProcessModeLayout,
            externalControllerLayout,
            secretLayout
        )
        // Example: with tcp-concurrent visible and only secret shown below it, the divider still
        // appears. With all six rows hidden it is removed.
        dividerTcpConcurrent.visibility = if (tcpConcurrentRow.visibility == View.VISIBLE && tcpRows != null) View.VISIBLE else View.GONE

        val tcpRowsAfterDisableKeepAlive = firstVisibleView(
            findProcessModeLayout,
            externalControllerLayout,
            secretLayout
        )
        dividerTcpDisableKeepAlive.visibility =
            if (disableKeepAliveRow.visibility == View.VISIBLE && tcpRowsAfterDisableKeepAlive != null) View.VISIBLE else View.GONE

        // Only the switch and picker rows are padded here. The text-input layouts keep their own
        // spacing.
        updateSectionRowPadding(
            listOf(
                modeRow,
                logLevelRow,
                ipv6Row,
                unifiedDelayRow,
                tcpConcurrentRow,
                disableKeepAliveRow
            )
        )

        // DNS fields
        val dnsTitle = findViewById<TextView>(R.id.text_dns_section_title)
        val dnsCard = findViewById<View>(R.id.card_dns)

        dnsTitle.visibility = View.VISIBLE
        // The DNS card shows when expanded or when the config already has a dns mapping. The
        // section title always stays visible so the toggle remains reachable.
        val canToggleDns = showAllDnsFields || dnsSettings.hasDnsBlock
        dnsCard.visibility = if (canToggleDns) View.VISIBLE else View.GONE

        if (canToggleDns) {
            val d = dnsSettings
            dnsEnableSwitch.isChecked = d.enable
            dnsIpv6Switch.isChecked = d.ipv6
            // fake-ip and redir-host get translated labels. Any other mode is shown as the raw
            // config text, and currentDnsMode keeps its lowercased form.
            currentDnsMode = d.enhancedMode.lowercase()
            dnsModeValueText.text = when (currentDnsMode) {
                "fake-ip" -> getString(R.string.config_visual_dns_mode_fake_ip)
                "redir-host" -> getString(R.string.config_visual_dns_mode_redir_host)
                else -> d.enhancedMode
            }

            // The list inputs are filled only while empty, so text already in them survives
            // redraws caused by the eye toggles.
            if (dnsNameserverInput.text.isNullOrEmpty()) {
                dnsNameserverInput.setText(d.nameserver.joinToString("\n"))
            }
            if (dnsFallbackInput.text.isNullOrEmpty()) {
                dnsFallbackInput.setText(d.fallback.joinToString("\n"))
            }

            updateDividerVisibility(dividerDnsEnable, dnsEnableRow, dnsIpv6Row)
            updateDividerVisibility(dividerDnsIpv6, dnsIpv6Row, dnsModeRow)

            val dnsLists = firstVisibleView(dnsNameserverLayout, dnsFallbackLayout)
            dividerDnsMode.visibility =
                if (dnsModeRow.visibility == View.VISIBLE && dnsLists != null) View.VISIBLE else View.GONE

            updateSectionRowPadding(listOf(dnsEnableRow, dnsIpv6Row, dnsModeRow))
        } else {
            dividerDnsEnable.visibility = View.GONE
            dividerDnsIpv6.visibility = View.GONE
            dividerDnsMode.visibility = View.GONE
        }

        // The DNS toggle reuses the advanced section's show/hide strings for its content
        // description.
        val dnsEyeIcon =
            if (showAllDnsFields) R.drawable.ic_visibility_on else R.drawable.ic_visibility_off
        dnsToggleButton.setImageResource(dnsEyeIcon)
        dnsToggleButton.contentDescription = getString(
            if (showAllDnsFields) R.string.config_visual_advanced_toggle_hide else R.string.config_visual_advanced_toggle_show
        )
        dnsToggleButton.imageAlpha = if (showAllDnsFields) 255 else 178

        // Rules summary
        rulesCountText.text = if (rulesCount > 0) {
            getString(R.string.config_visual_rules_count, rulesCount)
        } else {
            getString(R.string.config_visual_rules_count_default)
        }

        // Proxy, group and provider counts are recomputed from originalContent, the saved text,
        // not from unsaved form values.
        updateSummaryCounts(originalContent)

        // Outlined / text actions use the current theme accent
        val actionButtons = listOfNotNull(
            findViewById<MaterialButton>(R.id.btn_open_proxies_editor),
            findViewById<MaterialButton>(R.id.btn_open_rules_preview),
            findViewById<MaterialButton>(R.id.btn_open_groups_editor),
            findViewById<MaterialButton>(R.id.btn_open_proxy_providers),
            findViewById<MaterialButton>(R.id.btn_open_rule_providers)
        )
        // Accent lookup: theme_color_id from the ui_theme_preferences store is matched against
        // ThemeColor ids, falling back to BLUE for a missing or unknown id. CUSTOM reads its
        // stored light color, with the enum's own light color as the default.
        if (actionButtons.isNotEmpty()) {
            try {
                ThemeManager.getCurrentIsDarkMode(this)
            } catch (_: Exception) { }
            val themePrefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val themeColor =
                themePrefs.getString("theme_color_id", null)?.let { id ->
                    ThemeColor.values().find { it.id == id }
                } ?: ThemeColor.BLUE
            val accentLight =
                if (themeColor == ThemeColor.CUSTOM) {
                    themePrefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }
            val tintStrong = ColorStateList.valueOf(accentLight)
            val tintOutline = ColorStateList.valueOf(accentLight and 0x33FFFFFF)
            for (btn in actionButtons) {
                btn.setTextColor(accentLight)
                btn.strokeColor = tintStrong
                btn.rippleColor = tintOutline
            }
            applyAccentSaveButtonTheme()
        }
    }

    /** Accent save label in the toolbar. */
    private fun applyAccentSaveButtonTheme() {
        // Returns quietly when the layout has no text_save view. It uses the same accent lookup as
        // the action buttons in applyVisualStateToUi.
        val saveText = findViewById<TextView?>(R.id.text_save) ?: return
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) { }
        val themePrefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeColor =
            themePrefs.getString("theme_color_id", null)?.let { id ->
                ThemeColor.values().find { it.id == id }
            } ?: ThemeColor.BLUE
        val accentColor =
            if (themeColor == ThemeColor.CUSTOM) {
                themePrefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
        saveText.setTextColor(accentColor)
    }

    /**
     * Only the two rows' own visibility flags are checked; a hidden parent card is not considered.
     */
    private fun updateDividerVisibility(
        divider: View,
        rowAbove: View,
        rowBelow: View
    ) {
        divider.visibility = if (rowAbove.visibility == View.VISIBLE && rowBelow.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5.0, so 5 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Adds consistent vertical padding for visible rows so the inner card looks “full” when only
     * a subset of fields is shown.
     */
    private fun updateSectionRowPadding(rows: List<View>) {
        // Hidden rows are skipped, so the first visible row gets the smaller top padding even when
        // the first row in the list is gone.
        val visibleRows = rows.filter { it.visibility == View.VISIBLE }
        if (visibleRows.isEmpty()) return

        val firstTop = dpToPx(4)     // small breathing room at top
        val subsequentTop = dpToPx(8)
        val bottomPad = dpToPx(8)

        // Example with rows [mode hidden, log level, ipv6]: log level gets 4dp on top and ipv6
        // 8dp, and both get 8dp at the bottom. Left and right padding stay as they were.
        visibleRows.forEachIndexed { index, view ->
            val top = if (index == 0) firstTop else subsequentTop
            view.setPadding(view.paddingLeft, top, view.paddingRight, bottomPad)
        }
    }

    /**
     * Checks the arguments in order and returns the first one that is VISIBLE. Returns null when
     * none is visible or when called with no arguments.
     */
    private fun firstVisibleView(vararg views: View): View? {
        return views.firstOrNull { it.visibility == View.VISIBLE }
    }


    /**
     * Saves pending form edits without closing. Then, only on success, reads the profile's config
     * content and checks that it parses before opening ConfigRulesPreviewActivity, which receives
     * the profile UUID.
     */
    private fun openRulePreview() {
        val uuid = profileUuid ?: return
        saveCurrentChanges(exitAfterSave = false) { ok ->
            if (!ok) return@saveCurrentChanges
            lifecycleScope.launch {
                // The profile is looked up again after saving so the name and config file come
                // from the stored profile.
                val persisted = profileManager.getProfile(uuid) ?: return@launch
                val content = profileManager.readProfileContent(persisted.uuid).orEmpty()
                val config = try {
                    ConfigParser.parseFullConfig(content)
                } catch (_: Exception) {
                    null
                }
                withContext(Dispatchers.Main) {
                    // A config that ConfigParser rejects only shows a toast; the preview is not
                    // opened.
                    if (config == null) {
                        Toast.makeText(
                            this@ConfigVisualEditorActivity,
                            getString(R.string.rule_preview_parse_failed),
                            Toast.LENGTH_LONG
                        ).show()
                        return@withContext
                    }
                    val intent = Intent(this@ConfigVisualEditorActivity, ConfigRulesPreviewActivity::class.java).apply {
                        putExtra(ConfigEditorActivity.EXTRA_PROFILE_UUID, persisted.uuid.toString())
                    }
                    startActivity(intent)
                }
            }
        }
    }
    /**
     * Like openRulePreview, saves first and opens the child editor only after a successful save.
     * The UUID is passed under ConfigEditorActivity's extra key for every target.
     */
    private fun openEntryEditor(key: String, titleRes: Int) {
        val uuid = profileUuid ?: return
        saveCurrentChanges(exitAfterSave = false) { ok ->
            if (!ok) return@saveCurrentChanges
            // Proxy and rule providers share ConfigProvidersEditorActivity and are told apart by
            // its section extra. Any other key aborts silently.
            val intent = when (key) {
                KEY_PROXIES -> Intent(this, ConfigProxiesEditorActivity::class.java)
                KEY_PROXY_GROUPS -> Intent(this, ConfigGroupsEditorActivity::class.java)
                KEY_PROXY_PROVIDERS -> Intent(this, ConfigProvidersEditorActivity::class.java)
                    .putExtra(ConfigProvidersEditorActivity.EXTRA_SECTION, ConfigProvidersEditorActivity.SECTION_PROXY)
                KEY_RULE_PROVIDERS -> Intent(this, ConfigProvidersEditorActivity::class.java)
                    .putExtra(ConfigProvidersEditorActivity.EXTRA_SECTION, ConfigProvidersEditorActivity.SECTION_RULE)
                else -> return@saveCurrentChanges
            }
            intent.putExtra(ConfigEditorActivity.EXTRA_PROFILE_UUID, uuid.toString())
            startActivity(intent)
        }
    }

    /**
     * The dialog only changes currentMode and the row label. Nothing is written until the next
     * save, which passes currentMode on to collectGeneralSettingsFromUi. Cancel leaves both
     * untouched.
     */
    private fun showModeDialog() {
        val options = arrayOf(
            getString(R.string.config_visual_mode_rule),
            getString(R.string.config_visual_mode_global),
            getString(R.string.config_visual_mode_direct)
        )
        val values = arrayOf("rule", "global", "direct")
        // options and values are parallel arrays. A currentMode outside them, such as a raw
        // "script", preselects index 0 (rule).
        val selected = values.indexOfFirst { it == currentMode }.let { if (it >= 0) it else 0 }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.config_visual_mode_title))
            .setNeutralButton(R.string.cancel) { _, _ -> }
            .setSingleChoiceItems(options, selected) { dialog, which ->
                currentMode = values.getOrNull(which) ?: "rule"
                // A row index outside the arrays falls back to rule for the value and to the first
                // label.
                modeValueText.text = options.getOrNull(which) ?: options.getOrNull(0)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Same pattern as showModeDialog. The list order is info, warning, error, silent, debug, and
     * an unknown current level preselects info.
     */
    private fun showLogLevelDialog() {
        val options = arrayOf(
            getString(R.string.config_visual_log_info),
            getString(R.string.config_visual_log_warning),
            getString(R.string.config_visual_log_error),
            getString(R.string.config_visual_log_silent),
            getString(R.string.config_visual_log_debug)
        )
        // Must stay index-aligned with options above; the selected row's value is taken by its
        // position.
        val values = arrayOf("info", "warning", "error", "silent", "debug")
        val selected = values.indexOfFirst { it == currentLogLevel }.let { if (it >= 0) it else 0 }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.config_visual_log_level_title))
            .setNeutralButton(R.string.cancel) { _, _ -> }
            .setSingleChoiceItems(options, selected) { dialog, which ->
                currentLogLevel = values.getOrNull(which) ?: "info"
                logLevelValueText.text = options.getOrNull(which) ?: options.getOrNull(selected)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Only fake-ip and redir-host can be picked. A config holding another mode preselects fake-ip,
     * and choosing any row replaces the original value.
     */
    private fun showDnsModeDialog() {
        val options = arrayOf(
            getString(R.string.config_visual_dns_mode_fake_ip),
            getString(R.string.config_visual_dns_mode_redir_host)
        )
        val values = arrayOf("fake-ip", "redir-host")
        val selected = values.indexOfFirst { it == currentDnsMode }.let { if (it >= 0) it else 0 }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.config_visual_dns_mode_title))
            .setNeutralButton(R.string.cancel) { _, _ -> }
            .setSingleChoiceItems(options, selected) { dialog, which ->
                currentDnsMode = values.getOrNull(which) ?: "fake-ip"
                dnsModeValueText.text = options.getOrNull(which) ?: options.getOrNull(selected)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Detects unsaved edits by building the text a save would produce and comparing it with
     * originalContent. With no loaded content, or when the build throws, the activity simply
     * finishes. Otherwise DisableAppLockDialog is shown with finish as its callback.
     */
    internal fun confirmExit() {
        val hasChanges = try {
            if (originalContent.isNotEmpty()) {
                val collected = collectGeneralSettingsFromUi(generalSettings)
                val collectedDns = collectDnsSettingsFromUi(dnsSettings)
                // Uses the current working copies as the existing state, the same inputs
                // saveCurrentChanges collects with, so both paths build the same output text.
                applySettingsToContent(originalContent, collected, collectedDns) != originalContent
            } else false
        } catch (_: Exception) {
            false
        }
        if (!hasChanges) {
            finish()
            return
        }
        DisableAppLockDialog(this, { finish() }, 2).show()
    }

    private fun onSaveClicked() {
        saveCurrentChanges(exitAfterSave = true)
    }

    /**
     * Shared by the Save button and the navigation buttons. onComplete receives true when nothing
     * needed writing and the real save result otherwise. exitAfterSave closes the activity only
     * after a successful or no-op save.
     */
    private fun saveCurrentChanges(
        exitAfterSave: Boolean,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        val uuid = profileUuid ?: return
        // Nothing was loaded, so there is nothing to write, and this is reported as success so
        // navigation can continue.
        if (originalContent.isEmpty()) {
            if (exitAfterSave) finish()
            onComplete?.invoke(true)
            return
        }

        val collected = collectGeneralSettingsFromUi(generalSettings)
        generalSettings = collected.copy()

        val collectedDns = collectDnsSettingsFromUi(dnsSettings)
        dnsSettings = collectedDns.copy()

        // The loaded snapshots are the baseline the edits are compared with, so they take the new
        // values only once the text has been written.
        val updated = applySettingsToContent(originalContent, collected, collectedDns)
        // Identical text skips the write, the loading state and the toast, and counts as success.
        if (updated == originalContent) {
            if (exitAfterSave) finish()
            onComplete?.invoke(true)
            return
        }


        showLoading(getString(R.string.config_editor_saving))
        lifecycleScope.launch(Dispatchers.IO) {
            var saved = false
            try {
                // Runs on the IO dispatcher. If saveProfileContent throws, saved stays false and
                // the finally block still hides loading and reports failure on the main thread.
                saved = saveProfileContent(uuid, updated)
            } finally {
                // On success, originalContent becomes the written text, so later change checks and
                // summary counts use it. The callback runs before the optional finish, so
                // navigation can start its child activity first.
                withContext(Dispatchers.Main) {
                    hideLoading()
                    if (saved) {
                        originalContent = updated
                        loadedGeneral = collected.copy()
                        loadedDns = collectedDns.copy()
                        // As attemptSaveCoroutine does, so the raw editor below reloads the text.
                        setResult(Activity.RESULT_OK, Intent().putExtra("extra_profile_uuid", uuid.toString()))
                        showToast(R.string.config_editor_save_success)
                        loadAndParseRules(updated)
                        applyVisualStateToUi()
                    } else {
                        showToast(R.string.config_editor_save_failed)
                    }
                    onComplete?.invoke(saved)
                    if (saved && exitAfterSave) {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * A key ends up present when it was present before or when its input now holds something, and
     * nothing here ever clears a has* flag. Values come from the views, except for the
     * dialog-backed mode and log level.
     */
    internal fun collectGeneralSettingsFromUi(existing: GeneralSettings): GeneralSettings {
        val result = existing.copy()

        val portText = portInput.text?.toString()?.trim()
        if (existing.hasPort || !portText.isNullOrEmpty()) {
            result.hasPort = true
            // Blank or non-numeric text keeps the previous value. Example: existing port 7890 with
            // the field "abc" stays 7890, while "7891" becomes 7891.
            result.port = portText?.toIntOrNull() ?: existing.port
        }

        val socksPortText = socksPortInput.text?.toString()?.trim()
        if (existing.hasSocksPort || !socksPortText.isNullOrEmpty()) {
            result.hasSocksPort = true
            result.socksPort = socksPortText?.toIntOrNull() ?: existing.socksPort
        }

        val mixedPortText = mixedPortInput.text?.toString()?.trim()
        if (existing.hasMixedPort || !mixedPortText.isNullOrEmpty()) {
            result.hasMixedPort = true
            result.mixedPort = mixedPortText?.toIntOrNull() ?: existing.mixedPort
        }

        val redirPortText = redirPortInput.text?.toString()?.trim()
        if (existing.hasRedirPort || !redirPortText.isNullOrEmpty()) {
            result.hasRedirPort = true
            result.redirPort = redirPortText?.toIntOrNull() ?: existing.redirPort
        }

        val tproxyPortText = tproxyPortInput.text?.toString()?.trim()
        if (existing.hasTproxyPort || !tproxyPortText.isNullOrEmpty()) {
            result.hasTproxyPort = true
            result.tproxyPort = tproxyPortText?.toIntOrNull() ?: existing.tproxyPort
        }

        val bindText = bindAddressInput.text?.toString()?.trim()
        if (existing.hasBindAddress || !bindText.isNullOrEmpty()) {
            result.hasBindAddress = true
            // A blank bind address keeps the previous value instead of writing an empty one.
            if (!bindText.isNullOrEmpty()) {
                result.bindAddress = bindText
            }
        }

        // An unchecked switch for a key that is absent stays absent. Checking it adds the key, and
        // when the key exists its value simply follows the switch.
        val allowLanChecked = allowLanSwitch.isChecked
        if (existing.hasAllowLan || allowLanChecked) {
            result.hasAllowLan = true
            result.allowLan = allowLanChecked
        }

        val lanAllowedText = lanAllowedEdit.text?.toString().orEmpty()
        if (existing.hasLanAllowedIps || lanAllowedText.isNotEmpty()) {
            result.hasLanAllowedIps = true
            // Splits on line breaks, trims and drops blanks. Example: "a\n\n b " gives [a, b].
            result.lanAllowedIps = lanAllowedText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }

        val lanDisallowedText = lanDisallowedEdit.text?.toString().orEmpty()
        if (existing.hasLanDisallowedIps || lanDisallowedText.isNotEmpty()) {
            result.hasLanDisallowedIps = true
            result.lanDisallowedIps = lanDisallowedText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }

        val authText = authEdit.text?.toString().orEmpty()
        if (existing.hasAuthentication || authText.isNotEmpty()) {
            result.hasAuthentication = true
            result.authentication = authText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }

        val skipAuthText = skipAuthEdit.text?.toString().orEmpty()
        if (existing.hasSkipAuthPrefixes || skipAuthText.isNotEmpty()) {
            result.hasSkipAuthPrefixes = true
            result.skipAuthPrefixes =
                skipAuthText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }

        // --- Advanced fields ---
        val existingMode = existing.mode?.lowercase() ?: "rule"
        // The mode becomes present when it was present or when the dialog choice differs from the
        // existing mode, which defaults to rule. Example: with no mode key, keeping rule writes
        // nothing, while picking global adds `mode: global`.
        if (existing.hasMode || currentMode != existingMode) {
            result.hasMode = true
            result.mode = currentMode
        }

        val existingLog = existing.logLevel?.lowercase() ?: "info"
        // Same rule as mode, with info as the default level.
        if (existing.hasLogLevel || currentLogLevel != existingLog) {
            result.hasLogLevel = true
            result.logLevel = currentLogLevel
        }

        val ipv6Checked = ipv6Switch.isChecked
        if (existing.hasIpv6 || ipv6Checked) {
            result.hasIpv6 = true
            result.ipv6 = ipv6Checked
        }

        val unifiedChecked = unifiedDelaySwitch.isChecked
        if (existing.hasUnifiedDelay || unifiedChecked) {
            result.hasUnifiedDelay = true
            result.unifiedDelay = unifiedChecked
        }

        val tcpChecked = tcpConcurrentSwitch.isChecked
        if (existing.hasTcpConcurrent || tcpChecked) {
            result.hasTcpConcurrent = true
            result.tcpConcurrent = tcpChecked
        }

        val extText = externalControllerInput.text?.toString()?.trim()
        if (existing.hasExternalController || !extText.isNullOrEmpty()) {
            result.hasExternalController = true
            if (!extText.isNullOrEmpty()) {
                result.externalController = extText
            }
        }

        val secretTextValue = secretInput.text?.toString()?.trim().orEmpty()
        if (existing.hasSecret || secretTextValue.isNotEmpty()) {
            result.hasSecret = true
            if (secretTextValue.isNotEmpty()) {
                result.secret = secretTextValue
            }
        }

        val keepAliveIntervalText = keepAliveIntervalInput.text?.toString()?.trim()
        if (existing.hasKeepAliveInterval || !keepAliveIntervalText.isNullOrEmpty()) {
            result.hasKeepAliveInterval = true
            // Unlike the ports, blank or non-numeric text gives null here. The line writer skips
            // null values, so the existing line stays as it is.
            result.keepAliveInterval = keepAliveIntervalText?.toIntOrNull()
        }

        val keepAliveIdleText = keepAliveIdleInput.text?.toString()?.trim()
        if (existing.hasKeepAliveIdle || !keepAliveIdleText.isNullOrEmpty()) {
            result.hasKeepAliveIdle = true
            result.keepAliveIdle = keepAliveIdleText?.toIntOrNull()
        }

        val disableKeepAliveChecked = disableKeepAliveSwitch.isChecked
        if (existing.hasDisableKeepAlive || disableKeepAliveChecked) {
            result.hasDisableKeepAlive = true
            result.disableKeepAlive = disableKeepAliveChecked
        }

        val findProcessModeText = findProcessModeInput.text?.toString()?.trim().orEmpty()
        if (existing.hasFindProcessMode || findProcessModeText.isNotEmpty()) {
            result.hasFindProcessMode = true
            // May store an empty string. The line writer turns empty into null and skips it, so
            // the key is not written empty.
            result.findProcessMode = findProcessModeText
        }

        return result
    }

    /**
     * Switches and the chosen mode always overwrite the copy. The server lists are replaced only
     * by non-empty input, so clearing a box keeps the old list. hasDnsBlock turns true when the
     * block existed or any value differs from loadedDns.
     */
    internal fun collectDnsSettingsFromUi(existing: DnsSettings): DnsSettings {
        val result = existing.copy()
        result.enable = dnsEnableSwitch.isChecked
        result.ipv6 = dnsIpv6Switch.isChecked
        result.enhancedMode = currentDnsMode

        val nsText = dnsNameserverInput.text?.toString().orEmpty()
        val fbText = dnsFallbackInput.text?.toString().orEmpty()
        val nsList = nsText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val fbList = fbText.lines().map { it.trim() }.filter { it.isNotEmpty() }

        // Only non-empty lists replace the existing ones; an empty box is treated as "keep" rather
        // than "clear".
        if (nsList.isNotEmpty()) result.nameserver = nsList
        if (fbList.isNotEmpty()) result.fallback = fbList

        // Example: no dns block, user turns the enable switch on, enable differs from loadedDns,
        // so hasDnsBlock becomes true and applySettingsToContent creates a new block.
        result.hasDnsBlock = when {
            existing.hasDnsBlock -> true
            result.enable != loadedDns.enable -> true
            result.ipv6 != loadedDns.ipv6 -> true
            result.enhancedMode != loadedDns.enhancedMode -> true
            nsList.isNotEmpty() && nsList != loadedDns.nameserver -> true
            fbList.isNotEmpty() && fbList != loadedDns.fallback -> true
            else -> false
        }

        return result
    }

    /**
     * Returns the index of the first line that is neither blank nor a comment, or lines.size when
     * every line is blank or a comment. Example: ["# header", "", "port: 1"] gives 2.
     */
    private fun findGeneralInsertionIndex(lines: List<String>): Int {
        // Insert scalar settings near the very top (after any leading comments/blank lines).
        for (i in lines.indices) {
            val s = lines[i].trim()
            if (s.isEmpty()) continue
            if (s.startsWith("#")) continue
            return i
        }
        return lines.size
    }

    /**
     * Edits lines in place, one key at a time, comparing each against loadedGeneral. Keys that are
     * unchanged, absent or null are left exactly as they appear in the text.
     */
    private fun applyGeneralSettingsToLines(lines: ArrayList<String>, settings: GeneralSettings) {
        val base = loadedGeneral

        // Use a rolling insertion point to keep scalar settings near the top and in a stable order.
        var lastGeneralInsertionPoint = -1

        // Skips a key that is not set, has a null value, or was already set to the same value. A
        // key that is newly set is always written, even when its value equals the default.
        fun scalar(key: String, wasSet: Boolean, newValue: Any?, oldValue: Any?, oldWasSet: Boolean) {
            if (!wasSet) return
            if (newValue == null) return
            if (oldWasSet && newValue == oldValue) return

            // Booleans and numbers are written as their plain text. Other values go through
            // SnakeYAML in flow style with unlimited width and no line splitting, so quoting and
            // escaping follow YAML rules. The trailing newline and any document-end marker are
            // removed so the result fits on a single `key: value` line.
            val valueStr = when (newValue) {
                is Boolean, is Number -> newValue.toString()
                else -> {
                    // snakeyaml renders strings/enums nicely
                    val options = DumperOptions()
                    options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW)
                    options.setWidth(Int.MAX_VALUE)
                    options.setSplitLines(false)
                    Yaml(options).dump(newValue.toString()).trimEnd('\n').removeSuffix("\n...").trimEnd()
                }
            }

            // The first written key starts from the top of the content. Each later one goes one
            // line past the highest index replaceTopLevel has returned so far, so newly inserted
            // keys appear in call order. Example: port lands at 0, then socks-port is offered
            // index 1.
            val insertAt = if (lastGeneralInsertionPoint >= 0) lastGeneralInsertionPoint + 1 else findGeneralInsertionIndex(lines)
            val replaced = replaceTopLevel(lines, key, listOf("$key: $valueStr"), insertAt)
            // Next scalar replacement should start after the previous one to keep placement stable.
            if (lastGeneralInsertionPoint < replaced) lastGeneralInsertionPoint = replaced
        }

        // Unlike scalar, an empty list is not skipped; a cleared list whose key was set is still
        // rendered and written. The insertion point is taken directly from the last call rather
        // than only moving forward.
        fun list(key: String, wasSet: Boolean, newList: List<String>, oldList: List<String>, oldWasSet: Boolean) {
            if (!wasSet) return
            if (oldWasSet && newList == oldList) return

            val cleaned = newList.map { it.trim() }.filter { it.isNotEmpty() }
            val rendered = renderEntry(key, cleaned, "")
            val insertAt = if (lastGeneralInsertionPoint >= 0) lastGeneralInsertionPoint + 1 else findGeneralInsertionIndex(lines)
            lastGeneralInsertionPoint = replaceTopLevel(lines, key, rendered, insertAt)
        }

        // Apply general settings as targeted replacements (do NOT rewrite whole YAML)
        scalar("port", settings.hasPort, settings.port, base.port, base.hasPort)
        scalar("socks-port", settings.hasSocksPort, settings.socksPort, base.socksPort, base.hasSocksPort)
        scalar("mixed-port", settings.hasMixedPort, settings.mixedPort, base.mixedPort, base.hasMixedPort)
        scalar("redir-port", settings.hasRedirPort, settings.redirPort, base.redirPort, base.hasRedirPort)
        scalar("tproxy-port", settings.hasTproxyPort, settings.tproxyPort, base.tproxyPort, base.hasTproxyPort)
        // ifEmpty turns a blank string into null, and scalar skips null, so an empty bind address
        // is never written.
        scalar("bind-address", settings.hasBindAddress, settings.bindAddress?.ifEmpty { null }, base.bindAddress, base.hasBindAddress)
        scalar("allow-lan", settings.hasAllowLan, settings.allowLan, base.allowLan, base.hasAllowLan)

        list("lan-allowed-ips", settings.hasLanAllowedIps, settings.lanAllowedIps, base.lanAllowedIps, base.hasLanAllowedIps)
        list("lan-disallowed-ips", settings.hasLanDisallowedIps, settings.lanDisallowedIps, base.lanDisallowedIps, base.hasLanDisallowedIps)
        list("authentication", settings.hasAuthentication, settings.authentication, base.authentication, base.hasAuthentication)
        list("skip-auth-prefixes", settings.hasSkipAuthPrefixes, settings.skipAuthPrefixes, base.skipAuthPrefixes, base.hasSkipAuthPrefixes)

        // The baseline mode and log level are lowercased for comparison because the form stores
        // lowercase. "Rule" in the file and "rule" in the form count as unchanged, so the line
        // keeps its casing.
        scalar("mode", settings.hasMode, settings.mode, base.mode?.lowercase(), base.hasMode)
        scalar("log-level", settings.hasLogLevel, settings.logLevel, base.logLevel?.lowercase(), base.hasLogLevel)

        scalar("ipv6", settings.hasIpv6, settings.ipv6, base.ipv6, base.hasIpv6)
        scalar("unified-delay", settings.hasUnifiedDelay, settings.unifiedDelay, base.unifiedDelay, base.hasUnifiedDelay)
        scalar("tcp-concurrent", settings.hasTcpConcurrent, settings.tcpConcurrent, base.tcpConcurrent, base.hasTcpConcurrent)

        scalar("external-controller", settings.hasExternalController, settings.externalController?.ifEmpty { null }, base.externalController, base.hasExternalController)
        scalar("secret", settings.hasSecret, settings.secret?.ifEmpty { null }, base.secret, base.hasSecret)
        scalar("keep-alive-interval", settings.hasKeepAliveInterval, settings.keepAliveInterval, base.keepAliveInterval, base.hasKeepAliveInterval)
        scalar("keep-alive-idle", settings.hasKeepAliveIdle, settings.keepAliveIdle, base.keepAliveIdle, base.hasKeepAliveIdle)
        scalar("disable-keep-alive", settings.hasDisableKeepAlive, settings.disableKeepAlive, base.disableKeepAlive, base.hasDisableKeepAlive)
        scalar("find-process-mode", settings.hasFindProcessMode, settings.findProcessMode?.ifEmpty { null }, base.findProcessMode, base.hasFindProcessMode)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun applySettingsToContent(content: String, settings: GeneralSettings, dnsSettings: DnsSettings): String {
        // lines() turns empty content into [""], which is cleared so an empty document starts with
        // no lines instead of one blank line.
        val out = ArrayList(content.lines())
        if (out.size == 1 && out.firstOrNull().isNullOrEmpty()) {
            out.clear()
        }

        // General keys are written first, so the dns boundary search below sees the lines as they
        // are after those edits.
        applyGeneralSettingsToLines(out, settings)

        // DNS block: merge DNS changes into the existing top-level `dns:` mapping.
        // Important: do not move/replace the whole `dns:` block, so the original key order is preserved.
        val dnsChanges = changedDnsValues(dnsSettings, loadedDns)
        // The new-block position is the first line whose text, with leading spaces and trailing
        // comments removed, starts with one of these section keys. Without one, the block goes at
        // the end.
        val proxySectionStartIndexCandidate = run {
            val markers = listOf("proxy-groups:", "proxy-providers:", "rule-providers:", "rules:")
            val idx = out.indexOfFirst { line ->
                val t = line.trimStart().substringBefore('#').trimEnd()
                markers.any { m -> t.startsWith(m) }
            }
            if (idx >= 0) idx else out.size
        }

        var dnsMergedInPlace = true
        if (dnsChanges.isNotEmpty()) {
            // A negative index means there is no top-level dns key, so a fresh block is built
            // instead of merging.
            val dnsKeyIndex = findTopLevel("dns", out)
            if (dnsKeyIndex < 0) {
                // No dns: key yet; create a minimal block.
                val newDnsBlock = mutableListOf<String>()
                // New blocks always use two-space child indentation. Null values are skipped so no
                // empty entries are created.
                newDnsBlock.add("dns:")
                dnsChanges.forEach { (key, value) ->
                    if (value != null) newDnsBlock.addAll(renderEntry(key, value, "  "))
                }
                val insertAt = proxySectionStartIndexCandidate.coerceIn(0, out.size)
                out.addAll(insertAt, newDnsBlock)
            } else {
                val keyLine = out[dnsKeyIndex]
                // Takes the text after the first colon, dropping a ` #` comment. Examples: "dns:"
                // and "dns: # note" give "" (block mapping, edited in place). "dns: {enable:
                // true}" gives "{enable: true}" and goes to the parsed-tree path below.
                val afterColon = keyLine.substringAfter(':', keyLine).substringBefore(" #").trim()
                if (afterColon.isEmpty() || afterColon.startsWith("#")) {
                    // Determine child indentation (usually 2 spaces).
                    var blockEnd = topLevelBlockEnd(out, dnsKeyIndex)
                    val childStart = dnsKeyIndex + 1
                    val firstChild = (childStart until blockEnd).map { out[it] }.firstOrNull { line ->
                        !line.isBlank() && !line.trim().startsWith("#")
                    }
                    // Copies the indentation of the first child that is not blank or a comment. A
                    // block with no children, or a zero indent, falls back to 2.
                    val childIndent = firstChild?.let { countIndent(it).takeIf { cnt -> cnt > 0 } } ?: 2
                    val childIndentStr = " ".repeat(childIndent)

                    for ((k, v) in dnsChanges) {
                        // find child key line with exact indentation.
                        val childKeyIndex = (childStart until blockEnd).firstOrNull { i ->
                            countIndent(out[i]) == childIndent && keyOf(out[i]) == k
                        }

                        // A null value renders to no lines, which turns the replacement below into
                        // a deletion of the existing entry.
                        val target = if (v == null) emptyList() else renderEntry(k, v, childIndentStr)
                        if (childKeyIndex == null) {
                            // Key doesn't exist => insert right after `dns:`.
                            if (target.isNotEmpty()) {
                                // A new child goes right after `dns:`, ahead of the existing
                                // children, and blockEnd grows by the inserted line count so later
                                // searches still cover the whole block.
                                out.addAll(childStart, target)
                                blockEnd += target.size
                            }
                        } else {
                            // Replace the child entry lines: from childKeyIndex until the next sibling key.
                            var endExclusive = childKeyIndex + 1
                            while (endExclusive < blockEnd) {
                                val line = out[endExclusive]
                                val t = line.trim()
                                val indentCount = countIndent(line)
                                // List items at the sibling indentation still belong to this entry.
                                if (t.isNotEmpty() && indentCount <= childIndent &&
                                    (indentCount != childIndent || !t.startsWith("-"))
                                ) {
                                    break
                                }
                                endExclusive++
                            }
                            // Keep trailing blank lines in place.
                            while (endExclusive > childKeyIndex + 1 && out[endExclusive - 1].isBlank()) {
                                endExclusive--
                            }
                            // The old entry lines are swapped for the rendered ones, and blockEnd
                            // moves by the difference. Example: a 3-line entry replaced by 4 lines
                            // shifts blockEnd by +1.
                            out.subList(childKeyIndex, endExclusive).clear()
                            out.addAll(childKeyIndex, target)
                            blockEnd += target.size - (endExclusive - childKeyIndex)
                        }
                    }
                } else {
                    // dns: { ... } or dns: something => merged through the parsed tree below.
                    dnsMergedInPlace = false
                }
            }
        }

        var finalContent = out.joinToString("\n")

        // Inline or scalar dns values go through ConfigAst instead. A missing or non-map dns is
        // replaced by a new map, the changes are applied, and the whole document is reserialized.
        // If ConfigAst cannot parse the text, the text is returned without the dns changes.
        if (!dnsMergedInPlace) {
            val changes = changedDnsValues(dnsSettings, loadedDns)
            if (changes.isNotEmpty()) {
                val ast = ConfigAst.parse(finalContent)
                if (ast != null) {
                    val root = ast.root
                    val dnsMap = root["dns"] as? MutableMap<String, Any?>
                        ?: LinkedHashMap<String, Any?>().also { root["dns"] = it }
                    for ((key, value) in changes) {
                        if (value == null) {
                            dnsMap.remove(key)
                        } else {
                            dnsMap[key] = value
                        }
                    }
                    finalContent = ast.toYamlString()
                }
            }
        }
        return finalContent
    }

    /**
     * Returns the dns keys to write, in write order. It is empty when the new settings have no
     * block. When the old snapshot had no block, enable, ipv6 and enhanced-mode are always
     * included so a new block is complete.
     */
    private fun changedDnsValues(newDns: DnsSettings, oldDns: DnsSettings): LinkedHashMap<String, Any?> {
        val changed = LinkedHashMap<String, Any?>()
        if (!newDns.hasDnsBlock) return changed

        if (!oldDns.hasDnsBlock || newDns.enable != oldDns.enable) changed["enable"] = newDns.enable
        if (!oldDns.hasDnsBlock || newDns.ipv6 != oldDns.ipv6) changed["ipv6"] = newDns.ipv6
        if (!oldDns.hasDnsBlock || newDns.enhancedMode != oldDns.enhancedMode) changed["enhanced-mode"] = newDns.enhancedMode

        // nameserver is written when it differs, or when the block is new, and only when it is
        // non-empty. An empty list never removes existing servers.
        if ((!oldDns.hasDnsBlock || newDns.nameserver != oldDns.nameserver) && newDns.nameserver.isNotEmpty()) {
            changed["nameserver"] = newDns.nameserver
        }
        // fallback follows the same rule as nameserver.
        if ((!oldDns.hasDnsBlock || newDns.fallback != oldDns.fallback) && newDns.fallback.isNotEmpty()) {
            changed["fallback"] = newDns.fallback
        }
        return changed
    }

    /**
     * Counts leading spaces and tabs, one each. Example: "\t  key:" gives 3.
     */
    private fun countIndent(line: String): Int {
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == ' ' || c == '\t') i++ else break
        }
        return i
    }

    /**
     * Returns a new map starting from a copy of before; neither argument is modified. Keys from
     * after are applied in order: delete markers remove, map pairs merge recursively, list pairs
     * merge by the rules below, and anything else overwrites.
     */
    @Suppress("UNCHECKED_CAST")
    private fun mergeOverrideMaps(
        before: Map<String, Any?>,
        after: Map<String, Any?>
    ): LinkedHashMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>(before)

        after.forEach { (key, value) ->
            // Override delete marker for map entries: {"name": "x", "__delete__": true}
            if (value is Map<*, *> && (value["__delete__"] as? Boolean) == true) {
                // A map value carrying `__delete__: true` removes the key entirely, whatever the
                // target holds.
                result.remove(key)
                return@forEach
            }

            // Two maps merge recursively, so a nested patch only touches the fields it names.
            if (value is Map<*, *> && result[key] is Map<*, *>) {
                result[key] = mergeOverrideMaps(result[key] as Map<String, Any?>, value as Map<String, Any?>)
                return@forEach
            }

            // Override subscription-style merge for top-level list keys ending with '+'.
            // Example: proxies+ appends new strings (case-sensitive) to existing proxies.
            if (value is List<*> && result[key] is List<*>) {
                val beforeList = result[key] as List<*>
                val afterList = value
                // Subscription +list semantics:
                // - For string lists (proxies+) => append by exact string.
                // - For YAML map lists => match by name, update fields when it exists, else append.
                val merged: List<Any?> = run {
                    // A `+` key whose lists are both all strings appends the new strings that are
                    // not yet present. Example: [a, b] merged with [b, c] gives [a, b, c].
                    // Matching is exact and case-sensitive.
                    if (key.endsWith("+")) {
                        val beforeStrings = beforeList.mapNotNull { it as? String }
                        val afterStrings = afterList.mapNotNull { it as? String }
                        if (beforeStrings.size == beforeList.size && afterStrings.size == afterList.size) {
                            val appended = ArrayList<Any?>()
                            appended.addAll(beforeStrings)
                            val existing = beforeStrings.toMutableSet()
                            afterStrings.forEach { s -> if (s !in existing) { appended.add(s); existing.add(s) } }
                            return@run appended
                        }
                    }

                    // Treat as "list of maps merge by key".
                    val afterMaps =
                        afterList.mapNotNull { it as? Map<*, *> }
                    val beforeMaps =
                        beforeList.mapNotNull { it as? Map<*, *> }

                    // Every item on both sides must be a map with a name. Otherwise the patch list
                    // replaces the target list whole.
                    val isNamedMapList = afterMaps.size == afterList.size && beforeMaps.size == beforeList.size &&
                        afterMaps.all { it["name"] != null } &&
                        beforeMaps.all { it["name"] != null }

                    if (!isNamedMapList) {
                        // If not a pure named map list, override the whole list.
                        return@run afterList.toList()
                    }

                    // Items are matched by their name as text, so the number 1 and the string "1"
                    // match each other.
                    val keyFor: (Map<*, *>) -> String = { m -> (m["name"]?.toString() ?: "") }

                    val beforeIndexed = LinkedHashMap<String, Map<*, *>>()
                    beforeMaps.forEach { beforeIndexed[keyFor(it)] = it }

                    val byName = LinkedHashMap<String, Map<*, *>>(beforeIndexed)
                    val orderedKeys = beforeMaps.mapNotNull { m -> m["name"]?.toString() }.toMutableList()

                    afterMaps.forEach { patch ->
                        val keyName = keyFor(patch)
                        if (keyName.isEmpty()) return@forEach
                        // A named delete marker removes that item from both the order list and the
                        // lookup.
                        val isDeleted = (patch["__delete__"] as? Boolean) == true
                        if (isDeleted) {
                            orderedKeys.remove(keyName)
                            byName.remove(keyName)
                            return@forEach
                        }

                        val existingRaw = byName[keyName]
                        // An existing item gets a recursive partial merge, so the patch only needs
                        // the changed fields. An unknown name is appended at the end.
                        if (existingRaw != null) {
                            // Partial merge (do not resend whole provider entry).
                            byName[keyName] = mergeOverrideMaps(
                                existingRaw as Map<String, Any?>,
                                patch as Map<String, Any?>
                            )
                        } else {
                            // Not found by name => append as new item.
                            byName[keyName] = patch
                            orderedKeys.add(keyName)
                        }
                    }

                    // Output follows the target's original order, with appended names last, then
                    // anything still in the lookup that is not in the order list.
                    buildList {
                        for (k in orderedKeys) {
                            byName[k]?.let { add(it) }
                        }
                        // Also include any remaining entries that are not in ordered keys.
                        byName.forEach { (k, v) ->
                            if (!orderedKeys.contains(k)) add(v)
                        }
                    }
                }
                result[key] = merged
                return@forEach
            }

            // Scalars, type mismatches and keys new to the target are replaced by the patch value.
            result[key] = value
        }

        return result
    }

    /**
     * Shows the string resource as a short toast.
     */
    private fun showToast(messageRes: Int) {
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_SHORT).show()
    }

    /**
     * An empty message hides the overlay, which is how the save paths clear it.
     */
    internal fun showLoading(message: String) {
        loadingMessage.text = message
        loadingOverlay.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun hideLoading() {
        loadingOverlay.visibility = View.GONE
    }

    internal fun updateSummaryCounts(content: String) {
        // Uses ConfigParser.parseProxies first. When that finds nothing or throws, a line scan
        // finds the first non-comment line starting with `proxies:` and counts the following lines
        // that start with "-" and are indented at least two more, stopping at the first content
        // line at or below that indent. Example: "proxies:", "  - a", "  - b", "rules:" counts 2.
        val proxyCount = try {
            val proxies = ConfigParser.parseProxies(content)
            if (proxies.isNotEmpty()) {
                proxies.size
            } else {
                // Fallback：容错解析，根据缩进统计 proxies 列表项数量
                val lines = content.lines()
                var start = -1
                var indent = 0
                for (i in lines.indices) {
                    val line = lines[i]
                    val trimmed = line.trimStart()
                    if (trimmed.startsWith("#")) continue
                    val key = trimmed.substringBefore('#').trimEnd()
                    if (key.startsWith("proxies:")) {
                        start = i
                        indent = countIndent(line)
                        break
                    }
                }
                // No proxies key at all counts as zero, which shows the default label.
                if (start == -1) {
                    0
                } else {
                    var count = 0
                    for (i in start + 1 until lines.size) {
                        val line = lines[i]
                        val t = line.trim()
                        if (t.isEmpty()) continue
                        if (t.startsWith("#")) continue
                        val currentIndent = countIndent(line)
                        // 遇到新的顶级或同级 key，说明 proxies 区结束
                        if (currentIndent <= indent) break
                        // 列表项通常比 proxies: 缩进多一级，并以 '-' 开头
                        if (currentIndent >= indent + 2 && t.startsWith("-")) {
                            count++
                        }
                    }
                    count
                }
            }
        } catch (_: Exception) {
            // 解析失败也使用同样的 fallback 逻辑
            val lines = content.lines()
            var start = -1
            var indent = 0
            for (i in lines.indices) {
                val line = lines[i]
                val trimmed = line.trimStart()
                if (trimmed.startsWith("#")) continue
                val key = trimmed.substringBefore('#').trimEnd()
                if (key.startsWith("proxies:")) {
                    start = i
                    indent = countIndent(line)
                    break
                }
            }
            if (start == -1) {
                0
            } else {
                var count = 0
                for (i in start + 1 until lines.size) {
                    val line = lines[i]
                    val t = line.trim()
                    if (t.isEmpty()) continue
                    if (t.startsWith("#")) continue
                    val currentIndent = countIndent(line)
                    if (currentIndent <= indent) break
                    if (currentIndent >= indent + 2 && t.startsWith("-")) {
                        count++
                    }
                }
                count
            }
        }
        proxiesCountText.text = if (proxyCount > 0) {
            getString(R.string.config_visual_proxies_count, proxyCount)
        } else {
            getString(R.string.config_visual_proxies_count_default)
        }

        // Same strategy for proxy-groups: the parser's group list when non-empty, otherwise the
        // identical indentation scan keyed on `proxy-groups:`.
        val groupCount = try {
            val full = ConfigParser.parseFullConfig(content, null, true)
            if (full.proxyGroups.isNotEmpty()) {
                full.proxyGroups.size
            } else {
                // Fallback：容错解析，根据缩进统计 proxy-groups 列表项数量
                val lines = content.lines()
                var start = -1
                var indent = 0
                for (i in lines.indices) {
                    val line = lines[i]
                    val trimmed = line.trimStart()
                    if (trimmed.startsWith("#")) continue
                    val key = trimmed.substringBefore('#').trimEnd()
                    if (key.startsWith("proxy-groups:")) {
                        start = i
                        indent = countIndent(line)
                        break
                    }
                }
                if (start == -1) {
                    0
                } else {
                    var count = 0
                    for (i in start + 1 until lines.size) {
                        val line = lines[i]
                        val t = line.trim()
                        if (t.isEmpty()) continue
                        if (t.startsWith("#")) continue
                        val currentIndent = countIndent(line)
                        if (currentIndent <= indent) break
                        if (currentIndent >= indent + 2 && t.startsWith("-")) {
                            count++
                        }
                    }
                    count
                }
            }
        } catch (_: Exception) {
            val lines = content.lines()
            var start = -1
            var indent = 0
            for (i in lines.indices) {
                val line = lines[i]
                val trimmed = line.trimStart()
                if (trimmed.startsWith("#")) continue
                val key = trimmed.substringBefore('#').trimEnd()
                if (key.startsWith("proxy-groups:")) {
                    start = i
                    indent = countIndent(line)
                    break
                }
            }
            if (start == -1) {
                0
            } else {
                var count = 0
                for (i in start + 1 until lines.size) {
                    val line = lines[i]
                    val t = line.trim()
                    if (t.isEmpty()) continue
                    if (t.startsWith("#")) continue
                    val currentIndent = countIndent(line)
                    if (currentIndent <= indent) break
                    if (currentIndent >= indent + 2 && t.startsWith("-")) {
                        count++
                    }
                }
                count
            }
        }
        groupsCountText.text = if (groupCount > 0) {
            getString(R.string.config_visual_groups_count, groupCount)
        } else {
            getString(R.string.config_visual_groups_count_default)
        }

        var providerProxyCount = 0
        // Both provider counts come from one parseConfig call. If it throws, both stay 0: the
        // proxy count is only assigned after a successful parse.
        val providerRuleCount = try {
            val parsed = ConfigParser.parseConfig(content)
            providerProxyCount = parsed.proxyProviders.size
            parsed.ruleProviders.size
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse providers from config", e)
            0
        }
        // The providers section is always shown, even with zero providers, so both provider
        // editors stay reachable.
        providersSectionTitle.visibility = View.VISIBLE
        providersCard.visibility = View.VISIBLE
        proxyProvidersCountText.text = getString(R.string.provider_proxies) + "：" + providerProxyCount
        ruleProvidersCountText.text = getString(R.string.provider_rules) + "：" + providerRuleCount
        openProxyProvidersButton.visibility = View.VISIBLE
        openRuleProvidersButton.visibility = View.VISIBLE
    }
}
