/*
 * Runs the subscription conversion screen. onCreate binds every view, restores option chips,
 * routing mode and server port from the converter_settings preferences, and then attaches
 * listeners that write each change back at once. The selected target format controls what is
 * shown: updateTemplateVisibility decides whether the template row, routing toggle and
 * custom-routing row appear, and keeps selectedTemplate in the same family as the format. A
 * SubscriptionServer is obtained per port and fetched again in onResume when the stored port has
 * changed. showLoading pairs the scanning animation with a disabled convert button.
 *
 * Saves a converted subscription as a URL profile and can download remote content with a chosen
 * user agent. Adding runs in the lifecycle scope. It picks a name, then creates and commits the
 * profile on the IO dispatcher in that order. It then returns the new id as the
 * activity result, shows a success dialog that finishes the activity, and starts a background read
 * of subscription info. Any failure along that chain is logged and shown as a toast.
 */
package com.belnovo.diodos.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.converter.ConfigTemplate
import com.belnovo.diodos.converter.CustomRoutingSpec
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.SubscriptionConverter
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.converter.SubscriptionDownloader
import com.belnovo.diodos.converter.TemplateManager
import com.belnovo.diodos.dialog.DiodosConfirmDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.SubscriptionInfoExtractor
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ConverterScanningView
import com.belnovo.diodos.view.RoutingIconStackView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Acts as a ThemeManager.OnThemeChangeListener, but only between onResume and onPause, so a paused
 * screen gets no theme callbacks.
 */
class SubscriptionConverterActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {
    /**
     * Holds chips, routing mode, port and the custom routing spec. It is lazy because property
     * initializers run before attachBaseContext, when preferences cannot yet be opened.
     */
    internal val prefs by lazy { getSharedPreferences("converter_settings", MODE_PRIVATE) }
    private val uiStore by lazy { UiStore(this) }
    internal lateinit var inputTypeToggle: MaterialButtonToggleGroup
    private lateinit var urlInputLayout: TextInputLayout
    internal lateinit var urlInput: TextInputEditText
    private lateinit var contentInputLayout: TextInputLayout
    internal lateinit var contentInput: TextInputEditText
    private lateinit var targetFormatLayout: LinearLayout
    private lateinit var targetFormatValue: TextView
    private lateinit var templateLayout: LinearLayout
    private lateinit var templateValue: TextView
    private lateinit var routingModeLayout: View
    private lateinit var routingModeDivider: View
    private lateinit var routingModeToggle: MaterialButtonToggleGroup
    private lateinit var customRoutingLayout: View
    private lateinit var customRoutingSummary: TextView
    internal lateinit var customRoutingIcons: RoutingIconStackView
    internal lateinit var filterRegexInput: TextInputEditText
    private lateinit var btnConvert: MaterialButton
    private lateinit var subscriptionCard: MaterialCardView
    internal lateinit var subscriptionUrlText: TextView
    private lateinit var proxyCountText: TextView
    private lateinit var btnCopyUrl: ImageView
    private lateinit var converterSettingsLayout: LinearLayout
    private lateinit var serverStatusText: TextView
    private lateinit var conversionAnimationView: ConverterScanningView
    private lateinit var proxiesListCard: MaterialCardView
    private lateinit var proxiesCountText: TextView
    private lateinit var proxiesListLayout: LinearLayout
    private lateinit var btnAddToConfig: LinearLayout
    private lateinit var btnExport: LinearLayout
    internal lateinit var chipOptionUdp: Chip
    internal lateinit var chipOptionFastOpen: Chip
    internal lateinit var chipOptionSkipCert: Chip
    internal lateinit var chipOptionEmoji: Chip
    /**
     * Stays null until onCreate fetches it. updateServerStatus returns early while it is null.
     */
    private var subscriptionServer: SubscriptionServer? = null
    /**
     * Keeps the last non-empty proxy list, because displayProxiesList leaves it unchanged when it
     * is given an empty list.
     */
    internal var currentProxies: List<Proxy> = emptyList()
    internal var pendingOperatorChain: OperatorChain = OperatorChain.EMPTY
    internal var pendingExportContent: String? = null
    /**
     * The default, CLASH_META, is the only format that shows the routing toggle and can make
     * custom routing active. After changing it, call updateFormatDisplay and
     * updateTemplateVisibility so the labels and rows match.
     */
    internal var selectedFormat: SubscriptionConverter.TargetFormat = SubscriptionConverter.TargetFormat.CLASH_META
    internal var selectedTemplate: ConfigTemplate? = null
    internal var subscriptionUrlLocalhost: String? = null
    private var subscriptionUrlRemote: String? = null
    /**
     * Mirrors the stored routing_mode_custom flag. It has an effect only together with CLASH_META;
     * see isCustomRoutingActive.
     */
    internal var useCustomRouting: Boolean = false
    /**
     * The port the current subscriptionServer was fetched for. onResume compares the stored port
     * with it. 59999 is the same default used wherever server_port is read.
     */
    private var currentServerPort: Int = ConverterSettingsActivity.DEFAULT_PORT

