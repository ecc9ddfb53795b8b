/*
 * Builds one of four styled dialogs from a single Dialog subclass: a form whose container the
 * caller fills, a searchable multi-select checklist, a subscription target-format picker, and a
 * read-only list of proxy nodes. Each constructor records a type code and stores its arguments in
 * the shared untyped fields. onCreate switches on that code, casts the fields back and passes them
 * to the matching create method. Every create method calls super.onCreate, inflates its layout,
 * makes the window background transparent, sizes the window to a share of screen width, and colors
 * its confirm control from the theme stored in ui_theme_preferences.
 */
package com.belnovo.diodos.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * The constructor used fixes dialogType, and the fields below then hold different kinds of values
 * for each type. title holds the heading string for types 0 and 1, the selected format for type 2
 * and the proxy list for type 3. onCreate depends on this pairing, so any change to what a
 * constructor stores must be matched by the casts in onCreate.
 */
class DiodosFormDialog : Dialog {

    // 对话框类型：0 表单，1 多选列表，2 格式选择，3 代理节点列表
    private val dialogType: Int

    // 以下为各分支共用字段：按构造函数场景复用，避免单独理解时混淆含义
    @JvmField
    val title: Any
    /**
     * Holds the OK label for type 0, the item list for type 1 and the confirm callback for type 2.
     * For type 3 it holds the title TextView once onCreate has run.
     */
    @JvmField
    var positiveText: Any? = null
    /**
     * Holds the cancel label for type 0 and the preselected values for type 1. After onCreate it
     * holds the radio group for type 2 and the subtitle TextView for type 3.
     */
    @JvmField
    var negativeText: Any? = null
    /**
     * Holds the form builder for type 0 and the confirm callback for type 1. After onCreate it
     * holds the cancel button for type 2 and the proxies container for type 3.
     */
    @JvmField
    var buildContent: Any? = null
    /**
     * Holds the click handler for type 0 and the live selection set for type 1. After onCreate it
     * holds the confirm view for types 2 and 3.
     */
    @JvmField
    var onPositiveClick: Any? = null

    /**
     * Uses the system OK and Cancel labels. onPositiveClick decides whether OK dismisses, so
     * returning false keeps the dialog open, for example while input is invalid.
     */
    constructor(
        context: Context,
        title: String,
        buildContent: (LinearLayout) -> Unit,
        onPositiveClick: () -> Boolean  // 返回 true 表示允许关闭
    ) : super(context) {
        this.dialogType = 0
        this.title = title
        this.positiveText = context.getString(android.R.string.ok)
        this.negativeText = context.getString(android.R.string.cancel)
        this.buildContent = buildContent
        this.onPositiveClick = onPositiveClick
    }

    // 代理节点列表对话框
    constructor(context: Context, proxies: List<Proxy>) : super(context) {
        // Only the proxy list is stored. The other shared fields stay null until
        // createProxiesDialog fills them with its views.
        this.dialogType = 3
        this.title = proxies
    }

    // 多选列表对话框：选中集合通过 buildContent 回传
    constructor(
        context: Context,
        title: String,
        items: List<DiodosMultiPickerDialog.Item>,
        preselected: List<String>,
        buildContent: (List<String>) -> Unit,
    ) : super(context) {
        this.dialogType = 1
        this.title = title
        this.positiveText = items
        this.negativeText = preselected
        this.buildContent = buildContent
        // The selection set starts empty and is filled with the preselected values in
        // createMultiPickerDialog. As a LinkedHashSet it drops duplicates and keeps insertion
        // order.
        this.onPositiveClick = LinkedHashSet<String>()
    }

