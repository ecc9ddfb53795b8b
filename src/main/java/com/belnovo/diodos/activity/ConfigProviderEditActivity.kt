/*
 * Edits one provider entry of a YAML config as a form and returns the rewritten block to the
 * caller. onCreate parses the incoming block into originalConfig and builds a Spec list: the
 * common fields, plus either the filter and health-check fields for proxy-providers or
 * behavior/format for other sections. Each Spec gets a FieldState in states, keyed by its
 * slash-joined path, and renderFields draws only the states whose types match the current type.
 * Every edit writes FieldState.value and sets touched, and both survive recreation through
 * onSaveInstanceState. The save handler validates the form, deep-copies originalConfig, writes
 * only the touched visible fields into the copy with setPath, dumps it as YAML and returns it via
 * setResult.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.addTextChangedListener
import androidx.tracing.TraceMerged
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.resolveThemedColor

/**
 * 提供者结构化编辑页，proxy-providers 与其它提供者段（behavior/format）共用。
 * - 名称必填与重名校验，保存时返回结果
 * - type 决定显示的字段：http 显示 url/path/interval/proxy/size-limit；file 显示 path
 * - 保存只写用户实际改动的字段
 */
class ConfigProviderEditActivity : AppCompatActivity() {

    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var saveButton: View
    private lateinit var toolbarTitle: TextView
    private lateinit var providerNameText: TextView
    private lateinit var fieldsContainer: LinearLayout

    /**
     * Section, index and name come from the launching intent and are echoed back in the result so
     * the caller can place the block; providerIndex stays -1 when the extra is absent.
     */
    private var providerSection: String = ""
    private var providerIndex: Int = -1
    private var providerName: String = ""
    /**
     * Read-only after onCreate: valueAt reads initial values from it and save deep-copies it, so
     * keys that have no form field pass through unchanged.
     */
    private var originalConfig: LinkedHashMap<String, Any?> = linkedMapOf()
    /**
     * Names the save rejects; empty when the extra is missing.
     */
    private var takenNames: Set<String> = emptySet()
    /** 可选策略名，作为 proxy 字段的选项 */
    private var policies: List<String> = emptyList()

    /**
     * value holds the text form of every kind, including "true"/"false" for switches.
     * initiallyPresent records whether the key existed in originalConfig, which decides whether a
     * switch left at its default is kept or dropped. touched is the only thing that makes a field
     * get written on save.
     */
    internal class FieldState(val spec: Spec, var value: String, val initiallyPresent: Boolean) {
        var touched = false
    }

    /**
     * kind is one of the KIND_ constants and picks both the widget in renderFields and the value
     * conversion on save.
     */
    internal data class Spec(
        val path: List<String>, // type 为 ["type"]；name 为 ["\u0000name"]（哨兵，仅用于状态键）
        val label: String,
        val kind: Int,
        val types: Set<String>? = null, // null = 始终显示
        val options: List<String> = emptyList(),
        val defaultBool: Boolean = false,
        val hint: String = ""
    ) {
        /**
         * ["health-check", "lazy"] becomes "health-check/lazy"; this key indexes states and the
         * saved instance state, so paths must stay distinct.
         */
        val key: String = path.joinToString("/")
    }

    /**
     * Insertion order follows the spec order, which is both the render order and the order in
     * which validation scans number fields.
     */
    private val states = LinkedHashMap<String, FieldState>()
    /**
     * Kept apart from states, so it is never written into the YAML map and ignores type
     * visibility; renderFields always puts it first.
     */
    private var nameState: FieldState? = null

    /**
     * Lowercased type with blank or missing treated as http, e.g. "HTTP" gives "http" and "" gives
     * "http".
     */
    private fun currentType(): String =
        states["type"]?.value?.lowercase().orEmpty().ifBlank { "http" }

