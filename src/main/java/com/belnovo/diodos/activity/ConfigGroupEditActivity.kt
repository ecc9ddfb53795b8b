/*
 * Lets the user edit one proxy-group block as a form and hands the rewritten block back to the
 * caller. onCreate parses the incoming block with ConfigAst into originalGroup and builds one
 * FieldState per Spec in the states map. renderFields then inflates rows only for specs visible
 * under the current type, and each row writes straight into its FieldState, so states rather than
 * views hold the edits across re-renders and instance-state restores. save validates the fields,
 * merges touched visible fields over a copy of originalGroup, serializes it through ConfigAst and
 * returns it with the group index via setResult. The system back action and the toolbar back
 * button both go through confirmExit.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.addTextChangedListener
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.dialog.DiodosMultiPickerDialog
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Locale
import java.util.LinkedHashMap

import kotlin.applyToActivity
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.resolveThemedColor

/**
 * 策略组可视化编辑：从 Intent 读取策略组块原文与可引用目标，按字段编辑；
 * 保存时用 [ConfigAst] 把编辑结果写回单个组的块文本，通过 setResult 交还。
 *
 * 字段：name / type / proxies / use / include-all* / filter*（公共），以及随 type 显隐的 url / interval / lazy /
 * timeout / max-failed-times / expected-status / tolerance / strategy 等。
 */
class ConfigGroupEditActivity : AppCompatActivity() {

    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var saveButton: MaterialButton
    private lateinit var toolbarTitle: TextView
    private lateinit var groupNameText: TextView
    private lateinit var fieldsContainer: LinearLayout

    /**
     * Index from the launching Intent, -1 when absent; it is returned unchanged with the result,
     * and a negative value enables the placeholder-DIRECT cleanup in save.
     */
    private var groupIndex = -1
    /**
     * Parsed map of the incoming block; save starts from a copy of it, so keys with no Spec and
     * untouched fields keep their original values.
     */
    private var originalGroup: LinkedHashMap<String, Any?> = linkedMapOf()
    private var proxyNames: List<String> = emptyList()
    private var groupNames: List<String> = emptyList()
    private var providers: List<String> = emptyList()
    /**
     * Names that the group name must not equal; save rejects a trimmed name found here.
     */
    private var takenNames: Set<String> = emptySet()

    /**
     * Decides the row layout in renderFields, the input type of plain text rows, and how save
     * validates and converts each value.
     */
    internal enum class FieldKind { TEXT, NUMBER, DECIMAL, SWITCH, SELECT, LIST }

    /**
     * Static description of one editable key; label is shown as the row title, options feed SELECT
     * dialogs, and defaultBool is the SWITCH value assumed when the key is missing or unparsable.
     */
    internal data class Spec(
        val key: String,
        val label: String,
        val kind: FieldKind,
        val types: Set<String>? = null, // 仅当 type ∈ 此集合时显示；null 表示始终显示
        val options: List<String> = emptyList(),
        val defaultBool: Boolean = false,
        val hint: String = ""
    )

    /** 字段状态：spec + 当前取值（先由原块文本回填，输入后同步）。 */
    internal class FieldState(
        val spec: Spec,
        var value: String,
        val initiallyPresent: Boolean
    ) {
        /**
         * Set only by user edits (text changes that differ from the stored value, switch toggles,
         * dialog picks); save writes only touched fields, and confirmExit asks before leaving when
         * any field is touched.
         */
        var touched: Boolean = false
    }

    /**
     * With a null base the call is passed through untouched; otherwise the language wrapper is
     * applied first and the UI-scale wrapper is applied on top of its result.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) { super.attachBaseContext(null); return }
        val localeAttached = newBase.applyLanguageCompatible()
        super.attachBaseContext(localeAttached.applyUiScaleCompatible())
    }

    /**
     * Keyed by Spec.key and filled in buildSpecs order, so renderFields and save walk fields in
     * the same fixed order.
     */
    private val states = linkedMapOf<String, FieldState>()

