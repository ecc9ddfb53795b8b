/*
 * Edits a single proxy entry from a YAML proxy list as a form and returns the edited YAML block to
 * the caller. The proxy block, group lists and already used names arrive as intent extras. The
 * block is parsed into a nested map, its scalars are flattened into slash-joined path keys, and
 * one ProxyFieldState is built per field: the name first, then the fields listed for the current
 * type, then any leftover keys. renderSections draws those states as section cards, and each row's
 * listener writes edits back into the shared formState. On save, buildProxyMapForSave overlays the
 * form onto a deep copy of the original map, which is then dumped, validated and checked against
 * taken names before the result is returned. Changing the type or importing a link rewrites
 * proxyBlock and rebuilds the whole form from it.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.widget.addTextChangedListener

import com.belnovo.diodos.dialog.SimpleChoiceDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigParser
import com.belnovo.diodos.util.ProxyFieldTypes
import com.belnovo.diodos.util.ProxyTemplateProvider
import com.belnovo.diodos.util.ProxyTemplateProvider.ProxyTemplate
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Screen that edits one proxy. State flows one way: proxyBlock is parsed into originalProxyMap and
 * formState, views mutate formState, and buildProxyMapForSave turns formState back into a map for
 * saving, for instance state and for type changes.
 */
class ConfigProxyEditActivity : AppCompatActivity() {

    /**
     * Receives the system bar insets as extra padding through the listener installed in onCreate.
     */
    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var saveButton: MaterialButton
    private lateinit var importLinkButton: FrameLayout
    private lateinit var toolbarTitle: TextView
    private lateinit var proxyNameText: TextView
    internal lateinit var selectedTypeText: TextView
    private lateinit var typeSelectorContainer: View
    private lateinit var changeTypeButton: TextView
    private lateinit var fieldsContainer: LinearLayout
    /**
     * The group card views are filled by buildGroupSelector; the checkbox container is what the
     * toggle shows and hides.
     */
    internal lateinit var groupCard: View
    internal lateinit var groupToggle: ImageView
    private lateinit var groupCheckboxContainer: LinearLayout
    private lateinit var groupEmptyText: TextView

    /**
     * Holds -1 when the caller sent no index; any negative value marks the entry as new and
     * switches on template defaults.
     */
    internal var proxyIndex: Int = -1
    /**
     * YAML text of the single proxy list item being edited, starting with a "- " entry. Type
     * changes and link imports overwrite it before calling rebuildFields, which re-parses it.
     */
    internal var proxyBlock: String = ""
    /**
     * Lower-case proxy type that drives the spec list, picker options, section choice and
     * visibility rules. It falls back to "ss" when no type can be found.
     */
    internal var currentTypeKey: String = "ss"
    /**
     * Deep copy of the parsed block and the base of every save. Keys the form never shows, such as
     * lists of maps that flattening skips, survive a save because they are copied from here.
     */
    private var originalProxyMap: LinkedHashMap<String, Any?> = linkedMapOf()
    private var allGroups: List<String> = emptyList()
    /**
     * Live group selection, changed directly by the checkboxes and returned with the result.
     */
    internal val selectedGroups = linkedSetOf<String>()
    /**
     * Snapshot of the caller's selection, taken before any instance state is restored, so a
     * restored selection that differs from it still counts as unsaved.
     */
    private val initialSelectedGroups = linkedSetOf<String>()
    /**
     * Names used by other proxies; saveProxy compares against them case-insensitively.
     */
    internal var takenNames: Set<String> = emptySet()
    /**
     * Set after a type change or link import, whose edits are not tracked by the touched flags of
     * the rebuilt states.
     */
    internal var structuralChange = false
    /**
     * When true, fields missing from the block start with their spec defaults and are written on
     * save even if never touched.
     */
    internal var useTemplateDefaults = false

    internal val templateList: List<ProxyTemplate> = ProxyTemplateProvider.templates
    /**
     * Field states keyed by their slash-joined path, such as "ws-opts/path"; rebuildFields
     * replaces the whole map.
     */
    internal val formState = linkedMapOf<String, ProxyFieldState>()
    /**
     * Build order of the path keys, used to order rows inside each section and the order in which
     * values are written on save.
     */
    internal val formOrder = mutableListOf<String>()