    // 转换格式选择
    constructor(
        context: Context,
        selectedFormat: TargetFormat,
        onFormatConfirmed: (TargetFormat) -> Unit,
    ) : super(context) {
        // Only the current format and the callback are stored here; createFormatDialog sets the
        // view fields later.
        this.dialogType = 2
        this.title = selectedFormat
        this.positiveText = onFormatConfirmed
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each branch casts back exactly what its constructor stored, and any code other than 0, 1
        // or 2 is treated as the proxies dialog. The create methods call super.onCreate
        // themselves, so this override does not.
        when (dialogType) {
            0 -> createStyledDialog(savedInstanceState, title as String, positiveText as String, negativeText as String, buildContent as (LinearLayout) -> Unit, onPositiveClick as () -> Boolean)
            1 -> createMultiPickerDialog(savedInstanceState, title as String, positiveText as List<DiodosMultiPickerDialog.Item>, negativeText as List<String>, buildContent as (List<String>) -> Unit)
            2 -> createFormatDialog(savedInstanceState, title as TargetFormat, positiveText as (TargetFormat) -> Unit)
            else -> createProxiesDialog(savedInstanceState, title as List<Proxy>)
        }
    }

    // 统一风格的表单对话框：返回 true 表示允许关闭
    private fun createStyledDialog(
        savedInstanceState: Bundle?,
        title: String,
        positiveText: String,
        negativeText: String,
        buildContent: (LinearLayout) -> Unit,
        onPositiveClick: () -> Boolean
    ) {
        super.onCreate(savedInstanceState)

        val adapter = LayoutInflater.from(context)
        val view = adapter.inflate(R.layout.dialog_diodos_form, null)
        setContentView(view)

        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The width is 88 percent of the screen width in pixels, truncated: on a 1080 px wide
        // screen, 1080 * 0.88 = 950.4 gives 950. The height follows the content.
        val dialogMargin = (context.resources.displayMetrics.widthPixels * 0.88).toInt()

        window?.setLayout(dialogMargin, ViewGroup.LayoutParams.WRAP_CONTENT)

        val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.text = title

        val formContainer = view.findViewById<LinearLayout>(R.id.form_container)
        // The caller adds its own views straight into the form container; nothing here adds or
        // removes that container's children.
        buildContent(formContainer)

        val okButton = view.findViewById<MaterialButton>(R.id.btn_positive)
        val cancelButton = view.findViewById<MaterialButton>(R.id.btn_negative)

        okButton.text = positiveText
        cancelButton.text = negativeText
        
        // 确认按钮文字颜色跟随应用配色方案
        try {
            // An exception from the dark-mode query is caught here so it cannot skip the color
            // lookup below.
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            
            val uiPrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = uiPrefs.getString("theme_color_id", null)
            // An unset or unrecognised theme_color_id falls back to BLUE.
            val selectedColor = if (colorId != null) {
                ThemeColor.values().find { it.id == colorId } ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }
            
            // Only CUSTOM reads a stored integer color, using the enum's own lightColor as the
            // default when none was saved.
            val themeColorLight = if (selectedColor == ThemeColor.CUSTOM) {
                uiPrefs.getInt("theme_color_custom_light", selectedColor.lightColor)
            } else {
                selectedColor.lightColor
            }
            
            // If anything in this block throws, the button keeps the text color set in the layout.
            okButton.setTextColor(themeColorLight)
        } catch (e: Exception) {
            // 如果获取配色失败，使用默认颜色
        }

        okButton.setOnClickListener {
            // The dialog closes only when the handler returns true; false leaves it open with the
            // form intact.
            if (onPositiveClick()) {
                dismiss()
            }
        }

        cancelButton.setOnClickListener {
            dismiss()
        }

        // Touching outside dismisses the dialog without calling onPositiveClick, just as Cancel
        // does.
        setCanceledOnTouchOutside(true)

        // A failure in applyToDialog is swallowed so the dialog still shows.
        try {
            applyToDialog(this)
        } catch (e: Exception) {
        }
    }