    /**
     * Must run after originalGroup is set, because the type options depend on the original group's
     * type.
     */
    private fun buildSpecs(): List<Spec> = listOf(
        Spec("name", getString(R.string.config_group_edit_name), FieldKind.TEXT),
        Spec(
            "type", getString(R.string.config_group_edit_type), FieldKind.SELECT,
            options = buildList {
                add("select"); add("url-test"); add("fallback"); add("load-balance"); add("relay")
                // The smart option is offered when the original block's type is smart in any
                // letter case, so an existing smart group still shows a pickable type.
                if ("pbMeta".contains("smart", ignoreCase = true) ||
                    originalGroup["type"]?.toString()?.lowercase(Locale.ROOT) == "smart"
                ) add("smart")
            }
        ),
        Spec("proxies", getString(R.string.config_group_edit_proxies), FieldKind.LIST),
        Spec("use", getString(R.string.config_group_edit_use), FieldKind.LIST),
        Spec("include-all", getString(R.string.config_group_edit_include_all), FieldKind.SWITCH),
        Spec("include-all-proxies", getString(R.string.config_group_edit_include_all_proxies), FieldKind.SWITCH),
        Spec("include-all-providers", getString(R.string.config_group_edit_include_all_providers), FieldKind.SWITCH),
        Spec("filter", getString(R.string.config_group_edit_filter), FieldKind.TEXT),
        Spec("exclude-filter", "exclude-filter", FieldKind.TEXT),
        Spec("exclude-type", "exclude-type", FieldKind.TEXT, hint = "Shadowsocks|Http"),
        Spec("url", getString(R.string.config_group_edit_url), FieldKind.TEXT,
            types = AUTO_TEST_TYPES, hint = "https://www.gstatic.com/generate_204"),
        Spec("interval", "interval", FieldKind.NUMBER, types = AUTO_TEST_TYPES, hint = "300"),
        Spec("timeout", "timeout", FieldKind.NUMBER, types = AUTO_TEST_TYPES, hint = "5000"),
        Spec("max-failed-times", "max-failed-times", FieldKind.NUMBER, types = AUTO_TEST_TYPES, hint = "5"),
        Spec("lazy", "lazy", FieldKind.SWITCH, types = AUTO_TEST_TYPES, defaultBool = true),
        Spec("expected-status", "expected-status", FieldKind.TEXT, types = AUTO_TEST_TYPES, hint = "204"),
        Spec("tolerance", "tolerance", FieldKind.NUMBER, types = setOf("url-test", "smart"), hint = "50"),
        Spec("strategy", "strategy", FieldKind.SELECT, types = setOf("load-balance"),
            options = listOf("consistent-hashing", "round-robin", "sticky-sessions")),
        Spec("policy-priority", "policy-priority", FieldKind.TEXT, types = setOf("smart"), hint = "Premium:0.9;SG:1.3"),
        Spec("uselightgbm", "uselightgbm", FieldKind.SWITCH, types = setOf("smart")),
        Spec("collectdata", "collectdata", FieldKind.SWITCH, types = setOf("smart")),
        Spec("prefer-asn", "prefer-asn", FieldKind.SWITCH, types = setOf("smart")),
        Spec("sample-rate", "sample-rate", FieldKind.DECIMAL, types = setOf("smart"), hint = "1"),
        Spec("default-selected", "default-selected", FieldKind.TEXT, types = setOf("select")),
        Spec("disable-udp", "disable-udp", FieldKind.SWITCH),
        Spec("hidden", getString(R.string.config_group_edit_hidden), FieldKind.SWITCH),
        Spec("icon", getString(R.string.config_group_edit_icon), FieldKind.TEXT),
        Spec("interface-name", "interface-name", FieldKind.TEXT),
        Spec("routing-mark", "routing-mark", FieldKind.NUMBER)
    )

    /**
     * An empty or blank type field counts as select, so type-restricted fields follow select
     * visibility until a type is picked.
     */
    private fun currentType(): String =
        states["type"]?.value?.lowercase(Locale.ROOT).orEmpty().ifBlank { "select" }