    /**
     * A null types set shows for every type; url (types {http}) hides once type is "file". Hidden
     * fields are skipped by render, number validation and save, so their edits are dropped while
     * their original values stay in the copy.
     */
    private fun isVisible(spec: Spec): Boolean {
        val types = spec.types ?: return true
        return currentType() in types
    }

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.belnovo.diodos.util.ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // A zero ARGB value makes the status bar fully transparent; the root padding added from
        // the insets below keeps content clear of it.
        window.statusBarColor = 0
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_config_provider_edit)
        // Lets the window shrink for the keyboard; together with the IME insets added to the
        // padding, this keeps lower fields reachable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        providerSection = intent.getStringExtra("extra_provider_section").orEmpty()
        providerIndex = intent.getIntExtra("extra_provider_index", -1)
        providerName = intent.getStringExtra("extra_provider_name").orEmpty()
        val block = intent.getStringExtra("extra_provider_block").orEmpty()
        // If loading throws or doesn't yield a map (for example a scalar or a list), the form
        // starts from a map holding only type http. Null keys are dropped and other keys are
        // stringified, so a numeric key 1 becomes "1".
        originalConfig =
            runCatching {
                val loaded: Any? = ConfigAst.newLoader().load(block)
                (loaded as? Map<*, *>)?.let { map ->
                    LinkedHashMap<String, Any?>().apply {
                        map.forEach { (key, value) -> if (key != null) put(key.toString(), value) }
                    }
                }
            }.getOrNull()
                ?: linkedMapOf("type" to "http")
        takenNames = intent.getStringArrayListExtra("extra_taken_names")?.toSet().orEmpty()
        // With no policies the proxy select has no presets and offers only its current value.
        policies = intent.getStringArrayListExtra("extra_policies") ?: emptyList()

        rootContainer = findViewById(R.id.provider_edit_root)
        backButton = findViewById(R.id.back_button)
        saveButton = findViewById(R.id.btn_save)
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }
        val uiPrefs = getSharedPreferences(
            "ui_theme_preferences",
            Context.MODE_PRIVATE
        )
        // The stored id is matched against ThemeColor entries; an unknown or absent id falls back
        // to BLUE, and CUSTOM reads a stored light color, defaulting to the preset one.
        val themeColor = uiPrefs
            .getString("theme_color_id", null)
            ?.let { id -> ThemeColorManager.ThemeColor.entries.find { it.id == id } }
            ?: ThemeColorManager.ThemeColor.BLUE
        val appColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            uiPrefs.getInt(
                "theme_color_custom_light",
                themeColor.lightColor
            )
        } else {
            themeColor.lightColor
        }
        (saveButton as? MaterialButton)?.let { button ->
            button.setTextColor(appColor)
            button.iconTint = ColorStateList.valueOf(appColor)
            // The mask caps the alpha byte at 0x33 while keeping RGB, giving a translucent ripple
            // in the same color.
            button.rippleColor =
                ColorStateList.valueOf(appColor and 0x33FFFFFF)
        }
        findViewById<TextView>(R.id.text_save)?.setTextColor(appColor)
        toolbarTitle = findViewById(R.id.toolbar_title)
        providerNameText = findViewById(R.id.text_provider_name)
        fieldsContainer = findViewById(R.id.provider_fields_container)
        findViewById<TextView>(R.id.text_provider_hint)
            ?.setText(R.string.config_provider_edit_fields_hint)
        toolbarTitle.setText(R.string.config_provider_edit_title)
        backButton.setOnClickListener { confirmExit() }
        // The when returns the first failing rule, e.g. an http provider with an empty url reports
        // the required url before the scheme check. inline only checks that a payload key exists
        // in the original block, since no field edits it; mrs format is refused with classical
        // behavior. Visible number fields must be empty or parse as a non-negative Long, so "-5"
        // and "1e3" both fail.
        saveButton.setOnClickListener {
            val name = nameState?.value?.trim().orEmpty()
            val error = when {
                name.isEmpty() -> getString(R.string.config_provider_edit_name_empty)
                name in takenNames -> getString(R.string.config_provider_name_duplicate, name)
                currentType() == "http" && text("url").isEmpty() ->
                    getString(R.string.config_proxy_edit_field_required, "url")
                currentType() == "http" && !text("url").startsWith("http://", true) &&
                    !text("url").startsWith("https://", true) ->
                    getString(R.string.config_provider_url_invalid)
                currentType() == "file" && text("path").isEmpty() ->
                    getString(R.string.config_proxy_edit_field_required, "path")
                currentType() == "inline" && valueAt(listOf("payload")) == null ->
                    getString(R.string.config_provider_inline_payload)
                providerSection != "proxy-providers" && text("behavior").isEmpty() ->
                    getString(R.string.config_proxy_edit_field_required, "behavior")
                providerSection != "proxy-providers" &&
                    text("format") == "mrs" && text("behavior") == "classical" ->
                    getString(R.string.config_provider_mrs_behavior)
                else -> states.values.filter { isVisible(it.spec) && it.spec.kind == KIND_NUMBER }
                    .firstNotNullOfOrNull { state ->
                        val value = state.value.trim()
                        if (value.isEmpty()) null
                        else if (value.toLongOrNull().let { it == null || it < 0 })
                            getString(
                                R.string.config_proxy_edit_field_number,
                                state.spec.label
                            )
                        else null
                    }
            }
            // On error the page stays open and all field state is kept.
            if (error != null) {
                Toast.makeText(
                    this,
                    error,
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            // Edits go into a copy so originalConfig keeps serving valueAt; the cast holds because
            // deepCopy always rebuilds a Map as a LinkedHashMap.
            val merged = deepCopy(originalConfig) as LinkedHashMap<String, Any?>
            // type is always written, even untouched, so the implicit http default is persisted
            // when the block had no type.
            merged["type"] = currentType()
            // Untouched fields keep whatever the original block held, including values spelled
            // differently from what the form would produce, such as a switch stored as "yes".
            val dirty = states.values.filter {
                it.spec.key != "type" && isVisible(it.spec) && it.touched
            }
            dirty.forEach { state ->
                val raw = state.value.trim()
                // Number: "86400" becomes Int 86400, while "3000000000" exceeds Int.MAX_VALUE and
                // stays Long; empty gives null. Switch: lazy defaults to true, so toggling it off
                // and back on yields null (not written) when the key was absent, but an explicit
                // true when it existed. Text: empty gives null.
                val value: Any? = when (state.spec.kind) {
                    KIND_NUMBER -> raw.toLongOrNull()?.let { if (it <= Int.MAX_VALUE) it.toInt() else it }
                    KIND_SWITCH -> (raw.toBooleanStrictOrNull() ?: state.spec.defaultBool)
                        .takeIf { it != state.spec.defaultBool || state.initiallyPresent }
                    else -> raw.ifEmpty { null }
                }
                // A null value removes the key, so clearing a field deletes it from the block
                // instead of writing an empty string.
                setPath(value, merged, state.spec.path)
            }
            // Block style with two-space indent; line splitting is off so long URLs stay on one
            // line. Any dump exception or blank output leads to the save-failed toast.
            val updatedBlock = runCatching {
                Yaml(DumperOptions().apply {
                    defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                    indent = 2
                    setSplitLines(false)
                }).dump(merged)
            }.getOrNull().orEmpty()
            if (updatedBlock.isBlank()) {
                Toast.makeText(
                    this,
                    getString(R.string.config_provider_edit_save_failed, ""),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            // The name travels as its own extra because nameState is never written into merged.
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("extra_provider_section", providerSection)
                putExtra("extra_provider_index", providerIndex)
                putExtra("extra_provider_name", name)
                putExtra("extra_provider_block", updatedBlock)
            })
            finish()
        }
        updateHeader()
        // The base padding is captured once so each inset dispatch adds to the layout's own
        // padding instead of stacking on the previous result.
        val initialPaddingLeft = rootContainer.paddingLeft
        val initialPaddingTop = rootContainer.paddingTop
        val initialPaddingRight = rootContainer.paddingRight
        val initialPaddingBottom = rootContainer.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, windowInsets ->
            val systemInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(
                initialPaddingLeft + systemInsets.left,
                initialPaddingTop + systemInsets.top,
                initialPaddingRight + systemInsets.right,
                initialPaddingBottom + systemInsets.bottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            windowInsets
        }
        rootContainer.requestApplyInsets()

        // 恢复旋转/进程重建前的编辑态
        val savedValues = savedInstanceState?.getStringArrayList("state_values")
            ?.mapNotNull {
                val sep = it.indexOf('\u0000', 1)
                if (sep < 0) null else it.substring(0, sep) to it.substring(sep + 1)
            }?.toMap()
        val savedTouched = savedInstanceState?.getStringArrayList("state_touched")?.toSet().orEmpty()

        // The name field starts from the saved value under NAME_KEY when present, otherwise from
        // the intent name.
        nameState = FieldState(
            Spec(listOf(NAME_KEY), getString(R.string.config_provider_edit_name_label), KIND_TEXT),
            savedValues?.get(NAME_KEY) ?: providerName,
            initiallyPresent = true
        ).apply { touched = NAME_KEY in savedTouched }
        updateHeader()

        // Cleared before rebuilding so specs and states stay one-to-one.
        states.clear()
        val commonSpecs = listOf(
            Spec(
                listOf("type"),
                "type",
                KIND_SELECT,
                options = listOf("http", "file", "inline")
            ),
            Spec(
                listOf("url"),
                "url",
                KIND_TEXT,
                types = setOf("http"),
                hint = "https://"
            ),
            Spec(
                listOf("path"),
                "path",
                KIND_TEXT,
                types = setOf("http", "file"),
                hint = "./providers/name.yaml"
            ),
            Spec(
                listOf("interval"),
                "interval",
                KIND_NUMBER,
                types = setOf("http"),
                hint = "86400"
            ),
            Spec(
                listOf("proxy"),
                "proxy",
                KIND_SELECT,
                types = setOf("http"),
                options = policies
            ),
            Spec(
                listOf("size-limit"),
                "size-limit",
                KIND_NUMBER,
                types = setOf("http"),
                hint = "0"
            )
        )
        // The section alone decides the extra fields: proxy-providers get filters and
        // health-check, every other section gets behavior and format.
        val specs = commonSpecs + if (providerSection == "proxy-providers") {
            listOf(
                Spec(
                    listOf("filter"),
                    "filter",
                    KIND_TEXT
                ),
                Spec(
                    listOf("exclude-filter"),
                    "exclude-filter",
                    KIND_TEXT
                ),
                Spec(
                    listOf("exclude-type"),
                    "exclude-type",
                    KIND_TEXT,
                    hint = "ss|http"
                ),
                Spec(listOf("health-check", "enable"), "health-check · enable", KIND_SWITCH),
                Spec(
                    listOf("health-check", "url"),
                    "health-check · url",
                    KIND_TEXT,
                    hint = "https://www.gstatic.com/generate_204"
                ),
                Spec(
                    listOf("health-check", "interval"),
                    "health-check · interval",
                    KIND_NUMBER,
                    hint = "300"
                ),
                Spec(
                    listOf("health-check", "timeout"),
                    "health-check · timeout",
                    KIND_NUMBER,
                    hint = "5000"
                ),
                Spec(
                    listOf("health-check", "lazy"),
                    "health-check · lazy",
                    KIND_SWITCH,
                    defaultBool = true
                ),
                Spec(
                    listOf("health-check", "expected-status"),
                    "health-check · expected-status",
                    KIND_TEXT,
                    hint = "204"
                )
            )
        } else {
            listOf(
                Spec(
                    listOf("behavior"),
                    "behavior",
                    KIND_SELECT,
                    options = listOf("domain", "ipcidr", "classical")
                ),
                Spec(
                    listOf("format"),
                    "format",
                    KIND_SELECT,
                    types = setOf("http", "file"),
                    options = listOf("yaml", "text", "mrs")
                )
            )
        }
        // Switches accept Boolean, Number (non-zero is true), or the strings true/1/yes/on and
        // false/0/no/off; anything else falls back to defaultBool. A missing lazy therefore shows
        // "true". Other kinds use toString, or "" when absent.
        specs.forEach { spec ->
            val current = valueAt(spec.path)
            val initial = when (spec.kind) {
                KIND_SWITCH -> when (current) {
                    is Boolean -> current
                    is Number -> current.toInt() != 0
                    is String -> when (current.trim().lowercase()) {
                        "true", "1", "yes", "on" -> true
                        "false", "0", "no", "off" -> false
                        else -> null
                    }
                    else -> null
                }.let { it ?: spec.defaultBool }.toString()
                else -> current?.toString().orEmpty()
            }
            // A saved value overrides the one read from the block, and touched is restored from
            // the saved key set.
            val state = FieldState(
                spec,
                savedValues?.get(spec.key) ?: initial,
                initiallyPresent = current != null
            ).apply {
                touched = spec.key in savedTouched
            }
            states[spec.key] = state
        }
        // type 缺省为 http（不标记为 touched）
        if (states["type"]?.value.isNullOrBlank()) {
            // Not marked touched, so this default alone doesn't make confirmExit treat the page as
            // edited.
            states["type"]?.value = "http"
        }
        renderFields()
        // Back gestures follow the same dirty check as the toolbar back button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = confirmExit()
            }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys and values are joined with a NUL into one string each; touched keys are stored as a
        // separate list.
        val all = listOfNotNull(nameState) + states.values
        outState.putStringArrayList(
            "state_values",
            ArrayList(all.map { "${it.spec.key}\u0000${it.value}" })
        )
        outState.putStringArrayList(
            "state_touched",
            ArrayList(all.filter { it.touched }.map { it.spec.key })
        )
    }

    /**
     * Wraps the base context with the language and UI-scale helpers; a null context passes through
     * as null.
     */
    override fun attachBaseContext(newBase: Context?) =
        super.attachBaseContext(newBase?.applyLanguageCompatible()?.applyUiScaleCompatible())

    // ==================== UI ====================

    internal fun renderFields() {
        // Rebuilds every view on each call; a select change re-renders so switching type shows or
        // hides fields at once. Text edits don't re-render, so the edited field keeps focus.
        fieldsContainer.removeAllViews()
        nameState?.let { fieldsContainer.addView(inflateText(it)) }
        states.values.filter { isVisible(it.spec) }.forEach { state ->
            val spec = state.spec
            val label = spec.label
            val card = when (spec.kind) {
                KIND_SELECT -> {
                    val layout = layoutInflater.inflate(
                        R.layout.item_proxy_config_action_field,
                        fieldsContainer,
                        false
                    )
                    layout.findViewById<TextView>(R.id.text_proxy_title).text = label
                    layout.findViewById<TextView>(R.id.text_proxy_value).text =
                        if (state.value.isBlank()) getString(R.string.config_proxy_edit_not_set)
                        else state.value
                    layout.findViewById<View>(R.id.row_click_target).setOnClickListener { anchor ->
                        // 无预设选项时以当前值作为唯一选项
                        val options = spec.options.ifEmpty { listOfNotNull(state.value) }
                        PopupMenu(this, anchor).apply {
                            // The item id is its index, but the handler reads the title back as
                            // the new value.
                            options.forEachIndexed { index, v -> menu.add(0, index, index, v) }
                            setOnMenuItemClickListener { item ->
                                state.value = item.title.toString()
                                state.touched = true
                                renderFields()
                                true
                            }
                            show()
                        }
                    }
                    layout
                }
                KIND_SWITCH -> {
                    val layout = layoutInflater.inflate(
                        R.layout.item_group_config_switch,
                        fieldsContainer,
                        false
                    )
                    layout.findViewById<TextView>(R.id.text_switch_title).text = label
                    val sw = layout.findViewById<SwitchCompat>(R.id.switch_value)
                    // 统一开关样式：自定义拨钮与轨道，去掉着色
                    sw.thumbDrawable = TraceMerged.getDrawable(this, R.drawable.diodos_switch_thumb)
                    sw.trackDrawable = TraceMerged.getDrawable(this, R.drawable.diodos_switch_track)
                    sw.thumbTintList = null
                    sw.trackTintList = null
                    sw.showText = false
                    sw.splitTrack = false
                    // The checked state is set before the listener is attached, so drawing the
                    // field doesn't mark it touched.
                    sw.isChecked =
                        state.value.toBooleanStrictOrNull() ?: spec.defaultBool
                    sw.setOnCheckedChangeListener { _, checked ->
                        state.value = checked.toString()
                        state.touched = true
                    }
                    layout
                }
                else -> inflateText(state)
            }
            fieldsContainer.addView(card)
        }
    }

    private fun inflateText(state: FieldState): View {
        val layout = layoutInflater.inflate(
            R.layout.item_proxy_config_field,
            fieldsContainer,
            false
        )
        layout.findViewById<TextView>(R.id.text_proxy_title).text = state.spec.label
        val edit = layout.findViewById<EditText>(R.id.edit_proxy_value)
        // Number fields get TYPE_CLASS_NUMBER without the signed or decimal flags; save still
        // rejects negatives and non-integers that arrive by other means.
        edit.inputType = when (state.spec.kind) {
            KIND_NUMBER -> InputType.TYPE_CLASS_NUMBER
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Set before the watcher is added so the initial text doesn't count as an edit.
        edit.setText(state.value)
        // 未设置时显示占位提示
        edit.hint = state.spec.hint
        edit.addTextChangedListener { editable ->
            state.value = editable?.toString().orEmpty()
            state.touched = true
        }
        return layout
    }

    /**
     * Shows the trimmed name inside a formatted string, or the page title when the name is blank.
     */
    private fun updateHeader() {
        val name = nameState?.value?.trim().orEmpty()
        providerNameText.text = if (name.isNotEmpty()) {
            getString(R.string.config_provider_edit_display_name, name)
        } else {
            getString(R.string.config_provider_edit_title)
        }
    }

    /**
     * Trimmed current value, or "" when the key has no state; it ignores visibility, so validation
     * sees hidden fields too.
     */
    private fun text(key: String): String = states[key]?.value?.trim().orEmpty()

    /**
     * Walks nested maps one key at a time; a non-map step or a missing key yields null. It always
     * reads the original block, never edits.
     */
    private fun valueAt(path: List<String>): Any? {
        var cur: Any? = originalConfig
        for (key in path) cur = (cur as? Map<*, *>)?.get(key)
        return cur
    }

    private fun confirmExit() {
        // Any touched field counts, even if its value was changed back to the original.
        val dirty = nameState?.touched == true || states.values.any { it.touched }
        if (!dirty) {
            finish()
        } else {
            // finish() is passed to DisableAppLockDialog as a callback, so leaving the page is
            // left to the dialog.
            DisableAppLockDialog(this, { finish() }, 2).show()
        }
    }

    companion object {
        /**
         * The leading NUL keeps this key from clashing with any real YAML path in states or the
         * saved state.
         */
        private const val NAME_KEY = "\u0000name"
        private const val KIND_TEXT = 1
        private const val KIND_NUMBER = 2
        private const val KIND_SWITCH = 3
        private const val KIND_SELECT = 4

        /**
         * Maps are rebuilt as LinkedHashMap with stringified keys and preserved order, lists are
         * copied element by element, and scalars are shared.
         */
        private fun deepCopy(value: Any?): Any? = when (value) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
                value.forEach { (key, item) -> if (key != null) put(key.toString(), deepCopy(item)) }
            }
            is List<*> -> value.map { deepCopy(it) }
            else -> value
        }

        /**
         * Recursive. The existing child map is copied into a new LinkedHashMap before descending,
         * and a non-map value at that key is replaced by a fresh map. A child left empty is
         * removed, e.g. clearing health-check/lazy when it was the only entry removes health-check
         * entirely.
         */
        private fun setPath(value: Any?, map: LinkedHashMap<String, Any?>, path: List<String>) {
            if (path.size == 1) {
                if (value == null) map.remove(path[0]) else map[path[0]] = value
                return
            }
            val child = (map[path[0]] as? Map<*, *>)?.let { existing ->
                LinkedHashMap<String, Any?>().apply {
                    existing.forEach { (key, item) -> if (key != null) put(key.toString(), item) }
                }
            } ?: linkedMapOf<String, Any?>()
            setPath(value, child, path.drop(1))
            if (child.isEmpty()) map.remove(path[0]) else map[path[0]] = child
        }
    }
}