    /**
     * A null base context is passed through unchanged; otherwise the language wrapper is applied
     * first and the UI scale wrapper wraps its result.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val languageWrapped = newBase.applyLanguageCompatible()
        super.attachBaseContext(languageWrapped.applyUiScaleCompatible())
    }

    /**
     * Reads the extras, restores saved state, binds views, applies the theme color, wires
     * listeners and only then builds the form, because rebuildFields and buildGroupSelector need
     * both the views and the final proxyBlock and selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_config_proxy_edit)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        val isDarkMode = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isDarkMode)
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The intent extras are read before any saved state, so restored values can override them.
        proxyIndex = intent.getIntExtra("extra_proxy_index", -1)
        proxyBlock = intent.getStringExtra("extra_proxy_block").orEmpty()
        allGroups = intent.getStringArrayListExtra("extra_all_groups")?.toList() ?: emptyList()
        selectedGroups.clear()
        selectedGroups.addAll(intent.getStringArrayListExtra("extra_selected_groups")?.toList() ?: emptyList())
        initialSelectedGroups.clear()
        initialSelectedGroups.addAll(selectedGroups)
        takenNames = intent.getStringArrayListExtra("extra_taken_names")?.toSet() ?: emptySet()
        // New entries (negative index) fill missing fields with template defaults; existing
        // entries leave missing fields empty and show the default only as a hint.
        useTemplateDefaults = proxyIndex < 0
        if (savedInstanceState != null) {
            // The saved block is the form as it stood when the state was saved, so after
            // recreation those edits are parsed as if they were the original block. A blank saved
            // block is ignored and the intent block is kept.
            savedInstanceState.getString(KEY_STATE_PROXY_BLOCK)?.takeIf { it.isNotBlank() }?.let { proxyBlock = it }
            // A saved selection replaces the caller's selection, while initialSelectedGroups keeps
            // the caller's snapshot for the dirty check.
            savedInstanceState.getStringArrayList(KEY_STATE_SELECTED_GROUPS)?.let { saved ->
                selectedGroups.clear()
                selectedGroups.addAll(saved)
            }
        }

        rootContainer = findViewById(R.id.proxy_edit_root)
        backButton = findViewById(R.id.back_button)
        saveButton = findViewById(R.id.btn_save)
        importLinkButton = findViewById(R.id.btn_import_link)
        toolbarTitle = findViewById(R.id.toolbar_title)
        proxyNameText = findViewById(R.id.text_proxy_name)
        selectedTypeText = findViewById(R.id.text_selected_type)
        typeSelectorContainer = findViewById(R.id.type_selector_container)
        changeTypeButton = findViewById(R.id.btn_change_type)
        fieldsContainer = findViewById(R.id.proxy_fields_container)
        groupCard = findViewById(R.id.card_group_selection)
        groupToggle = findViewById(R.id.btn_toggle_groups)
        groupCheckboxContainer = findViewById(R.id.layout_group_checkboxes)
        groupEmptyText = findViewById(R.id.text_group_empty)

        // 应用主题色
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {
        }
        // Theme color lookup: an unknown or missing id falls back to BLUE, and CUSTOM reads a
        // stored int that defaults to the enum's own light color. Only the light variant is used
        // here.
        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeColorId = prefs.getString("theme_color_id", null)
        val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeColorId } ?: ThemeColorManager.ThemeColor.BLUE
        val primaryThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            prefs.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
            themeColor.lightColor
        }

        // Keeping only the low alpha bits gives a faint ripple. For example, 0xFF3366CC and
        // 0x33FFFFFF gives 0x333366CC, the same RGB at alpha 0x33.
        val saveRippleColor = primaryThemeColor and 0x33FFFFFF // 添加 20% 透明度
        saveButton.setTextColor(primaryThemeColor)
        saveButton.iconTint = ColorStateList.valueOf(primaryThemeColor)
        saveButton.rippleColor = ColorStateList.valueOf(saveRippleColor)

        // 应用主题色到 change_type_button
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {
        }
        // Same preference lookup as above, used to tint the change-type button text.
        val prefsForType = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val themeColorIdForType = prefsForType.getString("theme_color_id", null)
        val themeColorForType = ThemeColorManager.ThemeColor.values().find { it.id == themeColorIdForType } ?: ThemeColorManager.ThemeColor.BLUE
        val primaryThemeColorForType = if (themeColorForType == ThemeColorManager.ThemeColor.CUSTOM) {
            prefsForType.getInt("theme_color_custom_light", themeColorForType.lightColor)
        } else {
            themeColorForType.lightColor
        }
        changeTypeButton.setTextColor(primaryThemeColorForType)

        // The header starts with the bare title; updateHeaderName later appends the proxy name.
        toolbarTitle.setText(R.string.config_proxy_edit_title)
        proxyNameText.text = getString(R.string.config_proxy_edit_title)
        // The toolbar back button finishes at once and does not go through the unsaved-changes
        // prompt of the back-press callback.
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { saveProxy() }
        // Both the selector row and its button open the same type dialog.
        typeSelectorContainer.setOnClickListener { showTypePicker() }
        changeTypeButton.setOnClickListener { showTypePicker() }
        importLinkButton.setOnClickListener { showImportLinkDialog() }
        // The original padding is captured once so each insets pass adds the bars to the layout
        // padding instead of adding to padding already increased by an earlier pass.
        val paddingLeft = rootContainer.paddingLeft
        val paddingTop = rootContainer.paddingTop
        val paddingRight = rootContainer.paddingRight
        val paddingBottom = rootContainer.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                paddingLeft + systemBars.left,
                paddingTop + systemBars.top,
                paddingRight + systemBars.right,
                paddingBottom + systemBars.bottom
            )
            insets
        }
        // Requests an insets pass so the listener runs even if insets were already dispatched.
        rootContainer.requestApplyInsets()

        // A blank block cannot be edited, so the screen closes. formState then stays empty, which
        // onSaveInstanceState checks.
        if (proxyBlock.isBlank()) {
            Toast.makeText(this, R.string.config_editor_invalid_profile, Toast.LENGTH_SHORT).show()
            finish()
        } else {
            // detectTemplateFromBlock and blockTypeKey read the same type. A block with "type:
            // VMess" gives "vmess", and the template is matched case-insensitively; a block with
            // no type falls back to "ss".
            val detectedTemplate = detectTemplateFromBlock(proxyBlock)
            val blockType = blockTypeKey(proxyBlock).orEmpty()
            currentTypeKey = if (blockType.isBlank()) detectedTemplate?.typeKey ?: "ss" else blockType
            // Shows the template's display name when there is one, otherwise the raw type key.
            // rebuildFields sets this text again from the parsed type.
            selectedTypeText.text = detectedTemplate?.displayNameRes?.let(::getString) ?: currentTypeKey
            rebuildFields(detectedTemplate)
            buildGroupSelector()
        }
        // These flags are restored after the form is built, so createFieldState has already used
        // the value taken from the intent; the restored values affect later saves and the dirty
        // check.
        if (savedInstanceState != null) {
            useTemplateDefaults = savedInstanceState.getBoolean(KEY_STATE_USE_TEMPLATE_DEFAULTS, useTemplateDefaults)
            structuralChange = savedInstanceState.getBoolean(KEY_STATE_STRUCTURAL_CHANGE, false)
        }

        // System back asks before discarding edits; the dialog's save path runs the same
        // validation as the save button and stays open if validation fails.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (hasUnsavedChanges()) {
                    MaterialAlertDialogBuilder(this@ConfigProxyEditActivity)
                        .setTitle(R.string.config_editor_unsaved_title)
                        .setMessage(R.string.config_proxy_edit_unsaved_message)
                        .setPositiveButton(R.string.config_editor_save) { _, _ -> saveProxy() }
                        .setNegativeButton(R.string.config_editor_discard) { _, _ -> finish() }
                        .setNeutralButton(R.string.config_editor_cancel, null)
                        .show()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Stores the current form as a YAML block so recreation rebuilds from it. Touched flags are
     * not stored per field, so hasUnsavedChanges is saved as the structural flag to keep the
     * screen dirty after restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is stored when no form was built, for example after a blank block closed the
        // screen.
        if (formState.isEmpty()) return
        // A failed build or dump stores no block, and the intent block is used on restore.
        runCatching { dumpProxyBlock(buildProxyMapForSave()) }
            .getOrNull()
            ?.let { outState.putString(KEY_STATE_PROXY_BLOCK, it) }
        outState.putStringArrayList(KEY_STATE_SELECTED_GROUPS, ArrayList(selectedGroups))
        outState.putBoolean(KEY_STATE_USE_TEMPLATE_DEFAULTS, useTemplateDefaults)
        outState.putBoolean(KEY_STATE_STRUCTURAL_CHANGE, hasUnsavedChanges())
    }

    /**
     * Rebuilds all field states from proxyBlock. The template argument is only a fallback for the
     * type when the block itself has none. It replaces originalProxyMap, formState and formOrder,
     * then redraws.
     */
    internal fun rebuildFields(template: ProxyTemplate?) {
        fieldsContainer.removeAllViews()
        formState.clear()
        formOrder.clear()

        // A block that cannot be parsed gives an empty map, so only the name and spec fields are
        // offered.
        val parsedMap = ConfigAst.parseProxyBlock(proxyBlock) ?: linkedMapOf<String, Any?>()
        // The deep copy keeps originalProxyMap apart from the parsed map and from the working maps
        // built during save.
        originalProxyMap = deepCopyValue(parsedMap) as? LinkedHashMap<String, Any?> ?: linkedMapOf()
        // The type written in the block wins over the template and over the previous
        // currentTypeKey.
        val parsedType = parsedMap["type"]?.toString()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        currentTypeKey = parsedType ?: template?.typeKey ?: currentTypeKey
        selectedTypeText.text = templateList.firstOrNull {
            it.typeKey.equals(currentTypeKey, ignoreCase = true)
        }?.displayNameRes?.let(::getString) ?: currentTypeKey

        // Flattening turns {ws-opts: {path: "/a", headers: {Host: "h"}}} into "ws-opts/path" =
        // "/a" and "ws-opts/headers/Host" = "h". These keys match the spec paths joined with "/".
        val flatValues = linkedMapOf<String, String>()
        flattenScalarValues(parsedMap, flatValues, emptyList())
        val existingKeys = flatValues.keys
        val states = mutableListOf<ProxyFieldState>()

        // The name comes from the block, then from the caller's extra, then the literal "Proxy".
        // initiallyPresent is therefore always true for the name, because either the key exists or
        // the fallback is not blank.
        val currentName = flatValues["name"]
            ?: intent.getStringExtra("extra_proxy_name").orEmpty().ifBlank { "Proxy" }
        states += createFieldState(
            path = listOf("name"),
            defaultValue = currentName,
            currentValue = currentName,
            initiallyPresent = existingKeys.contains("name") || currentName.isNotBlank(),
            required = true,
            advanced = false
        )

        // Every spec path is recorded so the leftover loop below does not add the same key a
        // second time.
        val knownPathKeys = mutableSetOf<String>()
        // Spec fields take their values from the block when present; otherwise createFieldState
        // decides whether the spec default is used.
        editorFieldSpecsForType(currentTypeKey).forEach { spec ->
            val key = spec.path.joinToString("/")
            knownPathKeys += key
            states += createFieldState(
                path = spec.path,
                defaultValue = spec.defaultValue,
                currentValue = flatValues[key],
                initiallyPresent = existingKeys.contains(key),
                required = spec.required,
                advanced = false
            )
        }

        // Keys not covered by the specs, except name and type, become free-form fields in the
        // OTHER section. They count as present, so they are written back on save.
        flatValues.forEach { (key, value) ->
            if (key == "name" || key == "type" || knownPathKeys.contains(key)) return@forEach
            states += createFieldState(
                path = key.split("/"),
                defaultValue = "",
                currentValue = value,
                initiallyPresent = true,
                required = false,
                advanced = true
            )
        }

        // States are stored in build order: name, spec fields, then leftovers.
        states.forEach { state ->
            formOrder += state.pathKey
            formState[state.pathKey] = state
        }

        updateHeaderName()
        renderSections()
    }