    internal val exportFileLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            SubscriptionConverterResultCallback(this, 0).onActivityResult(uri)
        }

    /**
     * Registered at construction for the same reason as exportFileLauncher. The result is handed
     * to onOperatorChainResult.
     */
    internal val operatorChainLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            SubscriptionConverterResultCallback(this, 1).onActivityResult(result)
        }

    /**
     * Wraps the context with the language first and then with UI scale, so the scale wrapper
     * receives the language-adjusted context. A null base is passed through without wrapping.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val langContext = newBase.applyLanguage()
        super.attachBaseContext(langContext.applyUiScaleCompatible())
    }

    /**
     * Needs both conditions. For example, a stored custom flag with SING_BOX selected gives false,
     * so the custom row stays hidden and the template row shows.
     */
    private fun isCustomRoutingActive(): Boolean =
        useCustomRouting && selectedFormat == SubscriptionConverter.TargetFormat.CLASH_META

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so whatever theme it applies is in place when the layout is
        // inflated.
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // The status bar is transparent so content draws beneath it. The navigation bar takes the
        // themed navigationBarColor attribute instead.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_subscription_converter)

        // Every lateinit view is bound in this block. The helpers below use them directly, so none
        // of them may run before this point.
        inputTypeToggle = findViewById(R.id.input_type_toggle)
        val btnInputUrl = findViewById<MaterialButton>(R.id.btn_input_url)
        val btnInputContent = findViewById<MaterialButton>(R.id.btn_input_content)
        urlInputLayout = findViewById(R.id.url_input_layout)
        urlInput = findViewById(R.id.url_input)
        contentInputLayout = findViewById(R.id.content_input_layout)
        contentInput = findViewById(R.id.content_input)
        targetFormatLayout = findViewById(R.id.target_format_layout)
        targetFormatValue = findViewById(R.id.target_format_value)
        templateLayout = findViewById(R.id.template_layout)
        templateValue = findViewById(R.id.template_value)
        routingModeLayout = findViewById(R.id.routing_mode_layout)
        routingModeDivider = findViewById(R.id.routing_mode_divider)
        routingModeToggle = findViewById(R.id.routing_mode_toggle)
        customRoutingLayout = findViewById(R.id.custom_routing_layout)
        customRoutingSummary = findViewById(R.id.custom_routing_summary)
        customRoutingIcons = findViewById(R.id.custom_routing_icons)
        filterRegexInput = findViewById(R.id.filter_regex_input)
        btnConvert = findViewById(R.id.btn_convert)
        subscriptionCard = findViewById(R.id.subscription_card)
        subscriptionUrlText = findViewById(R.id.subscription_url_text)
        proxyCountText = findViewById(R.id.proxy_count_text)
        btnCopyUrl = findViewById(R.id.btn_copy_url)
        converterSettingsLayout = findViewById(R.id.converter_settings_layout)
        serverStatusText = findViewById(R.id.server_status_text)
        conversionAnimationView = findViewById(R.id.conversion_animation_view)
        proxiesListCard = findViewById(R.id.proxies_list_card)
        proxiesCountText = findViewById(R.id.proxies_count_text)
        proxiesListLayout = findViewById(R.id.proxies_list_layout)
        btnAddToConfig = findViewById(R.id.btn_add_to_config)
        btnExport = findViewById(R.id.btn_export)
        chipOptionUdp = findViewById(R.id.chip_option_udp)
        chipOptionFastOpen = findViewById(R.id.chip_option_fast_open)
        chipOptionSkipCert = findViewById(R.id.chip_option_skip_cert)
        chipOptionEmoji = findViewById(R.id.chip_option_emoji)
        val operatorChainEntry = findViewById<View>(R.id.operator_chain_entry)

        operatorChainEntry.setOnClickListener(SubscriptionConverterClickListener(this, 0))

        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }

        // Apply theme color to primary buttons/text
        try {
            // Resolves the accent color. A missing or unknown id falls back to BLUE. CUSTOM reads
            // its own stored light color, with the enum's light color as the default. Any failure
            // is only logged, and the views keep their layout tints.
            val sp = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val id = sp.getString("theme_color_id", null)
            val color = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == id } ?: ThemeColorManager.ThemeColor.BLUE
            val primaryColor = if (color == ThemeColorManager.ThemeColor.CUSTOM) {
                sp.getInt("theme_color_custom_light", color.lightColor)
            } else {
                color.lightColor
            }
            btnConvert.backgroundTintList = ColorStateList.valueOf(primaryColor)
            // Also apply to subscription URL text and copy button
            subscriptionUrlText.setTextColor(primaryColor)
            btnCopyUrl.imageTintList = ColorStateList.valueOf(primaryColor)
            // Apply to proxies count text
            proxiesCountText.setTextColor(primaryColor)
        } catch (e: Exception) {
            Log.w("SubscriptionConverterActivity", "Failed to apply theme color", e)
        }

        // Checked before the toggle listener below is attached, so this call does not run the
        // visibility switch.
        inputTypeToggle.check(R.id.btn_input_url)
        val templates = TemplateManager.templates.toList()
        // The default template is the first one whose id starts with clash_meta_, matching the
        // default format. If none exists it stays null and shows the "none" label.
        selectedTemplate = templates.find { it.id.startsWith("clash_meta_") }
        // The chips are restored before their listeners exist, so setting isChecked here writes
        // nothing back to prefs. Only UDP is on by default.
        chipOptionUdp.isChecked = prefs.getBoolean("option_udp", true)
        chipOptionFastOpen.isChecked = prefs.getBoolean("option_fast_open", false)
        chipOptionSkipCert.isChecked = prefs.getBoolean("option_skip_cert", false)
        chipOptionEmoji.isChecked = prefs.getBoolean("option_emoji", false)
        useCustomRouting = prefs.getBoolean("routing_mode_custom", false)
        // Also runs before its listener is attached, so useCustomRouting is not rewritten or saved
        // again here.
        routingModeToggle.check(
            if (useCustomRouting) R.id.btn_routing_custom else R.id.btn_routing_preset
        )
        updateFormatDisplay()
        updateTemplateDisplay()
        // Besides setting visibility, this may swap or clear selectedTemplate, and it refreshes
        // the template label itself when it does.
        updateTemplateVisibility()

        // Labels are set explicitly because the chips were checked before the listeners that
        // relabel them were attached.
        updateChipLabel(chipOptionUdp, R.string.converter_option_udp)
        updateChipLabel(chipOptionFastOpen, R.string.converter_option_fast_open)
        updateChipLabel(chipOptionSkipCert, R.string.converter_option_skip_cert)
        updateChipLabel(chipOptionEmoji, R.string.converter_option_emoji)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        // Acts only on the button that became checked. The uncheck callback that comes with each
        // switch is ignored.
        inputTypeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                when (checkedId) {
                    R.id.btn_input_url -> {
                        urlInputLayout.visibility = View.VISIBLE
                        contentInputLayout.visibility = View.GONE
                    }
                    R.id.btn_input_content -> {
                        urlInputLayout.visibility = View.GONE
                        contentInputLayout.visibility = View.VISIBLE
                    }
                }
            }
        }

        btnConvert.setOnClickListener(SubscriptionConverterClickListener(this, 1))
        btnCopyUrl.setOnClickListener(SubscriptionConverterClickListener(this, 2))
        converterSettingsLayout.setOnClickListener(SubscriptionConverterClickListener(this, 3))
        proxiesListLayout.setOnClickListener(SubscriptionConverterClickListener(this, 4))
        targetFormatLayout.setOnClickListener(SubscriptionConverterClickListener(this, 5))
        templateLayout.setOnClickListener(SubscriptionConverterClickListener(this, 6))
        // Ignores the uncheck event, saves the choice, then reruns the visibility logic. That can
        // hide the template row or change the selected template.
        routingModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            useCustomRouting = checkedId == R.id.btn_routing_custom
            prefs.edit().putBoolean("routing_mode_custom", useCustomRouting).apply()
            updateTemplateVisibility()
        }
        // The spec is edited on a separate screen. onResume rebuilds the summary when this screen
        // becomes active again.
        customRoutingLayout.setOnClickListener {
            startActivity(Intent(this, CustomRoutingActivity::class.java))
        }
        btnAddToConfig.setOnClickListener(SubscriptionConverterClickListener(this, 9))
        btnExport.setOnClickListener(SubscriptionConverterClickListener(this, 10))

        // Each chip saves its own key and then relabels itself so the check-mark prefix follows
        // the new state.
        chipOptionUdp.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("option_udp", isChecked).apply()
            updateChipLabel(chipOptionUdp, R.string.converter_option_udp)
        }
        chipOptionFastOpen.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("option_fast_open", isChecked).apply()
            updateChipLabel(chipOptionFastOpen, R.string.converter_option_fast_open)
        }
        chipOptionSkipCert.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("option_skip_cert", isChecked).apply()
            updateChipLabel(chipOptionSkipCert, R.string.converter_option_skip_cert)
        }
        chipOptionEmoji.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("option_emoji", isChecked).apply()
            updateChipLabel(chipOptionEmoji, R.string.converter_option_emoji)
        }

        // The server is looked up by port. onResume repeats this lookup only when the stored port
        // differs from currentServerPort.
        val currentPort = prefs.getInt("server_port", ConverterSettingsActivity.DEFAULT_PORT)
        currentServerPort = currentPort
        subscriptionServer = SubscriptionServer.getInstance(this, currentPort)
        updateServerStatus()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so the listener is never left registered after
        // the screen is paused.
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
        // The port may have changed while the screen was paused. For example, a stored 60000
        // against a current 59999 fetches a new instance, while an equal port keeps the existing
        // one.
        val currentPort = prefs.getInt("server_port", ConverterSettingsActivity.DEFAULT_PORT)
        if (currentPort != currentServerPort) {
            currentServerPort = currentPort
            subscriptionServer = SubscriptionServer.getInstance(this, currentPort)
        }
        updateServerStatus()
        // Rebuilt because the stored spec may have changed while the screen was paused.
        if (::customRoutingLayout.isInitialized && isCustomRoutingActive()) {
            refreshCustomRoutingSummary()
        }
    }

    override fun onStart() {
        super.onStart()
        // recreate builds a new instance, so attachBaseContext runs again and reapplies language
        // and scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /** 摘要 / 图标均由选中服务计算。 */
    private fun refreshCustomRoutingSummary() {
        // Reads the same converter_settings file as prefs. A missing or blank value, or JSON that
        // fails to parse, falls back to CustomRoutingSpec.DEFAULT, so the summary always renders.
        val rawSpec = getSharedPreferences("converter_settings", Context.MODE_PRIVATE)
            .getString("custom_routing_spec", null)?.takeIf { it.isNotBlank() }
        val spec = rawSpec?.let { raw ->
            runCatching { PathMotionMerged.fromJson(JSONObject(raw)) }.getOrNull()
        } ?: CustomRoutingSpec.DEFAULT
        val enabledServices = spec.enabledServices()
        // The format string takes two arguments: the estimated group count, then the number of
        // enabled services.
        customRoutingSummary.text = getString(
            R.string.converter_custom_routing_summary,
            spec.estimatedGroupCount(),
            enabledServices.size
        )
        // The icons are first set from service names alone, with null as the second field.
        // refreshCustomRoutingDetails then runs in lifecycleScope, so it is cancelled when the
        // activity is destroyed.
        customRoutingIcons.setItems(
            enabledServices.map {
                RoutingIconStackView.Item(it.name, null)
            }
        )

        // 启动协程加载详细信息
        lifecycleScope.launch {
            refreshCustomRoutingSummaryCoroutine(ArrayList(enabledServices))
        }
    }

    /**
     * Builds the text from the chip's current state. For example, a checked UDP chip reads "✓ "
     * followed by its label, and an unchecked one shows the bare label.
     */
    internal fun updateChipLabel(chip: Chip, labelResId: Int) {
        val label = getString(labelResId)
        chip.text = if (chip.isChecked) "✓ $label" else label
    }

    internal fun updateFormatDisplay() {
        // The when covers every TargetFormat value with no else branch, so adding a format fails
        // to compile here until it gets a label.
        val formatName = when (selectedFormat) {
            SubscriptionConverter.TargetFormat.CLASH -> getString(R.string.converter_format_clash)
            SubscriptionConverter.TargetFormat.CLASH_META -> getString(R.string.converter_format_clash_meta)
            SubscriptionConverter.TargetFormat.SING_BOX -> getString(R.string.converter_format_singbox)
            SubscriptionConverter.TargetFormat.SURGE -> getString(R.string.converter_format_surge)
            SubscriptionConverter.TargetFormat.QUANTUMULT_X -> getString(R.string.converter_format_quantumult_x)
            SubscriptionConverter.TargetFormat.SHADOWROCKET -> getString(R.string.converter_format_shadowrocket)
            SubscriptionConverter.TargetFormat.V2RAY -> getString(R.string.converter_format_v2ray)
            SubscriptionConverter.TargetFormat.BASE64 -> getString(R.string.converter_format_base64)
        }
        targetFormatValue.text = formatName
    }

    internal fun updateServerStatus() {
        val server = subscriptionServer ?: return
        // Shows the port stored in prefs, not currentServerPort, alongside the running or stopped
        // state from isAlive.
        val currentPort = prefs.getInt("server_port", ConverterSettingsActivity.DEFAULT_PORT)
        if (server.isAlive) {
            serverStatusText.text = getString(R.string.converter_server_running_with_port, currentPort)
        } else {
            serverStatusText.text = getString(R.string.converter_server_stopped_with_port, currentPort)
        }
    }

    internal fun updateTemplateDisplay() {
        val templateName = selectedTemplate?.name ?: getString(R.string.converter_template_none)
        templateValue.text = templateName
    }

    internal fun updateTemplateVisibility() {
        // v2ray、shadowrocket 和 base64 格式不支持规则模板
        val supportsTemplate = when (selectedFormat) {
            SubscriptionConverter.TargetFormat.CLASH,
            SubscriptionConverter.TargetFormat.CLASH_META,
            SubscriptionConverter.TargetFormat.SING_BOX,
            SubscriptionConverter.TargetFormat.SURGE,
            SubscriptionConverter.TargetFormat.QUANTUMULT_X -> true
            else -> false
        }
        val isClashMeta = selectedFormat == SubscriptionConverter.TargetFormat.CLASH_META
        // The routing toggle and its divider appear only for CLASH_META, and the divider copies
        // the toggle row's visibility.
        routingModeLayout.visibility = if (isClashMeta) View.VISIBLE else View.GONE
        routingModeDivider.visibility = routingModeLayout.visibility
        // The custom row and its summary appear only when custom routing is active, so a stored
        // custom flag under another format shows nothing.
        customRoutingLayout.visibility = if (isCustomRoutingActive()) View.VISIBLE else View.GONE
        if (isCustomRoutingActive()) {
            refreshCustomRoutingSummary()
        }

        // Formats without templates clear the selection. Tracing the code below: switching from
        // BASE64 back to CLASH_META then picks the first clash_meta_ template, while switching to
        // SURGE leaves the selection null.
        if (!supportsTemplate) {
            templateLayout.visibility = View.GONE
            // 清除已选模板
            selectedTemplate = null
            updateTemplateDisplay()
            return
        }

        // Active custom routing hides the template row, but the selection below is still kept in
        // the matching family.
        val shouldHideTemplate = isCustomRoutingActive()
        templateLayout.visibility = if (shouldHideTemplate) View.GONE else View.VISIBLE
        val templates = TemplateManager.templates.toList()
        // Keeps the template family matched to the format. For example, moving from CLASH_META to
        // CLASH with a clash_meta_ template selected switches to the first template without that
        // prefix. A selection already in the right family is left alone.
        val selectedIsMeta = selectedTemplate?.id?.startsWith("clash_meta_") == true
        val shouldUseMeta = isClashMeta
        if (shouldUseMeta && !selectedIsMeta) {
            selectedTemplate = templates.find { it.id.startsWith("clash_meta_") }
        } else if (!shouldUseMeta && selectedIsMeta) {
            selectedTemplate = templates.find { !it.id.startsWith("clash_meta_") }
        }
        updateTemplateDisplay()
    }

    private fun displayProxiesList(proxies: List<Proxy>) {
        // An empty list only hides the card. The proxies and count from the previous result stay
        // in place.
        if (proxies.isEmpty()) {
            proxiesListCard.visibility = View.GONE
        } else {
            currentProxies = proxies
            proxiesCountText.text = getString(R.string.converter_proxy_count_format, proxies.size)
            proxiesListCard.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the result card with the URL and count. The count uses the same format string as the
     * proxy list.
     */
    private fun displaySubscription(url: String, proxyCount: Int) {
        subscriptionUrlText.text = url
        proxyCountText.text = getString(R.string.converter_proxy_count_format, proxyCount)
        // Only Clash formats can be added to a config
        btnAddToConfig.visibility =
            if (selectedFormat == SubscriptionConverter.TargetFormat.CLASH ||
                selectedFormat == SubscriptionConverter.TargetFormat.CLASH_META
            ) View.VISIBLE else View.GONE
        subscriptionCard.visibility = View.VISIBLE
    }

    /**
     * The arguments are positional, so they must stay in the constructor's parameter order: UDP,
     * fast open, skip cert, emoji.
     */
    private fun gatherConversionOptions(): SubscriptionConverter.ConversionOptions =
        SubscriptionConverter.ConversionOptions(
            chipOptionUdp.isChecked,
            chipOptionFastOpen.isChecked,
            chipOptionSkipCert.isChecked,
            chipOptionEmoji.isChecked
        )

    // Fades the scanning animation in or out and locks the convert button while loading
    internal fun showLoading(show: Boolean) {
        // Clearing the listener first stops an earlier fade-out's end callback from hiding the
        // view after a new fade-in has started.
        conversionAnimationView.animate().setListener(null)
        if (show) {
            conversionAnimationView.animate().cancel()
            // Alpha is reset only when the view was hidden, so an interrupted fade continues from
            // its current alpha instead of flashing to 0.
            if (conversionAnimationView.visibility != View.VISIBLE) {
                conversionAnimationView.alpha = 0f
                conversionAnimationView.visibility = View.VISIBLE
            }
            val phaseAnimator = conversionAnimationView.phaseAnimator
            // The phase animation is started once. The isStarted check avoids restarting it on
            // repeated show calls.
            if (!phaseAnimator.isStarted) {
                phaseAnimator.start()
            }
            conversionAnimationView.animate()
                .alpha(1f)
                .setDuration(220L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            // A visible view fades out first. The phase animation stops and the view is hidden
            // only in onAnimationEnd.
            if (conversionAnimationView.visibility == View.VISIBLE) {
                conversionAnimationView.animate().cancel()
                conversionAnimationView.animate()
                    .alpha(0f)
                    .setDuration(180L)
                    .setInterpolator(DecelerateInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            conversionAnimationView.phaseAnimator.cancel()
                            conversionAnimationView.invalidate()
                            conversionAnimationView.visibility = View.GONE
                        }
                    })
                    .start()
            } else {
                // The view is already hidden, so it is stopped at once. Alpha is reset to 0 so the
                // next show fades in from transparent.
                conversionAnimationView.phaseAnimator.cancel()
                conversionAnimationView.invalidate()
                conversionAnimationView.visibility = View.GONE
                conversionAnimationView.alpha = 0f
            }
        }
        // The button is disabled for the whole time the animation is shown and enabled again as
        // soon as hiding begins.
        btnConvert.isEnabled = !show
    }

    /**
     * Registers the input as a subscription of the local server and shows its URL. The input is
     * one or more source URLs, one a line, or pasted subscription text, as the input toggle says.
     * A chain picked in the operator editor is used as it is; without one the option chips and the
     * filter regex make the classic chain. The nodes are fetched and run through the chain once
     * here, for the node list and the entry count.
     */
    internal fun performConversion(input: String, filterRegex: String, targetFormat: SubscriptionConverter.TargetFormat) {
        val server = subscriptionServer
        if (server == null) {
            Toast.makeText(this, R.string.converter_server_not_initialized, Toast.LENGTH_SHORT).show()
            return
        }
        val isUrl = inputTypeToggle.checkedButtonId == R.id.btn_input_url
        val outputFormat = OutputFormat.valueOf(targetFormat.name)
        val options = gatherConversionOptions()
        val chain = if (pendingOperatorChain.operators.isNotEmpty()) pendingOperatorChain
        else OperatorChain.fromLegacyOptions(options, filterRegex)
        val customRouting = isCustomRoutingActive()
        val urls = if (isUrl) input.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") } else emptyList()
        showLoading(true)
        lifecycleScope.launch {
            try {
                val proxies = withContext(Dispatchers.IO) {
                    val sources = if (isUrl) urls.map { downloadContent(it) } else listOf(input)
                    processProxies(sources, chain, this@SubscriptionConverterActivity)
                }
                val id = withContext(Dispatchers.IO) {
                    val created = server.createSubscription(
                        name = selectedTemplate?.takeIf { !customRouting }?.name ?: targetFormatValue.text.toString(),
                        sourceUrl = if (isUrl) urls.joinToString("\n") else null,
                        sourceContent = if (isUrl) null else input,
                        targetFormat = outputFormat,
                        filterRegex = filterRegex.ifEmpty { null },
                        templateId = if (customRouting) "clash_meta_custom_routing" else selectedTemplate?.id,
                        options = options,
                        operators = pendingOperatorChain,
                        customRouting = if (customRouting) PathMotionMerged.loadSpec(this@SubscriptionConverterActivity) else null,
                    )
                    if (!server.isAlive) server.startServer()
                    created
                }
                subscriptionUrlLocalhost = "http://127.0.0.1:${server.configuredPort}/sub/$id"
                subscriptionUrlRemote = urls.firstOrNull()
                displaySubscription(server.getSubscriptionUrl(id), countOutputs(proxies, outputFormat))
                displayProxiesList(proxies)
                updateServerStatus()
            } catch (e: Exception) {
                Log.e("SubscriptionConverter", "Conversion failed", e)
                Toast.makeText(this@SubscriptionConverterActivity, e.message ?: e.javaClass.simpleName, Toast.LENGTH_LONG).show()
            } finally {
                showLoading(false)
            }
        }
    }

    /** Downloads the converted subscription and asks where to save it. */
    internal fun exportConfig(url: String) {
        lifecycleScope.launch { exportConfigCoroutine(url) }
    }

    internal fun saveConfigToUri(uri: Uri, content: String) {
        lifecycleScope.launch { saveConfigToUriCoroutine(uri, content) }
    }

    internal fun addToProfileConfig(configUrl: String) {
        lifecycleScope.launch {
            try {
                val profileManager = ProfileManager.getInstance(this@SubscriptionConverterActivity)
                // The name comes from the custom-routing label first, then a non-blank template
                // name. If neither applies, the target format text is used, then the default name
                // resource. For example, with no custom routing and a template named "Home", the
                // name is "Home".
                val generatedName = when {
                    isCustomRoutingActive() -> getString(R.string.converter_custom_routing_entry)
                    selectedTemplate?.name?.isNotBlank() == true -> selectedTemplate!!.name
                    else -> null
                }
                val targetFormatName = targetFormatValue.text?.toString()?.takeIf { it.isNotBlank() }
                val configName = generatedName
                    ?: targetFormatName
                    ?: getString(R.string.converter_default_config_name)

                // Create (with the name and URL) and commit run one after another on IO. If commit
                // returns false, error() throws IllegalStateException into the catch below, so no
                // result is set and a failure toast is shown instead.
                val configId = withContext(Dispatchers.IO) {
                    profileManager.createProfile(Profile.Type.URL, configName, configUrl)
                }
                val profileCommitted = withContext(Dispatchers.IO) {
                    profileManager.commitProfile(configId)
                }
                if (!profileCommitted) {
                    error(getString(R.string.create_profile_failed))
                }

                // The caller receives the new profile id as a string under added_profile_uuid.
                setResult(RESULT_OK, Intent().putExtra("added_profile_uuid", configId.toString()))
                DiodosConfirmDialog(
                    this@SubscriptionConverterActivity,
                    title = getString(R.string.converter_add_success),
                    message = getString(R.string.converter_add_success_message, configName),
                    positiveText = getString(R.string.ok),
                    negativeText = "",
                    onPositive = { finish() }
                ).apply {
                    // The listener runs once the dialog is shown and its message view exists;
                    // LinkMovementMethod makes links in the success message clickable.
                    setOnShowListener {
                        findViewById<TextView>(R.id.dialog_message)?.movementMethod =
                            LinkMovementMethod.getInstance()
                    }
                    show()
                }

                // Subscription info is read in a separate IO coroutine, so the dialog is not held
                // back. Its exceptions are swallowed and never reach the outer toast.
                val subscriptionUrl = subscriptionUrlRemote
                if (subscriptionUrl != null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val extractor = SubscriptionInfoExtractor(this@SubscriptionConverterActivity)
                            try {
                                extractor.extractSubscriptionInfoFromUrl(subscriptionUrl, configName)
                            } finally {
                                extractor.cleanup()
                            }
                        } catch (e: Exception) {
                            // Failures while reading subscription info are ignored
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SubscriptionConverter", "Failed to add profile", e)
                Toast.makeText(
                    this@SubscriptionConverterActivity,
                    getString(R.string.converter_add_failed, e.message),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    internal suspend fun downloadContent(configUrl: String): String {
        return withContext(Dispatchers.IO) {
            try {
                val userAgent = uiStore.userAgent
                // An unset or blank download_user_agent preference falls back to the stored user
                // agent.
                val downloadUserAgent = prefs.getString("download_user_agent", userAgent)
                    ?.ifBlank { userAgent } ?: userAgent
                SubscriptionDownloader.download(configUrl, downloadUserAgent).content
            } catch (e: Exception) {
                // Any download failure is rethrown as a plain Exception whose message is the
                // localized download error with the original message filled in.
                throw Exception(
                    getString(
                        R.string.converter_error_download_failed,
                        e.message
                    )
                )
            }
        }
    }
}
