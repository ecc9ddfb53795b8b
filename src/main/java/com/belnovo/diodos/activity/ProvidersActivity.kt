/*
 * Shows a profile's proxy and rule providers in two RecyclerView sections, each backed by a
 * ProvidersAdapter over one of the activity's two lists, and routes row actions back into
 * coroutines on a main-thread scope. onCreate reads the profile UUID from the intent, wires the
 * views and adapters, then starts loading, while updateUIState toggles the empty state and each
 * section from the list sizes. Selecting a proxy provider for traffic stores or clears its
 * subscription figures through ProviderTrafficManager and announces the change with a local
 * broadcast. Both coroutine scopes and the theme listener are released in onDestroy.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.manager.ProviderTrafficManager
import com.belnovo.diodos.manager.SubscriptionInfoManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager
import java.util.UUID
import kotlin.io.applyLanguageCompatible
import kotlin.resolveThemedColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements OnThemeChangeListener so ThemeManager can call onThemeChanged; the listener is added
 * in onCreate and removed in onDestroy.
 */
class ProvidersActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var proxyRecyclerView: RecyclerView
    private lateinit var ruleRecyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var proxyCountText: TextView
    private lateinit var ruleCountText: TextView
    private lateinit var proxyProvidersSection: LinearLayout
    private lateinit var ruleProvidersSection: LinearLayout
    internal lateinit var proxyAdapter: ProvidersAdapter
    internal lateinit var ruleAdapter: ProvidersAdapter
    internal lateinit var profileManager: ProfileManager
    internal lateinit var clashManager: ClashManager
    private var providerManager: ProviderManager? = null
    internal lateinit var subscriptionInfoManager: SubscriptionInfoManager
    /**
     * The Main dispatcher lets launched work touch views directly, and SupervisorJob keeps one
     * failing child, such as an upload, from cancelling the other launched jobs.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Both lists are handed to the adapters, concatenated for the update-all button, and sized by
     * updateUIState to decide which sections show.
     */
    internal val proxyProviders = mutableListOf<Provider>()
    internal val ruleProviders = mutableListOf<Provider>()
    /**
     * Stays null when the intent had no UUID or an unparsable one; selectProviderForTraffic then
     * refuses, and ensureConfigLoaded falls back to the active profile.
     */
    internal var profileUuid: UUID? = null
    // 文件选择器相关字段
    internal var currentUploadProvider: Provider? = null
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started; a cancelled pick gives a null uri and is ignored.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // The callback only receives the uri, so the target provider comes from whichever row
            // set currentUploadProvider last.
            currentUploadProvider?.let { provider ->
                scope.launch {
                    uploadProviderContent(it, provider)
                }
            }
        }
    }

    /**
     * A null base is passed straight through; otherwise the language is applied first and the UI
     * scale is applied to that result before super gets the context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val langContext =
            newBase.applyLanguageCompatible()
        val scaledContext =
            langContext.applyUiScaleCompatible()
        super.attachBaseContext(scaledContext)
    }

    // 确保当前配置已加载到 Clash 核心
    internal suspend fun ensureConfigLoaded() {
        // Prefers the UUID from the intent and only queries the active profile on the IO
        // dispatcher when there is none; every failure is logged and swallowed so the caller
        // carries on.
        try {
            val uuid = profileUuid ?: withContext(Dispatchers.IO) {
                profileManager.getActiveProfile()?.uuid
            }
            if (uuid == null) {
                Log.w("ProvidersActivity", "No active profile found, cannot load configuration")
                return
            }
            val profileDir = PathMotionMerged.loadableProfileDir(applicationContext, uuid)
            // Loads only when the profile directory exists and already contains config.yaml, so a
            // profile that has never been prepared is skipped with a warning.
            if (profileDir != null && profileDir.exists() && profileDir.resolve("config.yaml").exists()) {
                clashManager.loadConfig(profileDir)
            } else {
                Log.w("ProvidersActivity", "Configuration directory not found for profile: $uuid")
            }
        } catch (e: Exception) {
            Log.e("ProvidersActivity", "Failed to load configuration", e)
        }
    }

    // 根据 Provider 列表切换空状态与各分组的显示
    internal fun updateUIState() {
        // Example: 0 proxy and 3 rule providers hide the empty state and proxy section, show "3"
        // in the rule section and set its top margin to 0 so no gap sits above it.
        if (proxyProviders.isEmpty() && ruleProviders.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            proxyProvidersSection.visibility = View.GONE
            ruleProvidersSection.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
            if (proxyProviders.isNotEmpty()) {
                proxyProvidersSection.visibility = View.VISIBLE
                proxyCountText.text = proxyProviders.size.toString()
            } else {
                proxyProvidersSection.visibility = View.GONE
            }
            if (ruleProviders.isNotEmpty()) {
                ruleProvidersSection.visibility = View.VISIBLE
                ruleCountText.text = ruleProviders.size.toString()
                // The cast assumes the rule section's parent is a LinearLayout; the params are
                // assigned back below so the changed margin is laid out.
                val layoutParams = ruleProvidersSection.layoutParams as LinearLayout.LayoutParams
                if (proxyProviders.isEmpty()) {
                    layoutParams.topMargin = 0
                } else {
                    // A 12dp gap is used only when the proxy section sits above, e.g. density 2.75
                    // gives 33 pixels.
                    layoutParams.topMargin = (12 * resources.displayMetrics.density).toInt()
                }
                ruleProvidersSection.layoutParams = layoutParams
            } else {
                ruleProvidersSection.visibility = View.GONE
            }
        }
    }

    internal fun loadProviders() {
        // Runs on the activity scope, so the load is cancelled if the activity is destroyed first.
        scope.launch {
            loadProvidersCoroutine()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme setup and listener registration come before super.onCreate and setContentView, so
        // the layout is inflated after the theme has been initialized.
        UiStore(this)
        ThemeManager.initializeTheme(this)
        ThemeManager.addThemeChangeListener(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_providers)

        // A missing extra or a malformed string leaves profileUuid null; the parse exception is
        // only logged and onCreate continues.
        val uuidString = intent.getStringExtra(EXTRA_PROFILE_UUID)
        if (uuidString != null) {
            try {
                profileUuid = UUID.fromString(uuidString)
            } catch (e: Exception) {
                Log.w("ProvidersActivity", "Invalid profile UUID: $uuidString", e)
            }
        }

        setupImmersiveStatusBar()

        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<android.widget.ImageView>(R.id.btn_add).setOnClickListener {
            // Takes a snapshot of both lists at click time; when both are empty only a toast is
            // shown and no coroutine is launched.
            val providers = (proxyProviders + ruleProviders)
            if (providers.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.no_providers_to_update),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                scope.launch {
                    UpdateAllProvidersJob(this@ProvidersActivity, ArrayList(providers)).execute()
                }
            }
        }

        val trafficManager = ProviderTrafficManager.getInstance(this)

        proxyRecyclerView = findViewById(R.id.proxy_recycler_view)
        proxyRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets the profile UUID as a string, or an empty string when there is none;
        // both adapters handle actions the same way.
        proxyAdapter = ProvidersAdapter(proxyProviders, profileUuid?.toString() ?: "") { provider, action ->
            when (action) {
                ProvidersAdapter.Action.UPDATE -> {
                    scope.launch {
                        updateProvider(provider)
                    }
                }
                ProvidersAdapter.Action.DELETE -> {
                    android.widget.Toast.makeText(
                        this,
                        getString(R.string.delete_function_not_implemented),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                ProvidersAdapter.Action.SELECT_FOR_TRAFFIC -> {
                    selectProviderForTraffic(provider)
                }
                ProvidersAdapter.Action.UPLOAD -> {
                    currentUploadProvider = provider
                    filePickerLauncher.launch("*/*")
                }
            }
        }
        proxyAdapter.trafficManager = trafficManager
        proxyRecyclerView.adapter = proxyAdapter

        ruleRecyclerView = findViewById(R.id.rule_recycler_view)
        ruleRecyclerView.layoutManager = LinearLayoutManager(this)
        ruleAdapter = ProvidersAdapter(ruleProviders, profileUuid?.toString() ?: "") { provider, action ->
            when (action) {
                ProvidersAdapter.Action.UPDATE -> {
                    scope.launch {
                        updateProvider(provider)
                    }
                }
                ProvidersAdapter.Action.DELETE -> {
                    android.widget.Toast.makeText(
                        this,
                        getString(R.string.delete_function_not_implemented),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                ProvidersAdapter.Action.SELECT_FOR_TRAFFIC -> {
                    selectProviderForTraffic(provider)
                }
                ProvidersAdapter.Action.UPLOAD -> {
                    currentUploadProvider = provider
                    filePickerLauncher.launch("*/*")
                }
            }
        }
        ruleAdapter.trafficManager = trafficManager
        ruleRecyclerView.adapter = ruleAdapter

        emptyState = findViewById(R.id.empty_state)
        findViewById<TextView>(R.id.empty_description)
        proxyProvidersSection = findViewById(R.id.proxy_providers_section)
        ruleProvidersSection = findViewById(R.id.rule_providers_section)
        proxyCountText = findViewById(R.id.proxy_count)
        ruleCountText = findViewById(R.id.rule_count)
        // The managers are assigned before loadProviders, which runs as the final step after every
        // view and manager above is set.
        providerManager = ProviderManager(this)
        subscriptionInfoManager = SubscriptionInfoManager(this)
        profileManager = ProfileManager.getInstance(this)
        clashManager = ClashManager.getInstance(this)

        loadProviders()
    }

    /**
     * Cancelling the activity scope stops pending loads, updates and uploads, and removing the
     * listener stops ThemeManager from calling back into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        (providerManager?.scope as? CoroutineScope)?.cancel()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up button finishes the activity just like the back button.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // When the scale check says so, recreate rebuilds the activity so attachBaseContext
        // applies the current UI scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * Theme changes only re-run the status bar styling; the adapters are not rebound here.
     */
    override fun onThemeChanged(isDarkMode: Boolean) {
        setupImmersiveStatusBar()
    }

    /**
     * Only proxy providers with subscription info and a total above 0 pass, so a rule provider or
     * one with total 0 just gets a toast; a known profile UUID is also required.
     */
    private fun selectProviderForTraffic(provider: Provider) {
        val subscriptionInfo = provider.subscriptionInfo
        if (provider.type != Provider.Type.Proxy || subscriptionInfo == null || subscriptionInfo.total <= 0) {
            Toast.makeText(
                this,
                getString(R.string.only_proxy_providers_with_traffic_can_be_selected),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val profileUuidStr = profileUuid?.toString()
        if (profileUuidStr == null) {
            Toast.makeText(this, getString(R.string.cannot_get_profile_info), Toast.LENGTH_SHORT).show()
            return
        }

        val trafficManager = ProviderTrafficManager.getInstance(this)
        val currentSelectedProviderName = trafficManager.getSelectedProviderName()
        val prefs = trafficManager.prefs
        val currentSelectedProfileUuid = prefs.getString("selected_profile_uuid", null)

        // Deselection needs both the name and the profile to match, so the same provider name
        // under another profile counts as a new selection.
        if (currentSelectedProviderName == provider.name && currentSelectedProfileUuid == profileUuidStr) {
            // 取消选择当前 Provider
            val cleared = prefs.edit()
                .remove("selected_provider_name")
                .remove("selected_profile_uuid")
                .remove("provider_name")
                .remove("traffic_upload")
                .remove("traffic_download")
                .remove("traffic_total")
                .remove("traffic_expire")
                .commit()
            if (!cleared) {
                Log.e("ProviderTrafficManager", "Failed to clear provider data")
            }
            Toast.makeText(
                this,
                getString(R.string.provider_deselected_for_traffic, provider.name),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // 选择新的 Provider
            trafficManager.setSelectedProvider(provider.name, profileUuidStr, subscriptionInfo)
            Toast.makeText(
                this,
                getString(R.string.provider_selected_for_traffic, provider.name),
                Toast.LENGTH_SHORT
            ).show()
        }

        // 更新 RecyclerView 以反映选择状态
        proxyAdapter.notifyDataSetChanged()
        // Both adapters redraw every row so the selection state shown in either list matches the
        // new preferences.
        ruleAdapter.notifyDataSetChanged()

        // 发送流量更新广播
        val intent = android.content.Intent("com.belnovo.diodos.PROVIDER_TRAFFIC_CHANGED")
        // Receivers registered with LocalBroadcastManager for this action learn that the selection
        // changed; delivery stays inside the app process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Called from onCreate and onThemeChanged: the status bar becomes transparent, the navigation
     * bar takes the theme's navigationBarColor, and ThemeManager.updateSystemBars is told whether
     * the current resources are dark.
     */
    private fun setupImmersiveStatusBar() {
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)

        window.statusBarColor = Color.TRANSPARENT

        val navigationBarColorAttr = resolveThemedColor(android.R.attr.navigationBarColor)
        window.navigationBarColor = navigationBarColorAttr
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
    }

    companion object {
        /**
         * Intent extra key whose value must be a UUID in string form; any other value is rejected
         * in onCreate.
         */
        const val EXTRA_PROFILE_UUID = "profile_uuid"
    }

    /**
     * Outcome of a provider file upload: success, reload failure, exception or unreadable content.
     */
    sealed class UploadResult {
        data class Success(val path: String) : UploadResult()
        data class ReloadFailed(val path: String) : UploadResult()
        /**
         * kotlin.Exception is qualified because the nested class name Exception would otherwise shadow
         * it.
         */
        data class Exception(val exception: kotlin.Exception) : UploadResult()
        object ReadFailed : UploadResult()
    }
}

/*
 * Extension functions of ProvidersActivity:
 * Loads the providers of the active profile, splits them into proxy and rule lists, then refreshes
 * both adapters and the UI state. When nothing loads, it reads the raw profile text to tell the
 * user why. File reads run on Dispatchers.IO, while list changes, adapter calls and toasts run on
 * the caller's context. UploadResult holds four outcomes: success, reload failure, exception and
 * unreadable content.
 */

// Whether the current profile's config declares any proxy or rule providers.
private suspend fun ProvidersActivity.hasProviders(): Boolean {
    // Without a profile UUID the active profile is used; with neither, the read is skipped and
    // counts as no providers.
    val uuid = profileUuid ?: activeProfileUuid() ?: return false
    return try {
        val config = profileManager.readProfileContent(uuid)
        // This is a plain substring match, so the key counts wherever it appears in the text; null
        // content gives false.
        config?.contains("proxy-providers:") == true || config?.contains("rule-providers:") == true
    } catch (e: Exception) {
        // A read failure is treated the same as a config with no providers.
        false
    }
}

private suspend fun ProvidersActivity.checkConfigurationForProviders() {
    try {
        val hasProviders = withContext(Dispatchers.IO) {
            hasProviders()
        }
        // True here means the config declares providers even though none were loaded.
        if (hasProviders) {
            Toast.makeText(
                this,
                getString(R.string.providers_config_exists_but_not_loaded),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.providers_config_not_found),
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            this,
            getString(R.string.check_config_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}

private suspend fun ProvidersActivity.activeProfileUuid(): UUID? =
    profileManager.getActiveProfile()?.uuid

internal suspend fun ProvidersActivity.loadProvidersCoroutine() {
    try {
        val providers = withContext(Dispatchers.IO) {
            loadedProviders()
        }

        // The lists are cleared before refilling so that repeated loads don't duplicate entries.
        proxyProviders.clear()
        ruleProviders.clear()

        // For example, two PROXY providers and one RULE provider give list sizes of 2 and 1.
        providers.forEach { provider ->
            when (provider.type) {
                Provider.Type.Proxy -> proxyProviders.add(provider)
                Provider.Type.Rule -> ruleProviders.add(provider)
            }
        }

        proxyAdapter.notifyDataSetChanged()
        ruleAdapter.notifyDataSetChanged()

        updateUIState()

        if (proxyProviders.size + ruleProviders.size == 0) {
            // Runs in its own coroutine on scope, so loadProviders returns without waiting for the
            // config read.
            scope.launch {
                checkConfigurationForProviders()
            }
        }
    } catch (e: Exception) {
        Log.e("ProvidersActivity", "Failed to load providers", e)
        Toast.makeText(
            this,
            getString(R.string.load_providers_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}

internal suspend fun ProvidersActivity.activeProfile(): Profile? = profileManager.getActiveProfile()

internal suspend fun ProvidersActivity.configContent(activeProfile: Profile): String? =
    profileManager.readProfileContent(activeProfile.uuid)