    /**
     * Redraws every section card from formState. It runs after each picker change because
     * visibility depends on values such as network and tls; text and switch edits do not redraw,
     * so rows that depend on them change only at the next redraw.
     */
    internal fun renderSections() {
        fieldsContainer.removeAllViews()
        // Cards follow the enum order of ProxySection, and rows inside a card follow formOrder. A
        // section with no visible rows gets no card.
        ProxySection.entries.forEach { section ->
            val rows = formOrder.mapNotNull { formState[it] }
                .filter { it.section == section && shouldShowField(it) }
            if (rows.isEmpty()) return@forEach

            val card = layoutInflater.inflate(R.layout.item_proxy_config_section, fieldsContainer, false)
            val title = card.findViewById<TextView>(R.id.text_section_title)
            val content = card.findViewById<LinearLayout>(R.id.section_content_container)
            title.setText(section.titleRes)

            rows.forEachIndexed { index, state ->
                val rowView = when (state.editorKind) {
                    EditorKind.SWITCH -> {
                        val switchRow = layoutInflater.inflate(R.layout.item_proxy_config_switch_field, fieldsContainer, false)
                        val titleView = switchRow.findViewById<TextView>(R.id.text_proxy_title)
                        val switchView = switchRow.findViewById<SwitchCompat>(R.id.switch_proxy_value)
                        titleView.text = state.label
                        // A value that is not exactly "true" or "false" shows as unchecked.
                        switchView.isChecked = state.value.toBooleanStrictOrNull() ?: false
                        try {
                            ThemeManager.getCurrentIsDarkMode(this)
                        } catch (_: Exception) {
                        }
                        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                        val themeColorId = prefs.getString("theme_color_id", null)
                        val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeColorId } ?: ThemeColorManager.ThemeColor.BLUE
                        val primaryThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                            prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                        } else {
                            themeColor.lightColor
                        }
                        // The thumb is white in both states; the track uses the theme color when
                        // checked and a fixed opaque color otherwise.
                        switchView.thumbDrawable = ContextCompat.getDrawable(this, R.drawable.diodos_switch_thumb)
                        switchView.trackDrawable = ContextCompat.getDrawable(this, R.drawable.diodos_switch_track)
                        switchView.thumbTintList = ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                            intArrayOf(Color.WHITE, Color.WHITE)
                        )
                        switchView.trackTintList = ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                            intArrayOf(primaryThemeColor, 0xFFE5E5EA.toInt())
                        )
                        // 关闭内置文本显示
                        switchView.showText = false
                        switchView.splitTrack = false
                        // Tapping anywhere on the row toggles the switch, which fires the listener
                        // below.
                        switchRow.setOnClickListener { switchView.toggle() }
                        // The listener is set after isChecked, so filling the row does not mark it
                        // touched.
                        switchView.setOnCheckedChangeListener { _, checked ->
                            state.value = checked.toString()
                            state.touched = true
                            updateHeaderName()
                        }
                        switchRow
                    }
                    EditorKind.PICKER -> {
                        val actionRow = layoutInflater.inflate(R.layout.item_proxy_config_action_field, fieldsContainer, false)
                        val titleView = actionRow.findViewById<TextView>(R.id.text_proxy_title)
                        val valueView = actionRow.findViewById<TextView>(R.id.text_proxy_value)
                        val rowClickTarget = actionRow.findViewById<View>(R.id.row_click_target)
                        titleView.text = state.label
                        // A blank value shows the not-set text; any other value goes through
                        // prettyOptionLabel, so "ws" shows as "WS".
                        valueView.text = when (state.editorKind) {
                            EditorKind.SWITCH -> {
                                if (state.value.toBooleanStrictOrNull() == true) {
                                    getString(R.string.config_proxy_edit_enabled)
                                } else {
                                    getString(R.string.config_proxy_edit_disabled)
                                }
                            }
                            else -> if (state.value.isBlank()) {
                                getString(R.string.config_proxy_edit_not_set)
                            } else {
                                when (state.editorKind) {
                                    EditorKind.PICKER -> prettyOptionLabel(state, state.value)
                                    else -> state.value
                                }
                            }
                        }
                        // The picker writes the value and redraws everything itself; the callback
                        // only refreshes the header.
                        rowClickTarget.setOnClickListener { anchor ->
                            showFieldPicker(anchor, state) {
                                updateHeaderName()
                            }
                        }
                        actionRow
                    }
                    else -> {
                        val editRow = layoutInflater.inflate(R.layout.item_proxy_config_field, fieldsContainer, false)
                        val titleView = editRow.findViewById<TextView>(R.id.text_proxy_title)
                        val valueView = editRow.findViewById<EditText>(R.id.edit_proxy_value)
                        titleView.text = state.label
                        valueView.setText(state.value)
                        // Puts the cursor after the existing text.
                        valueView.setSelection(valueView.text?.length ?: 0)
                        // Port-like fields get a numeric keyboard; the others turn off
                        // suggestions, and multiline rows also allow line breaks.
                        valueView.inputType = when (state.editorKind) {
                            EditorKind.PORT -> InputType.TYPE_CLASS_NUMBER
                            EditorKind.MULTILINE -> InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        }
                        // Multiline rows grow with their content. The dp values are scaled by
                        // density: at 2.75 the 96dp minimum is 264px and the 12dp padding is 33px.
                        if (state.editorKind == EditorKind.MULTILINE) {
                            val rowContainer = editRow.findViewById<LinearLayout>(R.id.row_container)
                            rowContainer.layoutParams = rowContainer.layoutParams.apply {
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                            rowContainer.minimumHeight = (96 * resources.displayMetrics.density).toInt()
                            rowContainer.gravity = Gravity.TOP
                            rowContainer.setPadding(
                                rowContainer.paddingLeft,
                                (12 * resources.displayMetrics.density).toInt(),
                                rowContainer.paddingRight,
                                (12 * resources.displayMetrics.density).toInt()
                            )
                            titleView.gravity = Gravity.TOP
                            valueView.setSingleLine(false)
                            valueView.setHorizontallyScrolling(false)
                            valueView.gravity = Gravity.START or Gravity.TOP
                            valueView.minLines = 3
                            valueView.maxLines = 8
                        }
                        // The spec default shows as a hint, so for an existing proxy without that
                        // key the field stays empty and the hint shows the default, such as "0"
                        // for alterId.
                        valueView.hint = state.defaultValue.ifBlank { "" }
                        // The listener is added after setText, so filling the row does not mark
                        // the field touched.
                        valueView.addTextChangedListener { text ->
                            state.value = text?.toString().orEmpty()
                            state.touched = true
                            updateHeaderName()
                        }
                        editRow
                    }
                }