    @SuppressLint("SetTextI18n")
    private fun createProxiesDialog(savedInstanceState: Bundle?, proxies: List<Proxy>) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_proxies_list, null)
        setContentView(view)

        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The width is 90 percent of the screen width: a 1080 px wide screen gives 972 px.
        val dialogMargin = (context.resources.displayMetrics.widthPixels * 0.9).toInt()

        // 设置对话框宽度
        window?.setLayout(dialogMargin, ViewGroup.LayoutParams.WRAP_CONTENT)

        val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
        val dialogSubtitle = view.findViewById<TextView>(R.id.dialog_subtitle)
        val proxiesContainer = view.findViewById<LinearLayout>(R.id.proxies_container)
        val btnConfirm = view.findViewById<TextView>(R.id.btn_confirm)
        // 控件同时存入共用字段
        this.positiveText = dialogTitle
        this.negativeText = dialogSubtitle
        this.buildContent = proxiesContainer
        this.onPositiveClick = btnConfirm

        dialogTitle.text = "识别出的代理节点"
        dialogSubtitle.text = "共 ${proxies.size} 个节点"
        
        // 确认按钮文字颜色跟随应用配色方案
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            
            val uiPrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = uiPrefs.getString("theme_color_id", null)
            val selectedColor = if (colorId != null) {
                ThemeColor.values().find { it.id == colorId } ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }
            
            val themeColorLight = if (selectedColor == ThemeColor.CUSTOM) {
                uiPrefs.getInt("theme_color_custom_light", selectedColor.lightColor)
            } else {
                selectedColor.lightColor
            }
            
            btnConfirm.setTextColor(themeColorLight)

            // applyToDialog runs only if the color lookup succeeded. A failure in either is logged
            // under ProxiesListDialog instead of being thrown.
            applyToDialog(this)
        } catch (e: Exception) {
            // 如果获取配色失败，使用默认颜色
            android.util.Log.w("ProxiesListDialog", "Failed to apply theme color", e)
        }

        // 逐个添加代理节点
        proxiesContainer.removeAllViews()
        // Rows are numbered from 1, so the first proxy shows as "1. name". Its details line shows
        // the type and server:port.
        proxies.forEachIndexed { index, proxy ->
            val proxyView = LayoutInflater.from(context).inflate(R.layout.item_proxy_node, proxiesContainer, false)

            val proxyName = proxyView.findViewById<TextView>(R.id.proxy_name)
            val proxyDetails = proxyView.findViewById<TextView>(R.id.proxy_details)

            proxyName.text = "${index + 1}. ${proxy.name}"
            proxyDetails.text = "类型: ${proxy.type} | 服务器: ${proxy.server}:${proxy.port}"

            // 设置间距
            val layoutParams = proxyView.layoutParams as LinearLayout.LayoutParams
            // Inflating with the container as parent and attachToRoot false gives each row
            // LinearLayout.LayoutParams, which the cast above depends on. Only rows after the
            // first get an 8 dp top margin: at density 2.75 that is 22 px.
            if (index > 0) {
                layoutParams.topMargin = (8 * context.resources.displayMetrics.density).toInt()
            }
            proxyView.layoutParams = layoutParams

            proxiesContainer.addView(proxyView)
        }

        // Confirm only closes the dialog; this list returns no result.
        btnConfirm.setOnClickListener {
            dismiss()
        }

        setCanceledOnTouchOutside(true)
    }

    @Suppress("SetTextI18n", "UNCHECKED_CAST")
    private fun createMultiPickerDialog(
        savedInstanceState: Bundle?,
        title: String,
        items: List<DiodosMultiPickerDialog.Item>,
        preselected: List<String>,
        onConfirm: (List<String>) -> Unit,
    ) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_multi_picker, null)
        setContentView(view)

        window?.setBackgroundDrawableResource(android.R.color.transparent)
        val dm = context.resources.displayMetrics
        // The picker has a fixed size of 88 percent of the width and 75 percent of the height: a
        // 1080 x 2400 screen gives 950 x 1800 px.
        window?.setLayout((dm.widthPixels * 0.88).toInt(), (dm.heightPixels * 0.75).toInt())

        // 把预选项立即合并进结果集，点"确定"时直接从 onPositiveClick 取走
        val onPositiveClick = this.onPositiveClick as LinkedHashSet<String>
        // Preselected values go into the set before the rows are built so their checkboxes start
        // checked. Duplicate values collapse into one.
        onPositiveClick.addAll(preselected)
        view.findViewById<TextView>(R.id.dialog_title).text = title

        val listContainer = view.findViewById<LinearLayout>(R.id.list_container)
        // 取当前主题色，用于勾选框和按钮着色
        val accentColor = runCatching {
            // This repeats the theme lookup of the other dialogs, but any failure yields a null
            // accent. A null accent leaves the checkboxes and buttons in their default colors.
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }

            val uiPrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = uiPrefs.getString("theme_color_id", null)
            val selectedColor = if (colorId != null) {
                ThemeColor.values().find { it.id == colorId } ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }

            if (selectedColor == ThemeColor.CUSTOM) {
                uiPrefs.getInt("theme_color_custom_light", selectedColor.lightColor)
            } else {
                selectedColor.lightColor
            }
        }.getOrNull()
        // Preselected values that are missing from items are appended as untagged items so they
        // can still be seen and unchecked. Items a and b with preselected b and c give rows a, b,
        // c.
        val allItems = items + preselected
            .filter { pre -> items.none { it.value == pre } }
            .map { DiodosMultiPickerDialog.Item(it, null) }
        val rows = allItems.map { item ->
            val cb = android.widget.CheckBox(context).apply {
                // tag 非空：在 value 后跟 "·" 分隔符，再拼接 tag
                val tag = item.tag
                text = if (tag.isNullOrBlank()) {
                    item.value
                } else {
                    "${item.value}  ·  ${item.tag}"
                }
                isChecked = item.value in onPositiveClick
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 15f
                val pad = (10 * dm.density).toInt()
                // The left padding adds half of the 10 dp pad to the checkbox's existing left
                // padding. At density 3 the pad is 30 px, so the left side grows by 15 px and the
                // other sides get 30 px.
                setPadding(pad / 2 + paddingLeft, pad, pad, pad)
                // 勾选框本色也跟随主题色调成同一色系
                if (accentColor != null) {
                    buttonTintList = android.content.res.ColorStateList.valueOf(accentColor)
                }
                // The listener keeps the set in step with each box. A value that is unchecked and
                // then checked again moves to the end of the set's order.
                setOnCheckedChangeListener { _, b ->
                    if (b) onPositiveClick.add(item.value) else onPositiveClick.remove(item.value)
                }
            }
            listContainer.addView(cb)
            // Each item is paired with its checkbox so the filter can show or hide rows without
            // rebuilding them.
            item to cb
        }

        view.findViewById<TextView>(R.id.edit_filter).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val q = s.toString()
                    rows.forEach { (item, cb) ->
                        // tag 也参与过滤
                        cb.visibility = if (item.value.contains(q, true) || item.tag?.contains(q, true) == true) {
                            android.view.View.VISIBLE
                        } else {
                            android.view.View.GONE
                        }
                    }
                }
            }
        )

        // Cancel dismisses without calling onConfirm, so the caller never receives the edited
        // selection.
        view.findViewById<android.widget.Button>(R.id.btn_cancel).also { btn ->
            btn.setOnClickListener { dismiss() }
            // 取消按钮文字也走主题色（取色失败时保留布局默认色）
            if (accentColor != null) btn.setTextColor(accentColor)
        }

        view.findViewById<android.widget.Button>(R.id.btn_confirm).also { btn ->
            btn.setOnClickListener {
                // onConfirm receives a list copied from the set, in the set's order.
                onConfirm(onPositiveClick.toList())
                dismiss()
            }
            if (accentColor != null) btn.setTextColor(accentColor)
        }

        setCanceledOnTouchOutside(true)

        try {
            applyToDialog(this)
        } catch (e: Exception) {
        }
    }

    /**
     * 格式选择对话框
     */
    @SuppressLint("SetTextI18n", "UseKtx")
    private fun createFormatDialog(
        savedInstanceState: Bundle?,
        selectedFormat: TargetFormat,
        onFormatConfirmed: (TargetFormat) -> Unit,
    ) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_format_selector, null)
        setContentView(view)

        // 设置对话框背景为透明
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置对话框宽度
        val dm = context.resources.displayMetrics
        window?.setLayout((dm.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // 初始化控件
        val formatRadioGroup = view.findViewById<RadioGroup>(R.id.format_radio_group)
        // The radio group and both buttons are also stored in the shared fields, while
        // positiveText keeps the callback.
        this.negativeText = formatRadioGroup
        val radioClash = view.findViewById<RadioButton>(R.id.radio_clash)
        val radioClashMeta = view.findViewById<RadioButton>(R.id.radio_clash_meta)
        val radioSurge = view.findViewById<RadioButton>(R.id.radio_surge)
        val radioQuantumultX = view.findViewById<RadioButton>(R.id.radio_quantumult_x)
        val radioV2ray = view.findViewById<RadioButton>(R.id.radio_v2ray)
        val radioShadowrocket = view.findViewById<RadioButton>(R.id.radio_shadowrocket)
        val radioSingbox = view.findViewById<RadioButton>(R.id.radio_singbox)
        val radioBase64 = view.findViewById<RadioButton>(R.id.radio_base64)
        val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = view.findViewById<TextView>(R.id.btn_confirm)
        this.buildContent = btnCancel
        this.onPositiveClick = btnConfirm

        // 设置当前选中的格式
        val selectedRadioButton = when (selectedFormat) {
            TargetFormat.CLASH -> radioClash
            TargetFormat.CLASH_META -> radioClashMeta
            TargetFormat.SURGE -> radioSurge
            TargetFormat.QUANTUMULT_X -> radioQuantumultX
            TargetFormat.V2RAY -> radioV2ray
            TargetFormat.SHADOWROCKET -> radioShadowrocket
            TargetFormat.SING_BOX -> radioSingbox
            TargetFormat.BASE64 -> radioBase64
        }
        formatRadioGroup.check(selectedRadioButton.id)

        // 设置按钮点击事件
        btnCancel.setOnClickListener {
            dismiss()
        }

        btnConfirm.setOnClickListener {
            // Ids with no branch map to CLASH. This includes radio_clash itself and -1 when no
            // button is checked.
            val format = when (formatRadioGroup.checkedRadioButtonId) {
                R.id.radio_clash_meta -> TargetFormat.CLASH_META
                R.id.radio_singbox -> TargetFormat.SING_BOX
                R.id.radio_surge -> TargetFormat.SURGE
                R.id.radio_quantumult_x -> TargetFormat.QUANTUMULT_X
                R.id.radio_shadowrocket -> TargetFormat.SHADOWROCKET
                R.id.radio_v2ray -> TargetFormat.V2RAY
                R.id.radio_base64 -> TargetFormat.BASE64
                else -> TargetFormat.CLASH
            }
            onFormatConfirmed(format)
            dismiss()
        }

        // 点击外部时可关闭
        setCanceledOnTouchOutside(true)

        // 应用主题颜色
        try {
            // Unlike in the form dialog, the theme is applied here after the click listeners are
            // set. A failure is logged under FormatSelectorDialog and leaves the confirm button in
            // its layout color.
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }

            // 应用确认按钮主题颜色（使用 light 配色）
            val uiPrefs =
                    context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = uiPrefs.getString("theme_color_id", null)
            val selectedColor =
                    if (colorId != null) {
                        ThemeColor.values().find { it.id == colorId } ?: ThemeColor.BLUE
                    } else {
                        ThemeColor.BLUE
                    }

            val themeColorLight =
                    if (selectedColor == ThemeColor.CUSTOM) {
                        uiPrefs.getInt("theme_color_custom_light", selectedColor.lightColor)
                    } else {
                        selectedColor.lightColor
                    }

            btnConfirm.setTextColor(themeColorLight)

            applyToDialog(this)
        } catch (e: Exception) {
            android.util.Log.w("FormatSelectorDialog", "Failed to apply theme color", e)
        }
    }
}