    /**
     * A Spec with types = null is always shown; otherwise it is shown only when the lowercased
     * current type is in its set, e.g. strategy only for load-balance.
     */
    private fun isVisible(spec: Spec): Boolean = spec.types == null || currentType() in spec.types

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_config_group_edit)

        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            WindowManager
                .LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE
        )

        // Intent data is read before any view work because buildSpecs and the initial values below
        // depend on originalGroup.
        groupIndex = intent.getIntExtra(EXTRA_GROUP_INDEX, -1)
        // An unparsable or missing block falls back to an empty-named select group, which save
        // will reject until a name is typed.
        @Suppress("UNCHECKED_CAST")
        originalGroup = ConfigAst.parseProxyBlock(intent.getStringExtra(EXTRA_GROUP_BLOCK).orEmpty()) as LinkedHashMap<String, Any?>?
            ?: linkedMapOf("name" to "", "type" to "select")
        proxyNames = intent.getStringArrayListExtra(EXTRA_PROXY_NAMES).orEmpty()
        groupNames = intent.getStringArrayListExtra(EXTRA_GROUP_NAMES).orEmpty()
        providers = intent.getStringArrayListExtra(EXTRA_PROVIDERS).orEmpty()
        takenNames = intent.getStringArrayListExtra(EXTRA_TAKEN_NAMES).orEmpty().toSet()

        rootContainer = findViewById(R.id.group_edit_root)
        backButton = findViewById(R.id.back_button)
        saveButton = findViewById(R.id.btn_save)
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }

        // An unknown or missing theme id falls back to BLUE; only CUSTOM reads its colour from the
        // separate custom-light preference.
        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val colorIdStr = prefs.getString("theme_color_id", null)
        val themeColor = colorIdStr
            ?.let { sid ->
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find {
                    it.id == sid
                }
            }
            ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
        // CUSTOM 模式不写死预设 lightColor，去 SharedPreferences 读真实值
        val colorInt = when (themeColor) {
            com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM ->
                prefs.getInt(
                    "theme_color_custom_light",
                    themeColor.lightColor
                )
            else -> themeColor.lightColor
        }
        // ANDing with 0x33ffffff keeps the RGB and caps alpha at 0x33, e.g. 0xFF2196F3 becomes
        // 0x332196F3, giving a faint ripple of the theme colour.
        val cs = ColorStateList.valueOf(0x33ffffff and colorInt)
        saveButton.setTextColor(colorInt)
        saveButton.iconTint = ColorStateList.valueOf(colorInt)
        saveButton.rippleColor = cs

        toolbarTitle = findViewById(R.id.toolbar_title)
        groupNameText = findViewById(R.id.text_group_name)
        fieldsContainer = findViewById(R.id.group_fields_container)
        toolbarTitle.setText(R.string.config_group_edit_title)
        backButton.setOnClickListener { confirmExit() }
        saveButton.setOnClickListener { save() }

        // 保留原有内边距；左右让出系统栏，底部在输入法弹出时让出输入法高度，否则让出系统栏。
        val paddingLeft = rootContainer.paddingLeft
        val paddingTop = rootContainer.paddingTop
        val paddingRight = rootContainer.paddingRight
        val paddingBottom = rootContainer.paddingBottom
        // Example: with original bottom padding 16 and a 48 px navigation bar, the bottom becomes
        // 64; when a 900 px keyboard is visible it becomes 916 instead, because the keyboard inset
        // replaces the bar inset rather than adding to it.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bottomInset = if (insets.isVisible(WindowInsetsCompat.Type.ime())) ime.bottom else systemBars.bottom
            view.setPadding(
                maxOf(paddingLeft, systemBars.left),
                paddingTop,
                maxOf(paddingRight, systemBars.right),
                paddingBottom + bottomInset
            )
            insets
        }
        // Requests a first inset pass so the padding is applied right away.
        rootContainer.requestApplyInsets()

        val state = savedInstanceState
        val savedValues = state?.getStringArrayList(STATE_VALUES)
            ?.mapNotNull { line ->
                val cut = line.indexOf('\u0000')
                if (cut < 0) {
                    null
                } else {
                    line.substring(0, cut) to line.substring(cut + 1)
                }
            }
            ?.toMap()
        // Restores which keys had been edited, so exit confirmation and save still see them after
        // recreation.
        val savedTouched = state?.getStringArrayList(STATE_TOUCHED)?.toSet() ?: emptySet()
        states.clear()
        // Rebuilds states from scratch on every create, taking values from the parsed block unless
        // a saved value exists for the key.
        buildSpecs().forEach { spec ->
            val raw = originalGroup[spec.key]
            // A key stored with a null value counts as absent; this flag later lets save keep an
            // explicit default-valued switch.
            val present = originalGroup.containsKey(spec.key) && raw != null
            val initialValue = when (spec.kind) {
                // Switch values are normalised to "true"/"false": Boolean as is, a non-zero Number
                // is true, strings like "yes"/"off" map by the table, and anything else such as
                // "2" falls back to defaultBool.
                FieldKind.SWITCH -> (
                    when (raw) {
                        is Boolean -> raw

                        is Number -> raw.toInt() != 0

                        is String ->
                            when (raw.trim().lowercase(Locale.ROOT)) {
                                "1", "true", "yes", "on" -> true

                                "0", "false", "no", "off" -> false

                                else -> null
                            }

                        else -> null
                    }
                    ?: spec.defaultBool
                ).toString()

                // A YAML list becomes one item per line with null items dropped, e.g. [HK, null,
                // JP] becomes "HK\nJP"; a scalar is shown as its text.
                FieldKind.LIST ->
                    if (raw is List<*>) raw.mapNotNull { it?.toString() } .joinToString("\n")
                    else raw?.toString().orEmpty()

                else -> raw?.toString().orEmpty()
            }
            // A restored value wins over the block's value, so edits made before recreation are
            // kept.
            val restoredValue = savedValues?.get(spec.key)
            val value = restoredValue ?: initialValue
            states[spec.key] = FieldState(spec, value, present).apply {
                touched = savedTouched.contains(spec.key)
            }
        }
        // Makes sure the type field holds a concrete value before the first render and save.
        if (states["type"]?.value.isNullOrBlank()) states["type"]?.value = "select"
        updateHeader()
        renderFields()
        applyToActivity(this)
        // Routes the system back action through the same confirmation as the toolbar back button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    confirmExit()
                }
            }
        )
    }

    /**
     * Stores every field value, not only touched ones, using the NUL-separated format that
     * onCreate parses.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(
            STATE_VALUES,
            ArrayList(states.values.map { state -> "${state.spec.key}\u0000${state.value}" })
        )
        outState.putStringArrayList(
            STATE_TOUCHED,
            ArrayList(states.values.filter { it.touched }.map { it.spec.key })
        )
    }

    /**
     * Called at startup and on every name edit; a blank trimmed name shows only the title.
     */
    private fun updateHeader() {
        val groupName = states["name"]?.value?.trim().orEmpty()
        groupNameText.text = if (groupName.isNotEmpty()) {
            "${getString(R.string.config_group_edit_title)} - $groupName"
        } else {
            getString(R.string.config_group_edit_title)
        }
    }

    /**
     * Clears and rebuilds all rows; because rows read from and write to states, it can be called
     * again after a type change without losing values.
     */
    internal fun renderFields() {
        fieldsContainer.removeAllViews()
        states.values.filter { isVisible(it.spec) }.forEach { state ->
            val spec = state.spec
            val row: View = when (spec.kind) {
                FieldKind.LIST -> {
                    val view = layoutInflater.inflate(R.layout.item_group_config_multiline, fieldsContainer, false)
                    view.findViewById<TextView>(R.id.text_multiline_title).text = spec.label
                    val editText = view.findViewById<EditText>(R.id.edit_multiline_value)
                    editText.setText(state.value)
                    // Touched is set only when the text differs from the stored value, so the
                    // initial setText above does not count as an edit.
                    editText.addTextChangedListener(afterTextChanged = { s ->
                        val newValue = s?.toString().orEmpty()
                        if (newValue != state.value) state.touched = true
                        state.value = newValue
                    })
                    // Proxies offers built-in policies except GLOBAL, then other groups excluding
                    // the current name, then proxies; distinctBy keeps the first occurrence, so a
                    // name present in several sources keeps the earlier tag.
                    val pickerItems = when (spec.key) {
                        "proxies" -> {
                            // The self name is read at render time, so renaming the group does not
                            // refresh this exclusion until the rows are re-rendered.
                            val selfName = states["name"]?.value?.trim().orEmpty()
                            val builtinLabel = getString(R.string.config_member_tag_builtin)
                            val groupLabel = getString(R.string.config_member_tag_group)
                            val proxyLabel = getString(R.string.config_member_tag_proxy)
                            buildList {
                                ConfigProxiesEditorActivity.BUILTIN_POLICIES.filter { it != "GLOBAL" }
                                    .forEach { add(DiodosMultiPickerDialog.Item(it, builtinLabel)) }
                                groupNames.filter { it != selfName }
                                    .forEach { add(DiodosMultiPickerDialog.Item(it, groupLabel)) }
                                proxyNames.forEach { add(DiodosMultiPickerDialog.Item(it, proxyLabel)) }
                            }.distinctBy { it.value }
                        }

                        "use" -> providers.map { DiodosMultiPickerDialog.Item(it, null) }
                        else -> emptyList()
                    }
                    // Only proxies and use with at least one candidate get a pick button; other
                    // list fields stay plain text.
                    if (pickerItems.isNotEmpty()) {
                        val pickButton = view.findViewById<TextView>(R.id.btn_multiline_pick)
                        pickButton.visibility = View.VISIBLE
                        try {
                            ThemeManager.getCurrentIsDarkMode(this)
                        } catch (e: Exception) {
                        }

                        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                        val colorIdStr = prefs.getString("theme_color_id", null)
                        val themeColor = colorIdStr
                            ?.let { sid ->
                                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values()
                                    .find { it.id == sid }
                            }
                            ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
                        // CUSTOM 模式不写死预设 lightColor，去 SharedPreferences 读真实值
                        val colorInt = when (themeColor) {
                            com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM ->
                                prefs.getInt(
                                    "theme_color_custom_light",
                                    themeColor.lightColor
                                )
                            else -> themeColor.lightColor
                        }
                        pickButton.setTextColor(colorInt)
                        // The dialog starts from the current text split into lines; the merged
                        // result replaces the text, which runs the text listener and marks the
                        // field touched if it changed.
                        pickButton.setOnClickListener {
                            DiodosMultiPickerDialog.show(
                                this,
                                spec.label,
                                pickerItems,
                                editText.text.toString().lines()
                            ) { merged ->
                                editText.setText(merged.joinToString("\n"))
                            }
                        }
                    }
                    view
                }

                FieldKind.SWITCH -> {
                    val view =
                        layoutInflater.inflate(
                            R.layout.item_group_config_switch,
                            fieldsContainer,
                            false
                        )
                    view.findViewById<TextView>(R.id.text_switch_title).text = spec.label
                    val switchView = view.findViewById<SwitchCompat>(R.id.switch_value)
                    val thumbDrawable =
                        androidx.core.content.ContextCompat.getDrawable(
                            this,
                            com.belnovo.diodos.meta.R.drawable.diodos_switch_thumb
                        )
                    val trackDrawable =
                        androidx.core.content.ContextCompat.getDrawable(
                            this,
                            com.belnovo.diodos.meta.R.drawable.diodos_switch_track
                        )
                    switchView.thumbDrawable = thumbDrawable
                    switchView.trackDrawable = trackDrawable

                    // Clearing the tint lists lets the custom thumb and track drawables show their
                    // own colours.
                    switchView.thumbTintList = null
                    switchView.trackTintList = null
                    switchView.showText = false
                    switchView.splitTrack = false

                    // The checked state is set before the listener is attached, so filling it in
                    // does not mark the field touched; an unparsable value shows defaultBool.
                    switchView.isChecked =
                        state.value.toBooleanStrictOrNull() ?: spec.defaultBool
                    switchView.setOnCheckedChangeListener { _, checked ->
                        // 用户主动切换才标脏；代码回填不触发监听。
                        state.touched = true
                        state.value = checked.toString()
                    }
                    view
                }

                FieldKind.SELECT -> {
                    val view =
                        layoutInflater.inflate(
                            R.layout.item_proxy_config_action_field,
                            fieldsContainer,
                            false
                        )
                    view.findViewById<TextView>(R.id.text_proxy_title).text = spec.label
                    // A blank value shows the not-set text instead of an empty cell.
                    view.findViewById<TextView>(R.id.text_proxy_value).text =
                        state.value.ifBlank {
                            getString(
                                R.string
                                    .config_proxy_edit_not_set
                            )
                        }
                    view.findViewById<View>(R.id.row_click_target).setOnClickListener {
                        pickSelect(spec, state)
                    }
                    view
                }

                else -> {
                    val view =
                        layoutInflater.inflate(
                            R.layout.item_proxy_config_field,
                            fieldsContainer,
                            false
                        )
                    view.findViewById<TextView>(R.id.text_proxy_title).text = spec.label
                    val editText = view.findViewById<EditText>(R.id.edit_proxy_value)
                    // NUMBER allows digits only and DECIMAL also allows a decimal point; neither
                    // flag allows a sign, so the negative check in save guards values that arrive
                    // by other means.
                    editText.inputType =
                        when (spec.kind) {
                            FieldKind.NUMBER -> InputType.TYPE_CLASS_NUMBER

                            FieldKind.DECIMAL ->
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        }
                    editText.setText(state.value)
                    editText.hint = spec.hint
                    // Editing the name also refreshes the header so it always shows the typed
                    // name.
                    editText.addTextChangedListener(afterTextChanged = { s ->
                        val newValue = s?.toString().orEmpty()
                        if (newValue != state.value) state.touched = true
                        state.value = newValue
                        if (spec.key == "name") updateHeader()
                    })
                    view
                }
            }
            fieldsContainer.addView(row)
        }
    }

    /**
     * Picking any option marks the field touched, even when the same option is picked again.
     */
    private fun pickSelect(spec: Spec, state: FieldState) {
        MaterialAlertDialogBuilder(this)
            .setTitle(spec.label)
            .setItems(spec.options.toTypedArray()) { _, which ->
                state.touched = true
                state.value = spec.options[which]
                // type 决定哪些字段可见 —— 切 type 后重渲染。
                renderFields()
            }.show()
    }

    /**
     * Leaves at once when nothing is touched; otherwise shows DisableAppLockDialog with finish as
     * its callback.
     */
    private fun confirmExit() {
        val dirty = states.values.any { it.touched }
        if (!dirty) {
            finish()
            return
        }
        DisableAppLockDialog(this, { finish() }, 2).show()
    }

    /**
     * Checks run in a fixed order and the first failure is shown as a long Toast with nothing
     * saved; only when error is null is the block built and returned.
     */
    private fun save() {
        val derivedName = states["name"]?.value?.trim().orEmpty()
        val error =
            when {
                // The name is compared after trimming, so " Proxy " counts as "Proxy" for both the
                // empty and the duplicate check.
                derivedName.isEmpty() -> getString(R.string.config_name_required)
                derivedName in takenNames -> getString(R.string.config_name_duplicate, derivedName)
                else -> {
                    val proxies = lines(states["proxies"]?.value.orEmpty())
                    val uses = lines(states["use"]?.value.orEmpty())
                    val includeAll = listOf("include-all", "include-all-proxies", "include-all-providers")
                        .any { states[it]?.value.orEmpty().toBooleanStrictOrNull() == true }
                    when {
                        // A group needs at least one member source: a proxies line, a use line, or
                        // any include-all switch whose value is exactly "true".
                        proxies.isEmpty() && uses.isEmpty() && !includeAll ->
                            getString(R.string.config_group_edit_members_required)
                        // Listing its own name among proxies is rejected before any unknown-member
                        // check.
                        derivedName in proxies -> getString(R.string.config_group_edit_self_reference)
                        else -> {
                            // Proxies lines must each be a known proxy, group or built-in policy
                            // name; GLOBAL is allowed here even though the picker leaves it out.
                            val knownMembers = (
                                proxyNames + groupNames + ConfigProxiesEditorActivity.BUILTIN_POLICIES
                            ).toSet()
                            val unknownProxies = proxies.filterNot { it in knownMembers }
                            if (unknownProxies.isNotEmpty()) {
                                getString(
                                    R.string.config_group_edit_unknown_members,
                                    unknownProxies.joinToString("、")
                                )
                            } else {
                                // Use lines must each match a provider name passed in through the
                                // Intent.
                                val unknownUse = uses.filterNot { it in providers }
                                if (unknownUse.isNotEmpty()) {
                                    getString(
                                        R.string.config_group_edit_unknown_providers,
                                        unknownUse.joinToString("、")
                                    )
                                } else run {
                                    // The return@run calls leave this block with the first number
                                    // error, so only the first bad field is reported; hidden and
                                    // empty fields are skipped.
                                    states.values
                                        .filter { isVisible(it.spec) }
                                        .forEach { state ->
                                            val raw = state.value.trim()
                                            if (raw.isNotEmpty()) {
                                                when (state.spec.kind) {
                                                    FieldKind.NUMBER -> {
                                                        // Example: "300" passes, "3.5" and "abc" fail
                                                        // parsing, and "-1" parses but fails the negative
                                                        // check with the same message.
                                                        if (raw.toLongOrNull() == null) {
                                                            return@run getString(
                                                                R.string.config_proxy_edit_field_number,
                                                                state.spec.label
                                                            )
                                                        }
                                                        val number = raw.toLong()
                                                        if (number < 0) {
                                                            return@run getString(
                                                                R.string.config_proxy_edit_field_number,
                                                                state.spec.label
                                                            )
                                                        }
                                                    }

                                                    FieldKind.DECIMAL -> {
                                                        if (raw.toDoubleOrNull() == null) {
                                                            return@run getString(
                                                                R.string.config_proxy_edit_field_number,
                                                                state.spec.label
                                                            )
                                                        }
                                                    }

                                                    else -> Unit
                                                }
                                            }
                                        }
                                    // The URL check only applies while the url field is visible
                                    // and non-empty; a scheme other than http or https in any
                                    // letter case is rejected.
                                    val healthUrl = states["url"]?.value?.trim().orEmpty()
                                    if (
                                        isVisible(states.getValue("url").spec) &&
                                        healthUrl.isNotEmpty() &&
                                        !healthUrl.startsWith("http://", ignoreCase = true) &&
                                        !healthUrl.startsWith("https://", ignoreCase = true)
                                    ) {
                                        getString(R.string.config_group_edit_url_invalid)
                                    } else {
                                        null
                                    }
                                }
                            }
                        }
                    }
                }
            }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            return
        }

        // Starting from a copy keeps the original key order and every key this form does not
        // write, including values of fields hidden by the current type.
        val group = LinkedHashMap<String, Any?>(originalGroup)
        group["name"] = states["name"]?.value?.trim().orEmpty()
        group["type"] = currentType()
        // Name and type are always written; other fields are written only when visible and
        // touched, so untouched fields keep their exact original form.
        states.values
            .filterNot { it.spec.key == "name" || it.spec.key == "type" }
            .filter { isVisible(it.spec) && it.touched }
            .forEach { state ->
                val key = state.spec.key
                val value = state.value.trim()
                when (state.spec.kind) {
                    FieldKind.SWITCH -> {
                        // Example: lazy defaults to true; if it was absent and is left true the
                        // key is removed, but if the block had lazy: true it is written back
                        // explicitly.
                        val checked = value.toBooleanStrictOrNull() ?: state.spec.defaultBool
                        if (checked == state.spec.defaultBool && !state.initiallyPresent) {
                            group.remove(key)
                        } else {
                            group[key] = checked
                        }
                    }

                    FieldKind.NUMBER -> {
                        if (value.isEmpty()) {
                            group.remove(key)
                        } else {
                            val number = value.toLong()
                            // Values within Int range are stored as Int, e.g. "300" becomes 300,
                            // while "3000000000" stays a Long.
                            group[key] = if (number in Int.MIN_VALUE..Int.MAX_VALUE) number.toInt() else number
                        }
                    }

                    FieldKind.DECIMAL -> {
                        if (value.isEmpty()) {
                            group.remove(key)
                        } else {
                            group[key] = value.toDouble()
                        }
                    }

                    // Uses the same trim, unquote, drop-empty and dedupe rules as validation; an
                    // empty result removes the key.
                    FieldKind.LIST -> {
                        val items = lines(state.value)
                        if (items.isEmpty()) group.remove(key) else group[key] = items
                    }

                    else -> {
                        if (value.isEmpty()) group.remove(key) else group[key] = value
                    }
                }
            }

        // 新建组未改动 proxies、成员来自 use 或 include-all* 时，去掉占位的单个 DIRECT。
        if (groupIndex < 0 && states["proxies"]?.touched != true) {
            // Example: a new group whose proxies is still the untouched [DIRECT] but whose use
            // lists a provider ends up with no proxies key; any other proxies content is left as
            // is.
            val hasUseSource = lines(states["use"]?.value.orEmpty()).isNotEmpty()
            val includeAllEnabled = listOf("include-all", "include-all-proxies", "include-all-providers")
                .any { states[it]?.value.orEmpty().toBooleanStrictOrNull() == true }
            if ((hasUseSource || includeAllEnabled) && group["proxies"] == listOf("DIRECT")) {
                group.remove("proxies")
            }
        }

        // The group is added to a fresh proxy-groups list and its first item, if it is a map, is
        // serialized with dumpListItem; any other outcome leaves newBlock null.
        val newBlock =
            ConfigAst.parse("proxy-groups: []")?.let { ast ->
                ast.rawList("proxy-groups", true).add(group)
                (ast.rawList("proxy-groups", false).getOrNull(0) as? Map<String, Any?>)
                    ?.let { ast.dumpListItem(it) }
            }
        if (newBlock.isNullOrBlank()) {
            // 生成块文本失败：提示并留在编辑页，不返回结果。
            Toast
                .makeText(
                    this,
                    getString(
                        R.string
                            .config_group_edit_save_failed,
                        ""
                    ),
                    Toast.LENGTH_LONG
                ).show()
            return
        }
        // The caller receives the same index it passed in, with the rebuilt block text for that
        // single group.
        setResult(
            RESULT_OK,
            Intent().apply {
                putExtra(EXTRA_GROUP_INDEX, groupIndex)
                putExtra(EXTRA_GROUP_BLOCK, newBlock)
            }
        )
        finish()
    }

    companion object {
        /**
         * Intent keys shared by the launcher and this screen, used both for the input data and for
         * the returned result.
         */
        const val EXTRA_GROUP_INDEX = "extra_group_index"
        const val EXTRA_GROUP_BLOCK = "extra_group_block"
        const val EXTRA_PROXY_NAMES = "extra_proxy_names"
        const val EXTRA_GROUP_NAMES = "extra_group_names"
        const val EXTRA_PROVIDERS = "extra_providers"

        /** 其它组正在用的名字 —— 组名必须唯一。 */
        const val EXTRA_TAKEN_NAMES = "extra_taken_names"

        /**
         * Intent for editing one group: the group map travels as a single list-item block, with
         * the names the screen offers as choices and the names a new name must not take.
         */
        fun createIntent(
            context: Context,
            groupIndex: Int,
            groupMap: Map<String, Any?>,
            proxyNames: List<String>,
            groupNames: List<String>,
            providerNames: List<String>,
            takenNames: List<String>
        ): Intent {
            val block = ConfigAst.parse("proxy-groups: []")?.dumpListItem(groupMap).orEmpty()
            return Intent(context, ConfigGroupEditActivity::class.java).apply {
                putExtra(EXTRA_GROUP_INDEX, groupIndex)
                putExtra(EXTRA_GROUP_BLOCK, block)
                putStringArrayListExtra(EXTRA_PROXY_NAMES, ArrayList(proxyNames))
                putStringArrayListExtra(EXTRA_GROUP_NAMES, ArrayList(groupNames))
                putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(providerNames))
                putStringArrayListExtra(EXTRA_TAKEN_NAMES, ArrayList(takenNames))
            }
        }

        /** Result keys of the proxy editor, read back by ConfigProxiesEditorActivity. */
        const val EXTRA_RESULT_PROXY_BLOCK = "extra_proxy_block"
        const val EXTRA_RESULT_SELECTED_GROUPS = "extra_selected_groups"

        /**
         * Types that show the health-check fields url, interval, timeout, max-failed-times, lazy
         * and expected-status.
         */
        private val AUTO_TEST_TYPES = setOf("url-test", "fallback", "load-balance", "smart")

        /**
         * Bundle keys for the encoded field values and the list of touched keys.
         */
        private const val STATE_VALUES = "state_values"
        private const val STATE_TOUCHED = "state_touched"

        /** 多行输入 → 逐行列表：逐行 trim / 去引号 / 去空 / 去重。 */
        internal fun lines(raw: String): List<String> =
            raw.lines()
                .map { it.trim().trim('"', '\'') }
                .filter { it.isNotEmpty() }
                .distinct()
    }
}