                // Only the last row in a card hides its divider.
                rowView.findViewById<View>(R.id.row_divider)?.visibility =
                    if (index == rows.lastIndex) View.GONE else View.VISIBLE
                content.addView(rowView)
            }
            fieldsContainer.addView(card)
        }
    }

    /**
     * A blank name field falls back to the caller's name; when that is missing as well, the header
     * is only the title.
     */
    internal fun updateHeaderName() {
        val nameState = formState["name"]
        val name = nameState?.value?.ifBlank { null } ?: intent.getStringExtra("extra_proxy_name").orEmpty()
        proxyNameText.text = if (name.isNotEmpty()) {
            "${getString(R.string.config_proxy_edit_title)} - $name"
        } else {
            getString(R.string.config_proxy_edit_title)
        }
    }

    /**
     * Decides whether a field is shown. Hidden fields are also skipped by buildProxyMapForSave, so
     * their keys keep whatever the original block held.
     */
    internal fun shouldShowField(state: ProxyFieldState): Boolean {
        val path = state.path
        if (path == listOf("name")) return true
        // The tls switch shows for types with an optional TLS toggle, or when the block already
        // has the key.
        if (path == listOf("tls")) {
            return currentTypeKey in setOf("vmess", "vless", "http", "socks5", "gost-relay") || state.initiallyPresent
        }
        // The network field shows for zerotier, where it holds the network ID, for types with
        // transport options, or when the block already has it.
        if (path == listOf("network")) {
            return currentTypeKey == "zerotier" || transportOptionsForCurrentType().isNotEmpty() || state.initiallyPresent
        }
        val topLevel = path.firstOrNull().orEmpty()
        // A blank network counts as "tcp" for types with transports. For example, vmess with no
        // network gives "tcp", so ws-opts/path stays hidden until the picker is set to ws.
        val currentNetwork = formState["network"]?.value?.ifBlank { null }
            ?: if (transportOptionsForCurrentType().isNotEmpty()) "tcp" else ""
        val networkMatches = when (topLevel) {
            "ws-opts" -> currentNetwork == "ws"
            "grpc-opts" -> currentNetwork == "grpc"
            "h2-opts" -> currentNetwork == "h2"
            "http-opts" -> currentNetwork == "http"
            "xhttp-opts" -> currentNetwork == "xhttp"
            else -> true
        }
        if (!networkMatches) return false
        // Reality options show only for vmess, vless and trojan, and only while TLS is on.
        if (path.contains("reality-opts")) {
            return currentTypeKey in setOf("vmess", "vless", "trojan") && isTlsEnabledForCurrentType()
        }
        // Plugin and obfs option fields show once the plugin field has a value, or when they were
        // present or already hold a value.
        if (topLevel in setOf("plugin-opts", "obfs-opts")) {
            return formState["plugin"]?.value?.isNotBlank() == true || state.initiallyPresent || state.value.isNotBlank()
        }
        // The listed types already make isTlsEnabledForCurrentType true, so this branch runs only
        // for other types and returns false there, which hides TLS fields until tls is switched
        // on.
        if (isTlsField(path) && !isTlsEnabledForCurrentType()) {
            return currentTypeKey in setOf("trojan", "hysteria", "hysteria2", "tuic", "anytls", "masque", "trusttunnel", "shadowquic")
        }
        return true
    }

    /**
     * Options offered by the network picker; an empty list means the type has no transport choice
     * and network is edited as plain text.
     */
    private fun transportOptionsForCurrentType(): List<String> {
        return when (currentTypeKey) {
            "trojan" -> listOf("tcp", "ws", "grpc")
            "vmess", "vless" -> listOf("tcp", "ws", "grpc", "http", "h2", "xhttp")
            "masque" -> listOf("h3", "h2", "h3-l4proxy")
            else -> emptyList()
        }
    }

    /**
     * The listed types count as always TLS; the others follow the tls switch, which must be
     * exactly "true".
     */
    private fun isTlsEnabledForCurrentType(): Boolean {
        if (currentTypeKey in setOf("trojan", "hysteria", "hysteria2", "tuic", "anytls", "masque", "trusttunnel", "shadowquic")) {
            return true
        }
        return formState["tls"]?.value?.toBooleanStrictOrNull() == true
    }

    /**
     * Offers every template; when the current type has no template the dialog starts at the first
     * one.
     */
    internal fun showTypePicker() {
        val options = templateList.map { getString(it.displayNameRes) }
        val current = templateList.indexOfFirst { it.typeKey == currentTypeKey }.takeIf { it >= 0 } ?: 0
        // On selection, the current form is dumped with the new type into proxyBlock before
        // rebuildFields re-parses it. Matching paths keep their values, and fields hidden under
        // the old type still come from the original copy.
        SimpleChoiceDialog(
            context = this,
            title = getString(R.string.config_proxy_select_type),
            options = options,
            initialIndex = current,
            onOptionSelected = { index ->
                proxyBlock = dumpProxyBlock(buildProxyMapForSave().also { it["type"] = templateList[index].typeKey })
                currentTypeKey = templateList[index].typeKey
                structuralChange = true
                rebuildFields(templateList[index])
            }
        ).show()
    }

    /**
     * Dirty when a type change or import happened, any field was touched, or the group set
     * differs. The set comparison ignores order.
     */
    internal fun hasUnsavedChanges(): Boolean {
        if (structuralChange) return true
        if (formState.values.any { it.touched }) return true
        return selectedGroups != initialSelectedGroups
    }

    /**
     * Only picker fields open a dialog. A value that is not among the options starts the dialog at
     * the first option.
     */
    private fun showFieldPicker(
        anchor: View,
        state: ProxyFieldState,
        onValueChanged: (String) -> Unit
    ) {
        when (state.editorKind) {
            EditorKind.PICKER -> {
                SimpleChoiceDialog(
                    context = this,
                    title = state.label,
                    options = state.pickerOptions.map { prettyOptionLabel(state, it) },
                    initialIndex = state.pickerOptions.indexOf(state.value).coerceAtLeast(0),
                    onOptionSelected = { index ->
                        state.value = state.pickerOptions[index]
                        state.touched = true
                        onValueChanged(state.value)
                        renderSections()
                    }
                ).show()
            }
            else -> Unit
        }
    }

    /**
     * Display text only; the stored value is unchanged. "grpc" on network shows as "GRPC", and
     * "chrome" on client-fingerprint shows as "Chrome", because that key contains "fingerprint".
     */
    internal fun prettyOptionLabel(state: ProxyFieldState, value: String): String {
        if (value.isBlank()) return getString(R.string.config_proxy_edit_not_set)
        return when {
            state.path.last() == "network" -> value.uppercase()
            state.path.last() == "flow" && value == "xtls-rprx-vision" -> "XTLS Vision"
            state.path.last().contains("fingerprint") -> value.replaceFirstChar { char -> char.uppercase() }
            else -> value
        }
    }

    /**
     * Builds the map and dumps it, then validates by parsing the dump as a proxy list. The screen
     * stays open with a toast when validation or the name check fails.
     */
    private fun saveProxy() {
        val builtMap = buildProxyMapForSave()
        val updatedBlock = dumpProxyBlock(builtMap)
        if (!isValidProxyBlock(updatedBlock)) {
            Toast.makeText(this, R.string.config_editor_invalid_profile, Toast.LENGTH_SHORT).show()
            return
        }
        val extraProxyName = intent.getStringExtra("extra_proxy_name")
        val finalName = builtMap["name"]?.toString().orEmpty()
        // Name clashes ignore case, and the proxy's own original name is exempt. With takenNames
        // [HK, JP] and original name HK, saving as "hk" passes and "jp" is rejected.
        if (takenNames.any { it.equals(finalName, ignoreCase = true) && !it.equals(extraProxyName, ignoreCase = true) }) {
            Toast.makeText(this, R.string.config_group_edit_duplicate_proxy, Toast.LENGTH_SHORT).show()
            return
        }

        // Returns the index it was given (-1 for a new proxy), the new block and the current group
        // selection under the keys defined by ConfigGroupEditActivity.
        val value = Intent().apply {
            putExtra("extra_proxy_index", proxyIndex)
            putExtra(ConfigGroupEditActivity.EXTRA_RESULT_PROXY_BLOCK, updatedBlock)
            putStringArrayListExtra(ConfigGroupEditActivity.EXTRA_RESULT_SELECTED_GROUPS, ArrayList(selectedGroups))
        }
        setResult(RESULT_OK, value)
        finish()
    }

    /**
     * Reuses the generic custom dialog layout with its body text hidden and its input shown for
     * the link.
     */
    private fun showImportLinkDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_custom, null)
        val bodyText = dialogView.findViewById<TextView>(R.id.dialog_body_text)
        val linkInput = dialogView.findViewById<EditText>(R.id.dialog_input_text)

        dialogView.findViewById<TextView>(R.id.dialog_title).text =
            getString(R.string.config_proxy_import_link)
        bodyText.text = ""
        bodyText.isVisible = false
        linkInput.isVisible = true
        linkInput.hint = getString(R.string.config_proxy_import_link_hint)

        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.config_editor_save, null)
            .setNegativeButton(R.string.config_editor_cancel, null)
            .create()

        // Styling happens in the show listener because the dialog's buttons exist only once it is
        // shown.
        dialog.setOnShowListener {
            // 应用主题色到按钮
            try {
                ThemeManager.getCurrentIsDarkMode(this)
            } catch (_: Exception) {
            }
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val themeColorId = prefs.getString("theme_color_id", null)
            val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeColorId } ?: ThemeColorManager.ThemeColor.BLUE
            val primaryThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
            val buttonRippleColor = primaryThemeColor and 0x33FFFFFF
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.let { button ->
                button.setTextColor(primaryThemeColor)
                (button as? MaterialButton)?.rippleColor = ColorStateList.valueOf(buttonRippleColor)
            }
            dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)?.let { button ->
                button.setTextColor(primaryThemeColor)
                (button as? MaterialButton)?.rippleColor = ColorStateList.valueOf(buttonRippleColor)
            }
            // The save button is bound here to import the typed link; it was created without a
            // listener.
            dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.config_editor_save)) { _, _ ->
                importProxyLink(linkInput.text.toString())
            }
        }
        dialog.show()
    }

    /**
     * Parses a share link into a map and replaces the whole form with it, so fields from the
     * previous block are dropped; an unparseable link only shows a toast.
     */
    private fun importProxyLink(link: String) {
        runCatching { ConfigParser.parseProxyLink(link) }
            .onSuccess { imported ->
                val mutableMap = LinkedHashMap<String, Any?>(imported)
                // An imported entry without a name takes the current form name, or the screen
                // title when that is blank.
                if (mutableMap["name"]?.toString().isNullOrBlank()) {
                    mutableMap["name"] = formState["name"]?.value
                        ?.ifBlank { null }
                        ?: getString(R.string.config_proxy_edit_title)
                }
                // proxyBlock must be set before rebuildFields, which parses it and copies it into
                // originalProxyMap.
                proxyBlock = dumpProxyBlock(mutableMap)
                structuralChange = true
                val importedType = mutableMap["type"]?.toString().orEmpty()
                val template = templateList.firstOrNull {
                    it.typeKey.equals(importedType, ignoreCase = true)
                }
                // A blank imported type keeps the current type.
                currentTypeKey = importedType.ifBlank { currentTypeKey }
                rebuildFields(template)
            }
            .onFailure {
                Toast.makeText(this, R.string.config_editor_invalid_profile, Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Builds one checkbox per group. With no groups it shows the empty text and hides the toggle.
     */
    internal fun buildGroupSelector() {
        // 默认隐藏分组卡片
        groupCard.visibility = View.GONE
        groupCheckboxContainer.removeAllViews()
        groupToggle.setImageResource(R.drawable.ic_baseline_visibility_off)

        if (allGroups.isEmpty()) {
            groupEmptyText.visibility = View.VISIBLE
            groupToggle.visibility = View.GONE
            return
        }

        groupEmptyText.visibility = View.GONE
        groupToggle.visibility = View.VISIBLE
        // The toggle flips the checkbox list and swaps the eye icon to match.
        groupToggle.setOnClickListener {
            val isVisible = groupCheckboxContainer.visibility == View.VISIBLE
            if (isVisible) {
                groupCheckboxContainer.visibility = View.GONE
                groupToggle.setImageResource(R.drawable.ic_baseline_visibility_off)
            } else {
                groupCheckboxContainer.visibility = View.VISIBLE
                groupToggle.setImageResource(R.drawable.ic_baseline_visibility)
            }
        }

        allGroups.forEach { group ->
            val checkbox = CheckBox(this).apply {
                text = group
                setTextColor(ContextCompat.getColor(context, R.color.settings_item_text))
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (_: Exception) {
                }
                val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val themeColorId = prefs.getString("theme_color_id", null)
                val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeColorId } ?: ThemeColorManager.ThemeColor.BLUE
                val primaryThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }
                buttonTintList = ColorStateList.valueOf(primaryThemeColor)

                // Checked state comes from the live selection, which may be the restored one; each
                // change edits selectedGroups directly.
                isChecked = group in selectedGroups
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedGroups.add(group) else selectedGroups.remove(group)
                }
            }
            groupCheckboxContainer.addView(checkbox)
        }
    }

    /**
     * Returns null when the block has no type or no template matches it, ignoring case.
     */
    internal fun detectTemplateFromBlock(block: String): ProxyTemplate? {
        val type = blockTypeKey(block) ?: return null
        return templateList.firstOrNull { it.typeKey.equals(type, ignoreCase = true) }
    }

    /**
     * Builds one field state. The picker options, editor kind, label, section and starting value
     * all depend on the last path key and on currentTypeKey, so states must be rebuilt whenever
     * the type changes.
     */
    private fun createFieldState(
        path: List<String>,
        defaultValue: String?,
        currentValue: String?,
        initiallyPresent: Boolean,
        required: Boolean,
        advanced: Boolean
    ): ProxyFieldState {
        val lastKey = path.last()
        // Options depend on the type for keys shared across protocols; for example, protocol is a
        // picker for hysteria and ssr and plain text for other types.
        val options = when (lastKey) {
            "network" -> transportOptionsForCurrentType()
            "cipher" -> when (currentTypeKey) {
                "openvpn" -> listOf("AES-128-GCM", "AES-256-GCM")
                else -> emptyList()
            }
            "auth" -> when (currentTypeKey) {
                "openvpn" -> listOf("SHA256")
                else -> emptyList()
            }
            "proto" -> when (currentTypeKey) {
                "openvpn" -> listOf("udp", "tcp")
                else -> emptyList()
            }
            "dev" -> when (currentTypeKey) {
                "openvpn" -> listOf("tun")
                else -> emptyList()
            }
            "protocol" -> when (currentTypeKey) {
                "hysteria" -> listOf("udp", "wechat-video", "faketcp")
                "ssr" -> listOf("origin", "auth_sha1_v4", "auth_aes128_md5", "auth_aes128_sha1", "auth_chain_a", "auth_chain_b")
                else -> emptyList()
            }
            "obfs" -> when (currentTypeKey) {
                "hysteria2" -> listOf("salamander")
                "ssr" -> listOf("plain", "http_simple", "http_post", "random_head", "tls1.2_ticket_auth", "tls1.2_ticket_fastauth")
                else -> emptyList()
            }
            "congestion-controller" -> listOf("bbr", "cubic", "new_reno")
            "udp-relay-mode" -> listOf("native", "quic")
            "flow" -> listOf("xtls-rprx-vision")
            "multiplexing" -> when (currentTypeKey) {
                "mieru" -> listOf("MULTIPLEXING_OFF", "MULTIPLEXING_LOW", "MULTIPLEXING_MIDDLE", "MULTIPLEXING_HIGH")
                else -> emptyList()
            }
            "transport" -> when (currentTypeKey) {
                "mieru" -> listOf("TCP", "UDP")
                else -> emptyList()
            }
            "tcp-fallback-mode" -> listOf("auto", "force", "disable")
            "ip-version" -> listOf("dual", "ipv4", "ipv6", "ipv4-prefer", "ipv6-prefer")
            "client-fingerprint" -> listOf("chrome", "firefox", "safari", "ios", "android", "edge", "360", "qq", "random")
            "packet-encoding" -> when (currentTypeKey) {
                "vmess", "vless" -> listOf("packetaddr", "xudp")
                else -> emptyList()
            }
            else -> emptyList()
        }

        // The first match wins: boolean keys become switches, then keys with options become
        // pickers, then top-level key material for certain types gets a multiline box, then list
        // keys, then integer keys. For zerotier, network has no options and falls through to the
        // later kinds.
        val editorKind = when {
            lastKey in ProxyFieldTypes.boolKeys -> EditorKind.SWITCH
            options.isNotEmpty() -> EditorKind.PICKER
            path.size == 1 && currentTypeKey == "ssh" && lastKey == "private-key" -> EditorKind.MULTILINE
            path.size == 1 && currentTypeKey == "openvpn" && lastKey in setOf("ca", "cert", "key", "tls-crypt") -> EditorKind.MULTILINE
            path.size == 1 && currentTypeKey == "gost-relay" && lastKey in setOf("certificate", "private-key") -> EditorKind.MULTILINE
            path.size == 1 && currentTypeKey == "http" && lastKey in setOf("certificate", "private-key") -> EditorKind.MULTILINE
            path.size == 1 && currentTypeKey == "trusttunnel" && lastKey in setOf("certificate", "private-key") -> EditorKind.MULTILINE
            (path.size == 1 && path.first() in ProxyFieldTypes.listKeys) || path == listOf("reserved") || path == listOf("host-key") || path == listOf("host-key-algorithms") || path == listOf("h2-opts", "host") || path == listOf("http-opts", "path") -> EditorKind.LIST
            lastKey in ProxyFieldTypes.intKeys -> EditorKind.PORT
            else -> EditorKind.TEXT
        }

        // The prefix names the block a nested key belongs to, so ws-opts/headers/Host shows as "WS
        // Host".
        val prefix = when {
            path.contains("download-settings") -> "下载 "
            path.contains("reuse-settings") -> "复用 "
            path.firstOrNull() == "ws-opts" -> "WS "
            path.firstOrNull() == "grpc-opts" -> "gRPC "
            path.firstOrNull() == "h2-opts" -> "H2 "
            path.firstOrNull() == "http-opts" -> "HTTP "
            path.firstOrNull() == "xhttp-opts" -> "XHTTP "
            path.firstOrNull() == "plugin-opts" -> "Plugin "
            path.firstOrNull() == "obfs-opts" -> "Obfs "
            path.firstOrNull() == "smux" -> "SMux "
            path.contains("reality-opts") -> "Reality "
            else -> ""
        }
        // Keys without a fixed label are split on "-" and "_" and each word is capitalized;
        // "udp-over-tcp" becomes "Udp Over Tcp".
        val baseLabel = when (lastKey) {
            "name" -> getString(R.string.config_proxy_edit_name)
            "server" -> getString(R.string.config_proxy_edit_server)
            "port" -> getString(R.string.config_proxy_edit_port)
            "uuid" -> getString(R.string.config_proxy_edit_uuid)
            "password" -> getString(R.string.config_proxy_edit_password)
            "cipher" -> getString(R.string.config_proxy_edit_cipher)
            "alterId" -> getString(R.string.config_proxy_edit_alter_id)
            "skip-cert-verify" -> getString(R.string.config_proxy_edit_skip_cert_verify)
            "sni", "servername" -> getString(R.string.config_proxy_edit_servername)
            "network" -> {
                if (currentTypeKey == "zerotier") "Network ID" else getString(R.string.config_proxy_edit_network)
            }
            "tls" -> getString(R.string.config_proxy_edit_tls)
            "grpc-service-name" -> "Service Name"
            "short-id" -> "Short ID"
            "ca" -> "CA"
            "dev" -> "Device"
            "dns" -> "DNS"
            "cert" -> "Certificate"
            "proto" -> "Protocol"
            "tls-crypt" -> "TLS Crypt"
            "client-fingerprint" -> "Client Fingerprint"
            "ip-version" -> "IP Version"
            "remote-dns-resolve" -> "Remote DNS Resolve"
            "public-key" -> "Public Key"
            else -> lastKey.split("-", "_").filter { it.isNotBlank() }.joinToString(" ") { word ->
                word.replaceFirstChar { it.uppercase() }
            }
        }
        val label = prefix + baseLabel

        // The section is picked in order: leftovers go to OTHER, then basic keys outside
        // reality-opts, then reality, zerotier's network, transport, plugin and TLS fields, and
        // everything else goes to ADVANCED.
        return ProxyFieldState(
            path = path,
            label = label,
            defaultValue = defaultValue.orEmpty(),
            section = when {
                advanced -> ProxySection.OTHER
                path == listOf("name") || (lastKey in setOf("server", "port", "uuid", "password", "username", "cipher", "alterId", "auth", "psk", "key", "private-key", "public-key", "peer-public-key", "preshared-key", "ip", "ipv6", "flow", "hostname", "auth-key", "control-url", "state-dir", "exit-node", "network-name", "network-secret", "ipv4", "instance-name", "local-private-key", "local-public-key", "proto", "dev", "ca", "cert", "tls-crypt") && !path.contains("reality-opts") && currentTypeKey != "http") -> ProxySection.BASIC
                path.contains("reality-opts") -> ProxySection.REALITY
                path == listOf("network") && currentTypeKey == "zerotier" -> ProxySection.BASIC
                path.firstOrNull() in setOf("ws-opts", "grpc-opts", "h2-opts", "http-opts", "xhttp-opts") || lastKey == "network" -> ProxySection.TRANSPORT
                path.firstOrNull() in setOf("plugin-opts", "obfs-opts") || lastKey in setOf("plugin", "obfs", "obfs-password") -> ProxySection.PLUGIN
                isTlsField(path) -> ProxySection.TLS
                else -> ProxySection.ADVANCED
            },
            required = required,
            initiallyPresent = initiallyPresent,
            editorKind = editorKind,
            pickerOptions = options,
            value = normalizeScalarForSave(currentValue ?: defaultValue.orEmpty().takeIf { useTemplateDefaults || path == listOf("name") } ?: "")
                .let { normalized ->
                    if (!required && normalized.equals("null", ignoreCase = true) && lastKey !in ProxyFieldTypes.boolKeys) {
                        ""
                    } else {
                        normalized
                    }
                },
            touched = false
        )
    }

    /**
     * Starts from a copy of the original map, so keys the form does not show are kept. Each
     * visible field that was present, touched or defaulted is then written or removed, and empty
     * values are pruned at the end.
     */
    internal fun buildProxyMapForSave(): LinkedHashMap<String, Any?> {
        val workingMap = deepCopyValue(originalProxyMap) as? LinkedHashMap<String, Any?> ?: linkedMapOf()
        // The name falls back first to the caller's name, then to the original name, then to
        // "Proxy".
        val fallbackName = intent.getStringExtra("extra_proxy_name")
            ?.let { normalizeScalarForSave(it) }
            .orEmpty()
            .ifBlank { normalizeScalarForSave(originalProxyMap["name"]?.toString().orEmpty()) }
            .ifBlank { "Proxy" }
        workingMap["name"] = normalizeScalarForSave(formState["name"]?.value?.trim().orEmpty()).ifBlank { fallbackName }
        // Type falls back from the current key to the original type, then to "ss".
        workingMap["type"] = currentTypeKey.takeIf { it.isNotBlank() }
            ?: normalizeScalarForSave(originalProxyMap["type"]?.toString().orEmpty()).takeIf { it.isNotBlank() }
            ?: "ss"
        // Fields that are hidden, or absent and untouched while defaults are off, are skipped and
        // leave their keys as they were in the copy.
        val orderedStates = formOrder
            .mapNotNull(formState::get)
            .filter { it.path != listOf("name") }
            .filter { shouldShowField(it) }
            .filter { it.initiallyPresent || it.touched || useTemplateDefaults }
        orderedStates.forEach { state ->
            val rawValue = when (state.editorKind) {
                // A false switch is written only when the key was present or required; otherwise
                // it is removed, so an untouched new flag is not added as false.
                EditorKind.SWITCH -> {
                    val boolValue = state.value.toBooleanStrictOrNull() ?: false
                    if (state.initiallyPresent || state.required || boolValue) boolValue else null
                }
                // Numbers are written as ints; other text stays a string, so "443" becomes 443
                // while "443-445" stays text.
                EditorKind.PORT -> {
                    val raw = normalizeScalarForSave(state.value)
                    if (raw.isBlank()) null else raw.toIntOrNull() ?: raw
                }
                // Comma text becomes a list of trimmed, unquoted items; text with no items, such
                // as " , ", gives null and the key is removed.
                EditorKind.LIST -> {
                    state.value.split(',').map { normalizeScalarForSave(it) }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
                }
                // Blank text, or a literal "null" on a field that is not required, removes the
                // key.
                EditorKind.TEXT, EditorKind.PICKER, EditorKind.MULTILINE -> {
                    val raw = normalizeScalarForSave(state.value)
                    if (raw.isBlank() || (!state.required && raw.equals("null", ignoreCase = true))) {
                        null
                    } else {
                        raw
                    }
                }
            }
            if (rawValue == null) {
                if (state.path.isEmpty()) {
                    return@forEach
                }
                // Walks to the parent map; if any step is not a map there is nothing to remove.
                var parent: LinkedHashMap<String, Any?> = workingMap
                val ancestors = mutableListOf<LinkedHashMap<String, Any?>>()
                for (key in state.path.dropLast(1)) {
                    val next = parent[key] as? LinkedHashMap<String, Any?> ?: return@forEach
                    ancestors += parent
                    parent = next
                }
                parent.remove(state.path.last())

                // 自内向外移除变空的父节点
                for (index in state.path.lastIndex - 1 downTo 0) {
                    val container = if (index == 0) {
                        workingMap
                    } else {
                        var walk: LinkedHashMap<String, Any?> = workingMap
                        for (key in state.path.take(index)) {
                            walk = walk[key] as? LinkedHashMap<String, Any?> ?: return@forEach
                        }
                        walk
                    }
                    val nested = container[state.path[index]] as? LinkedHashMap<String, Any?> ?: continue
                    if (nested.isEmpty()) {
                        container.remove(state.path[index])
                    } else {
                        break
                    }
                }
                return@forEach
            }
            if (state.path.isEmpty()) return@forEach
            // Missing or non-map intermediate keys are replaced by new maps, so writing
            // ws-opts/path creates ws-opts when needed.
            var parent: MutableMap<String, Any?>? = workingMap
            state.path.dropLast(1).forEach { key ->
                val next = parent?.get(key) as? LinkedHashMap<String, Any?>
                    ?: linkedMapOf<String, Any?>().also { created ->
                        parent?.set(key, created)
                    }
                parent = next
            }
            parent?.set(state.path.last(), rawValue)
        }
        // Final pass drops empty maps, empty lists and blank strings at any depth.
        return pruneEmptyYamlValue(workingMap) as? LinkedHashMap<String, Any?> ?: linkedMapOf()
    }

    /**
     * Declaration order is the order of the cards on screen.
     */
    internal enum class ProxySection(@StringRes val titleRes: Int) {
        BASIC(R.string.config_proxy_edit_section_basic),
        TRANSPORT(R.string.config_proxy_edit_section_transport),
        TLS(R.string.config_proxy_edit_section_tls),
        REALITY(R.string.config_proxy_edit_section_reality),
        PLUGIN(R.string.config_proxy_edit_section_plugin),
        ADVANCED(R.string.config_proxy_edit_section_advanced),
        OTHER(R.string.config_proxy_edit_section_other)
    }

    /**
     * Decides both the row layout and how the value is converted on save.
     */
    internal enum class EditorKind {
        TEXT,
        PORT,
        SWITCH,
        PICKER,
        LIST,
        MULTILINE
    }

    /**
     * Mutable value and touched flag are shared between row listeners, the pickers and the save
     * path. Values are always kept as text and converted by editor kind only when saving.
     */
    internal class ProxyFieldState(
        val path: List<String>,
        val label: String,
        val defaultValue: String,
        val section: ProxySection,
        val required: Boolean,
        val initiallyPresent: Boolean,
        val editorKind: EditorKind,
        val pickerOptions: List<String>,
        var value: String,
        var touched: Boolean
    ) {
        /**
         * Same key format as the flattened block keys and the spec paths, which lets them be
         * matched.
         */
        val pathKey: String = path.joinToString("/")
    }

    /**
     * A default kept as text, a key path, and a required flag; required fields keep "null"
     * literals and always write their boolean value.
     */
    private data class EditorFieldSpec(
        val defaultValue: String,
        val path: List<String>,
        val required: Boolean = false
    )

    /**
     * Bundle keys for the state saved in onSaveInstanceState.
     */
    companion object {
        private const val KEY_STATE_PROXY_BLOCK = "state_proxy_block"
        private const val KEY_STATE_SELECTED_GROUPS = "state_selected_groups"
        private const val KEY_STATE_USE_TEMPLATE_DEFAULTS = "state_use_defaults"
        private const val KEY_STATE_STRUCTURAL_CHANGE = "state_dirty"

        /**
         * Reads the type from the parsed block, otherwise from the first line that looks like
         * "type:" even inside a list item. "- type: 'VLESS'" gives "vless".
         */
        internal fun blockTypeKey(block: String): String? {
            val map = ConfigAst.parseProxyBlock(block).orEmpty()
            return map["type"]?.toString()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                ?: block.lines().firstOrNull {
                    it.trimStart().removePrefix("-").trimStart().startsWith("type:", ignoreCase = true)
                }?.substringAfter(":")?.trim()?.trim('"', '\'')?.lowercase()?.takeIf { it.isNotEmpty() }
        }

        /**
         * Dumps the map as the only item of a proxies list in block style, then drops the
         * "proxies:" header line so the text is the list item itself.
         */
        internal fun dumpProxyBlock(map: LinkedHashMap<String, Any?>): String {
            val options = DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
                indent = 2
                indicatorIndent = 1
                setPrettyFlow(true)
                setSplitLines(false)
            }
            val dumped = Yaml(options).dump(linkedMapOf("proxies" to listOf(map)))
            return dumped.lines().drop(1).joinToString("\n").trimEnd()
        }

        /**
         * Rebuilds maps as LinkedHashMap with string keys and recopies lists; scalars are reused.
         * Null keys are dropped, and the LinkedHashMap casts in the save path depend on this.
         */
        private fun deepCopyValue(value: Any?): Any? {
            return when (value) {
                is Map<*, *> -> linkedMapOf<String, Any?>().also {
                    value.forEach { (key, child) ->
                        if (key != null) {
                            it[key.toString()] = deepCopyValue(child)
                        }
                    }
                }
                is List<*> -> value.map { deepCopyValue(it) }
                else -> value
            }
        }

        /**
         * Fields offered for each type in display order. Defaults are text, converted by editor
         * kind on save; an unknown type gets only server and port.
         */
        private fun editorFieldSpecsForType(type: String): List<EditorFieldSpec> {
            // Server and port are required for every type that uses them.
            val common = listOf(
                EditorFieldSpec("", listOf("server"), true),
                EditorFieldSpec("", listOf("port"), true)
            )
            // easytier、tailscale、mieru、zerotier 不使用通用的 server/port 字段
            return when (type) {
                "gost-relay" -> common + listOf(
                    EditorFieldSpec("false", listOf("forward")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("true", listOf("tls")),
                    EditorFieldSpec("false", listOf("mux")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("client-fingerprint"))
                )
                "ss" -> common + listOf(
                    EditorFieldSpec("", listOf("cipher")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("udp-over-tcp")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("plugin")),
                    EditorFieldSpec("", listOf("plugin-opts", "mode")),
                    EditorFieldSpec("", listOf("plugin-opts", "host")),
                    EditorFieldSpec("", listOf("plugin-opts", "path")),
                    EditorFieldSpec("false", listOf("plugin-opts", "tls")),
                    EditorFieldSpec("false", listOf("plugin-opts", "mux")),
                    EditorFieldSpec("false", listOf("plugin-opts", "skip-cert-verify"))
                )
                "vmess" -> common + listOf(
                    EditorFieldSpec("", listOf("uuid")),
                    EditorFieldSpec("0", listOf("alterId")),
                    EditorFieldSpec("auto", listOf("cipher")),
                    EditorFieldSpec("tcp", listOf("network"), true),
                    EditorFieldSpec("false", listOf("tls")),
                    EditorFieldSpec("", listOf("servername")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("", listOf("reality-opts", "public-key")),
                    EditorFieldSpec("", listOf("reality-opts", "short-id")),
                    EditorFieldSpec("/", listOf("ws-opts", "path")),
                    EditorFieldSpec("", listOf("ws-opts", "headers", "Host")),
                    EditorFieldSpec("", listOf("ws-opts", "max-early-data")),
                    EditorFieldSpec("", listOf("ws-opts", "early-data-header-name")),
                    EditorFieldSpec("false", listOf("ws-opts", "v2ray-http-upgrade")),
                    EditorFieldSpec("", listOf("grpc-opts", "grpc-service-name")),
                    EditorFieldSpec("", listOf("h2-opts", "host")),
                    EditorFieldSpec("/", listOf("h2-opts", "path")),
                    EditorFieldSpec("GET", listOf("http-opts", "method")),
                    EditorFieldSpec("", listOf("http-opts", "path")),
                    EditorFieldSpec("", listOf("http-opts", "headers", "Host")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("tfo"))
                )
                "vless" -> common + listOf(
                    EditorFieldSpec("", listOf("uuid")),
                    EditorFieldSpec("", listOf("flow")),
                    EditorFieldSpec("tcp", listOf("network"), true),
                    EditorFieldSpec("true", listOf("tls")),
                    EditorFieldSpec("", listOf("servername")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("", listOf("reality-opts", "public-key")),
                    EditorFieldSpec("", listOf("reality-opts", "short-id")),
                    EditorFieldSpec("/", listOf("ws-opts", "path")),
                    EditorFieldSpec("", listOf("ws-opts", "headers", "Host")),
                    EditorFieldSpec("", listOf("grpc-opts", "grpc-service-name")),
                    EditorFieldSpec("", listOf("h2-opts", "host")),
                    EditorFieldSpec("/", listOf("h2-opts", "path")),
                    EditorFieldSpec("/", listOf("xhttp-opts", "path")),
                    EditorFieldSpec("", listOf("xhttp-opts", "host")),
                    EditorFieldSpec("stream-one", listOf("xhttp-opts", "mode")),
                    EditorFieldSpec("", listOf("xhttp-opts", "headers", "X-Forwarded-For")),
                    EditorFieldSpec("false", listOf("xhttp-opts", "no-grpc-header")),
                    EditorFieldSpec("", listOf("xhttp-opts", "x-padding-bytes")),
                    EditorFieldSpec("", listOf("xhttp-opts", "sc-max-each-post-bytes")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("true", listOf("udp"))
                )
                "trojan" -> common + listOf(
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("tcp", listOf("network"), true),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("", listOf("reality-opts", "public-key")),
                    EditorFieldSpec("", listOf("reality-opts", "short-id")),
                    EditorFieldSpec("/", listOf("ws-opts", "path")),
                    EditorFieldSpec("", listOf("ws-opts", "headers", "Host")),
                    EditorFieldSpec("", listOf("grpc-opts", "grpc-service-name")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("tfo"))
                )
                "ssr" -> common + listOf(
                    EditorFieldSpec("chacha20-ietf", listOf("cipher"), true),
                    EditorFieldSpec("", listOf("password"), true),
                    EditorFieldSpec("plain", listOf("obfs"), true),
                    EditorFieldSpec("", listOf("obfs-param")),
                    EditorFieldSpec("origin", listOf("protocol"), true),
                    EditorFieldSpec("", listOf("protocol-param")),
                    EditorFieldSpec("true", listOf("udp"))
                )
                "ssh" -> common + listOf(
                    EditorFieldSpec("", listOf("username"), true),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("private-key")),
                    EditorFieldSpec("", listOf("private-key-passphrase")),
                    EditorFieldSpec("", listOf("host-key")),
                    EditorFieldSpec("", listOf("host-key-algorithms"))
                )
                "http" -> common + listOf(
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("false", listOf("tls")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("", listOf("certificate")),
                    EditorFieldSpec("", listOf("private-key"))
                )
                "masque" -> common + listOf(
                    EditorFieldSpec("", listOf("private-key"), true),
                    EditorFieldSpec("", listOf("public-key"), true),
                    EditorFieldSpec("", listOf("ip")),
                    EditorFieldSpec("", listOf("ipv6")),
                    EditorFieldSpec("1280", listOf("mtu")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("h3", listOf("network")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("congestion-controller")),
                    EditorFieldSpec("", listOf("handshake-timeout")),
                    EditorFieldSpec("false", listOf("remote-dns-resolve")),
                    EditorFieldSpec("", listOf("dns")),
                    EditorFieldSpec("", listOf("dialer-proxy"))
                )
                "anytls" -> common + listOf(
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("tfo"))
                )
                "shadowquic" -> common + listOf(
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("", listOf("quic-versions")),
                    EditorFieldSpec("false", listOf("udp-over-stream")),
                    EditorFieldSpec("false", listOf("zero-rtt")),
                    EditorFieldSpec("cubic", listOf("congestion-controller")),
                    EditorFieldSpec("", listOf("up")),
                    EditorFieldSpec("", listOf("down"))
                )
                "socks5" -> common + listOf(
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("false", listOf("tls")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("tfo"))
                )
                "snell" -> common + listOf(
                    EditorFieldSpec("", listOf("psk")),
                    EditorFieldSpec("2", listOf("version")),
                    EditorFieldSpec("http", listOf("obfs-opts", "mode")),
                    EditorFieldSpec("", listOf("obfs-opts", "host"))
                )
                "sudoku" -> common + listOf(
                    EditorFieldSpec("", listOf("key")),
                    EditorFieldSpec("chacha20-poly1305", listOf("aead-method")),
                    EditorFieldSpec("2", listOf("padding-min")),
                    EditorFieldSpec("7", listOf("padding-max")),
                    EditorFieldSpec("prefer_ascii", listOf("table-type")),
                    EditorFieldSpec("", listOf("custom-table")),
                    EditorFieldSpec("", listOf("custom-tables")),
                    EditorFieldSpec("true", listOf("http-mask")),
                    EditorFieldSpec("random", listOf("http-mask-strategy")),
                    EditorFieldSpec("false", listOf("enable-pure-downlink"))
                )
                "tuic" -> common + listOf(
                    EditorFieldSpec("", listOf("uuid")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("bbr", listOf("congestion-controller")),
                    EditorFieldSpec("native", listOf("udp-relay-mode")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("false", listOf("disable-sni")),
                    EditorFieldSpec("true", listOf("udp"))
                )
                "hysteria" -> common + listOf(
                    EditorFieldSpec("udp", listOf("protocol")),
                    EditorFieldSpec("50 Mbps", listOf("up")),
                    EditorFieldSpec("100 Mbps", listOf("down")),
                    EditorFieldSpec("", listOf("auth")),
                    EditorFieldSpec("", listOf("obfs")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("alpn"))
                )
                "hysteria2" -> common + listOf(
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("auth")),
                    EditorFieldSpec("", listOf("ports")),
                    EditorFieldSpec("", listOf("hop-interval")),
                    EditorFieldSpec("", listOf("obfs")),
                    EditorFieldSpec("", listOf("obfs-password")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("", listOf("up")),
                    EditorFieldSpec("", listOf("down"))
                )
                "mieru" -> listOf(
                    EditorFieldSpec("", listOf("server"), true),
                    EditorFieldSpec("", listOf("port")),
                    EditorFieldSpec("", listOf("port-range")),
                    EditorFieldSpec("TCP", listOf("transport"), true),
                    EditorFieldSpec("", listOf("username"), true),
                    EditorFieldSpec("", listOf("password"), true),
                    EditorFieldSpec("", listOf("multiplexing")),
                    EditorFieldSpec("", listOf("handshake-mode")),
                    EditorFieldSpec("", listOf("traffic-pattern")),
                    EditorFieldSpec("true", listOf("udp"))
                )
                "trusttunnel" -> common + listOf(
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("sni")),
                    EditorFieldSpec("", listOf("alpn")),
                    EditorFieldSpec("", listOf("client-fingerprint")),
                    EditorFieldSpec("", listOf("fingerprint")),
                    EditorFieldSpec("false", listOf("skip-cert-verify")),
                    EditorFieldSpec("true", listOf("health-check")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("quic")),
                    EditorFieldSpec("", listOf("congestion-controller")),
                    EditorFieldSpec("", listOf("max-connections")),
                    EditorFieldSpec("", listOf("min-streams")),
                    EditorFieldSpec("", listOf("max-streams"))
                )
                "wireguard" -> common + listOf(
                    EditorFieldSpec("", listOf("private-key")),
                    EditorFieldSpec("", listOf("public-key")),
                    EditorFieldSpec("", listOf("peer-public-key")),
                    EditorFieldSpec("", listOf("preshared-key")),
                    EditorFieldSpec("", listOf("ip")),
                    EditorFieldSpec("", listOf("ipv6")),
                    EditorFieldSpec("", listOf("reserved")),
                    EditorFieldSpec("1420", listOf("mtu")),
                    EditorFieldSpec("true", listOf("udp"))
                )
                "openvpn" -> common + listOf(
                    EditorFieldSpec("udp", listOf("proto")),
                    EditorFieldSpec("tun", listOf("dev")),
                    EditorFieldSpec("AES-128-GCM", listOf("cipher")),
                    EditorFieldSpec("SHA256", listOf("auth")),
                    EditorFieldSpec("", listOf("username")),
                    EditorFieldSpec("", listOf("password")),
                    EditorFieldSpec("", listOf("ca"), true),
                    EditorFieldSpec("", listOf("cert")),
                    EditorFieldSpec("", listOf("key")),
                    EditorFieldSpec("", listOf("tls-crypt"), true),
                    EditorFieldSpec("1500", listOf("mtu")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("remote-dns-resolve")),
                    EditorFieldSpec("", listOf("dns")),
                    EditorFieldSpec("", listOf("dialer-proxy"))
                )
                "zerotier" -> listOf(
                    EditorFieldSpec("", listOf("network"), true),
                    EditorFieldSpec("", listOf("state-dir")),
                    EditorFieldSpec("", listOf("identity-secret")),
                    EditorFieldSpec("", listOf("planet")),
                    EditorFieldSpec("", listOf("mtu")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("remote-dns-resolve")),
                    EditorFieldSpec("", listOf("dns")),
                    EditorFieldSpec("auto", listOf("tcp-fallback-mode")),
                    EditorFieldSpec("false", listOf("low-bandwidth")),
                    EditorFieldSpec("", listOf("dialer-proxy"))
                )
                "tailscale" -> listOf(
                    EditorFieldSpec("", listOf("hostname")),
                    EditorFieldSpec("", listOf("auth-key")),
                    EditorFieldSpec("", listOf("control-url")),
                    EditorFieldSpec("", listOf("state-dir")),
                    EditorFieldSpec("false", listOf("ephemeral")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("accept-routes")),
                    EditorFieldSpec("", listOf("exit-node")),
                    EditorFieldSpec("false", listOf("exit-node-allow-lan-access")),
                    EditorFieldSpec("", listOf("dialer-proxy")),
                    EditorFieldSpec("", listOf("interface-name")),
                    EditorFieldSpec("", listOf("routing-mark")),
                    EditorFieldSpec("", listOf("ip-version"))
                )
                "easytier" -> listOf(
                    EditorFieldSpec("", listOf("network-name"), true),
                    EditorFieldSpec("", listOf("network-secret")),
                    EditorFieldSpec("", listOf("hostname")),
                    EditorFieldSpec("", listOf("ipv4")),
                    EditorFieldSpec("false", listOf("dhcp")),
                    EditorFieldSpec("", listOf("peers"), true),
                    EditorFieldSpec("", listOf("listeners")),
                    EditorFieldSpec("false", listOf("no-listener")),
                    EditorFieldSpec("", listOf("mapped-listeners")),
                    EditorFieldSpec("", listOf("exit-nodes")),
                    EditorFieldSpec("", listOf("proxy-networks")),
                    EditorFieldSpec("", listOf("instance-name")),
                    EditorFieldSpec("", listOf("state-dir")),
                    EditorFieldSpec("true", listOf("udp")),
                    EditorFieldSpec("false", listOf("accept-dns")),
                    EditorFieldSpec("false", listOf("enable-exit-node")),
                    EditorFieldSpec("false", listOf("enable-encryption")),
                    EditorFieldSpec("", listOf("encryption-algorithm")),
                    EditorFieldSpec("false", listOf("private-mode")),
                    EditorFieldSpec("false", listOf("latency-first")),
                    EditorFieldSpec("false", listOf("disable-p2p")),
                    EditorFieldSpec("false", listOf("enable-kcp-proxy")),
                    EditorFieldSpec("false", listOf("disable-kcp-input")),
                    EditorFieldSpec("false", listOf("enable-quic-proxy")),
                    EditorFieldSpec("false", listOf("disable-quic-input")),
                    EditorFieldSpec("1380", listOf("mtu")),
                    EditorFieldSpec("", listOf("tld-dns-zone")),
                    EditorFieldSpec("false", listOf("secure-mode")),
                    EditorFieldSpec("", listOf("local-private-key")),
                    EditorFieldSpec("", listOf("local-public-key")),
                    EditorFieldSpec("", listOf("dialer-proxy")),
                    EditorFieldSpec("", listOf("interface-name")),
                    EditorFieldSpec("", listOf("routing-mark")),
                    EditorFieldSpec("dual", listOf("ip-version"))
                )
                else -> common
            }
        }

        /**
         * Lists of scalars are joined with ", " to match the comma split on save; lists that
         * contain maps or lists are skipped and survive only through the original copy. Null
         * values are skipped, so their keys count as absent.
         */
        private fun flattenScalarValues(value: Any?, out: LinkedHashMap<String, String>, prefix: List<String>) {
            when (value) {
                is Map<*, *> -> {
                    value.forEach { (key, child) ->
                        if (key != null) {
                            flattenScalarValues(child, out, prefix + key.toString())
                        }
                    }
                }
                is List<*> -> {
                    val nested = value.any { it is Map<*, *> || it is List<*> }
                    if (nested) return
                    out[prefix.joinToString("/")] = value.joinToString(", ") { it.toString() }
                }
                null -> Unit
                else -> out[prefix.joinToString("/")] = value.toString()
            }
        }

        /**
         * Returns null for empty maps, empty lists and blank strings, so a map whose children all
         * prune away disappears. Strings come back unquoted, while false and 0 are kept.
         */
        private fun pruneEmptyYamlValue(value: Any?): Any? {
            return when (value) {
                null -> null
                is Map<*, *> -> {
                    val pruned = linkedMapOf<String, Any?>()
                    value.forEach { (key, child) ->
                        if (key != null) {
                            pruneEmptyYamlValue(child)?.let { pruned[key.toString()] = it }
                        }
                    }
                    pruned.takeIf { it.isNotEmpty() }
                }
                is List<*> -> value.mapNotNull { pruneEmptyYamlValue(it) }.takeIf { it.isNotEmpty() }
                is String -> normalizeScalarForSave(value).takeIf { it.isNotBlank() }
                else -> value
            }
        }

        /**
         * Trims and strips matching outer quotes repeatedly: "\"'x'\"" becomes x. Mismatched pairs
         * and a single quote character are left as they are.
         */
        internal fun normalizeScalarForSave(value: String): String {
            var normalized = value.trim()
            while (normalized.length >= 2 &&
                ((normalized.first() == '"' && normalized.last() == '"') ||
                    (normalized.first() == '\'' && normalized.last() == '\''))
            ) {
                normalized = normalized.substring(1, normalized.length - 1).trim()
            }
            return normalized
        }

        /**
         * Removes the smallest indent shared by the non-empty lines, then prefixes six spaces to
         * every line, blank ones included. Lines "  - a: 1" and "    b: 2" become "      - a: 1"
         * and "        b: 2". Tabs count as one character.
         */
        private fun indentBlockForYaml(block: String): String {
            val rawLines = block.lines()
            val nonEmptyLines = rawLines.filter { it.trim().isNotEmpty() }
            if (nonEmptyLines.isEmpty()) return block

            fun leadingWhitespace(line: String) = line.takeWhile { it == ' ' || it == '\t' }
            val baseIndent = leadingWhitespace(nonEmptyLines.first())
            var minIndentWidth = baseIndent.length
            for (index in 1 until nonEmptyLines.size) {
                val indentWidth = leadingWhitespace(nonEmptyLines[index]).length
                if (minIndentWidth > indentWidth) {
                    minIndentWidth = indentWidth
                }
            }

            return rawLines.joinToString("\n") { line ->
                val normalizedLine = if (minIndentWidth > 0 && line.length >= minIndentWidth) {
                    line.substring(minIndentWidth)
                } else {
                    line
                }
                "      $normalizedLine"
            }
        }

        /**
         * A block is valid only if it parses under a proxies header into at least one proxy; any
         * exception is logged and counts as invalid.
         */
        internal fun isValidProxyBlock(block: String): Boolean {
            return runCatching {
                ConfigParser.parseProxies("proxies:\n${indentBlockForYaml(block)}").isNotEmpty()
            }.onFailure {
                Log.w("ConfigProxyEdit", "Proxy block validation failed", it)
            }.getOrDefault(false)
        }

        /**
         * Drops leading blank lines and a leading "proxies:" header, reindents the rest, and
         * returns it only when SnakeYAML finds a non-null proxy entry; otherwise it returns null.
         */
        internal fun normalizeBlockStyle(block: String): String? {
            val cleanedLines = block.lines()
                .dropWhile { it.trim().isEmpty() }
            val cleaned = cleanedLines.joinToString("\n")
            if (cleaned.isEmpty()) return null
            val normalized = indentBlockForYaml(
                if (cleaned.trimStart().startsWith("proxies:")) {
                    cleaned.lines().drop(1).joinToString("\n")
                } else {
                    cleaned
                }
            )
            return runCatching {
                val parsed = Yaml().load<Map<String, Any?>>("proxies:\n$normalized")
                val containsProxy = (parsed["proxies"] as? List<*>)?.any { it != null } == true
                if (containsProxy) normalized.trimEnd() else null
            }.onFailure {
                Log.w("ConfigProxyEdit", "normalizeBlockStyle failed", it)
            }.getOrNull()
        }

        /**
         * Keys inside reality-opts never count as TLS fields; download-settings paths are also
         * matched against the TLS key set.
         */
        private fun isTlsField(path: List<String>): Boolean {
            if (path.contains("reality-opts")) return false
            val last = path.last()
            if (last in setOf("tls", "servername", "sni", "skip-cert-verify", "fingerprint", "client-fingerprint", "certificate", "alpn", "disable-sni")) {
                return true
            }
            return path.contains("download-settings") && last in setOf("servername", "skip-cert-verify", "client-fingerprint", "alpn", "tls")
        }
    }

}
