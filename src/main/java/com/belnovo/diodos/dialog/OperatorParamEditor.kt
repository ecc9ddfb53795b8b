/*
 * Builds the widgets of an operator-editing form inside a LinearLayout and opens that form in a
 * DiodosFormDialog. Each helper appends a label, a control and an 8dp spacer. It then returns
 * either the widget itself or a closure that reads the widget's state later. The factory classes
 * hold these widgets and closures and turn the form's state into ProxyOperator values when
 * invoked. edit keeps the builder produced while the form is built and calls it only when the user
 * saves.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belnovo.diodos.activity.SharedCallback
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import kotlin.jvm.internal.Ref

/**
 * 算子参数编辑对话框构建器。
 */
class OperatorParamEditor(val context: Context) {

    // ==================== 共用控件构造 helper ====================

    fun addSingleChoiceRadios(
        linear: LinearLayout,
        labelRes: Int,
        labels: List<String>,
        selectedIndex: Int,
        vertical: Boolean
    ): () -> Int {
        // Returns a reader instead of a value, so the selection is read when the reader is called
        // (at save time), not when the form is built.
        val ctx = context
        val label = android.widget.TextView(ctx).apply {
            text = ctx.getString(labelRes)
            setTextColor(context.getColor(R.color.text_primary))
        }
        linear.addView(label)

        val group = RadioGroup(ctx).apply {
            orientation = if (vertical) RadioGroup.VERTICAL else RadioGroup.HORIZONTAL
        }
        val radios = labels.map { labelText ->
            RadioButton(ctx).apply {
                // Each button needs its own generated id, because the group checks and reports its
                // selection by id, and the returned reader maps that id back to a list index.
                id = View.generateViewId()
                text = labelText
                // 应用主题色到按钮（始终使用浅色值）
                try {
                    try {
                        ThemeManager.getCurrentIsDarkMode(context)
                    } catch (e: Exception) {
                    }
                    // The tint comes from stored preferences. The saved theme id picks an entry of
                    // ThemeColorManager.ThemeColor, falling back to BLUE when the id is missing or
                    // unknown. Only the CUSTOM entry reads a stored light colour; any exception
                    // leaves the default button tint.
                    val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                    val themeColorId = prefs.getString("theme_color_id", null)
                    val themeColor = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == themeColorId } ?: ThemeColorManager.ThemeColor.BLUE
                    val colorInt = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                        prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                    } else {
                        themeColor.lightColor
                    }
                    // The checked state and the empty catch-all state get the same colour, so a
                    // button looks alike whether it is checked or not.
                    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    val tint = intArrayOf(colorInt, colorInt)
                    buttonTintList = ColorStateList(states, tint)
                } catch (e: Exception) {
                }
            }
        }
        radios.forEach { group.addView(it) }
        linear.addView(group)
        addSpacing(linear)
        // The initial index is clamped into the list: with three labels, an index of 5 selects the
        // last button and -1 the first. The returned reader yields -1 if no button is checked when
        // it is called.
        group.check(radios[selectedIndex.coerceIn(0, radios.size - 1)].id)
        // 返回当前选中项的下标
        return { radios.indexOfFirst { it.id == group.checkedRadioButtonId } }
    }

    fun addBinaryRadio(
        linear: LinearLayout,
        labelRes: Int,
        option1Res: Int,
        option2Res: Int,
        option1Selected: Boolean
    ): () -> Boolean {
        val options = listOf(context.getString(option1Res), context.getString(option2Res))
        // Option 1 is index 0, so the reader returns true exactly while the first option is
        // checked; these two radios are laid out horizontally.
        val readSelected = addSingleChoiceRadios(linear, labelRes, options, if (option1Selected) 0 else 1, false)
        return { readSelected() == 0 }
    }

    fun addInput(
        linear: LinearLayout,
        labelRes: Int,
        initialValue: String,
        multiline: Boolean
    ): EditText {
        val ctx = context
        val label = android.widget.TextView(ctx).apply {
            text = ctx.getString(labelRes)
            setTextColor(context.getColor(R.color.text_primary))
        }
        // Only the multiline case changes the EditText, allowing 3 to 10 visible lines and newline
        // input; otherwise the default settings stay.
        val input = EditText(ctx).apply {
            setText(initialValue)
            if (multiline) {
                setSingleLine(false)
                minLines = 3
                maxLines = 10
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
        }
        linear.addView(label)
        linear.addView(input)
        addSpacing(linear)
        return input
    }

    /**
     * The label is always the case-insensitive string, so callers supply only the initial checked
     * state.
     */
    fun addCheckbox(linear: LinearLayout, checked: Boolean): CheckBox {
        val cb = CheckBox(context).apply {
            text = context.getString(R.string.operator_arg_case_insensitive)
            isChecked = checked
        }
        linear.addView(cb)
        addSpacing(linear)
        return cb
    }

    fun addSpacing(linear: LinearLayout) {
        // The spacer is 8 dp high, converted with the screen density and truncated: for a density
        // of 2.75 this gives 8 × 2.75 = 22 px.
        val spacing = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (8 * context.resources.displayMetrics.density).toInt()
            )
        }
        linear.addView(spacing)
    }

    // 字段选择器（name/server/type 三栏）
    fun addFieldRadio(linear: LinearLayout, field: ProxyOperator.TargetField): OperatorChoiceFactory {
        // The order of this list fixes the mapping from radio index to TargetField. The returned
        // factory, with class id 1, indexes into this list and returns the field. A field not in
        // the list falls back to NAME at index 0.
        val options = listOf(
            Pair(R.string.operator_arg_field_name, ProxyOperator.TargetField.NAME),
            Pair(R.string.operator_arg_field_server, ProxyOperator.TargetField.SERVER),
            Pair(R.string.operator_arg_field_type, ProxyOperator.TargetField.TYPE)
        )
        val found = options.indexOfFirst { it.second == field }
        val selectedIndex = if (found < 0) 0 else found
        val labels = options.map { context.getString(it.first) }
        val readSelected = addSingleChoiceRadios(linear, R.string.operator_arg_field, labels, selectedIndex, false)
        return OperatorChoiceFactory(options, readSelected, 1)
    }

    // ==================== 构建器 ====================

    fun edit(operator: ProxyOperator, onSave: (ProxyOperator) -> Unit) {
        // 表单构建时记录生成算子的 builder，保存时调用它
        val builderHolder = Ref.ObjectRef<(() -> ProxyOperator?)?>().apply { element = null }
        // The dialog title is the display name of the operator's type.
        val title = operator.type.displayName

        // The holder stays null until the dialog runs this form lambda. If save runs before that,
        // or if the builder returns null, onSave is not called.
        val form: (LinearLayout) -> Unit = { linear ->
            builderHolder.element = buildForm(linear, operator)
        }

        // The operator is built from the widgets' current contents only at save time.
        val onSaveCallback: () -> Boolean = {
            builderHolder.element?.invoke()?.let(onSave)
            true
        }

        DiodosFormDialog(context, title, form, onSaveCallback).show()
    }

    /**
     * Adds the controls of the operator's type to linear and returns the function that builds the
     * edited operator from them; SharedCallback with classId 9 holds the per-type forms.
     */
    fun buildForm(linear: LinearLayout, operator: ProxyOperator): () -> ProxyOperator? {
        val builder = Ref.ObjectRef<Any?>()
        SharedCallback(builder, operator, this, 9).invoke(linear)
        @Suppress("UNCHECKED_CAST")
        val factory = builder.element as () -> Any?
        return { factory() as ProxyOperator? }
    }

    /**
     * linkedMapOf keeps insertion order, so the regions appear in the order listed here. Keys are
     * lowercase codes, and values are a flag emoji plus the uppercase code.
     * DEFAULT_SCRIPT_TEMPLATE goes through trimIndent, which strips the common leading indentation
     * from its lines.
     */
    companion object {
        // 常见地区（国旗 emoji + 代码）
        @JvmField
        val COMMON_REGIONS = linkedMapOf(
            "cn" to "🇨🇳 CN", "hk" to "🇭🇰 HK", "tw" to "🇹🇼 TW", "mo" to "🇲🇴 MO",
            "jp" to "🇯🇵 JP", "kr" to "🇰🇷 KR", "sg" to "🇸🇬 SG", "us" to "🇺🇸 US",
            "uk" to "🇬🇧 UK", "de" to "🇩🇪 DE", "fr" to "🇫🇷 FR", "nl" to "🇳🇱 NL",
            "ru" to "🇷🇺 RU", "ca" to "🇨🇦 CA", "au" to "🇦🇺 AU", "in" to "🇮🇳 IN",
            "tr" to "🇹🇷 TR", "br" to "🇧🇷 BR", "vn" to "🇻🇳 VN", "th" to "🇹🇭 TH",
            "ph" to "🇵🇭 PH", "id" to "🇮🇩 ID", "my" to "🇲🇾 MY", "es" to "🇪🇸 ES",
            "it" to "🇮🇹 IT", "ch" to "🇨🇭 CH"
        )

        /** 自定义节点处理脚本的默认模板（JS 处理 proxies） */
        @JvmField
        val DEFAULT_SCRIPT_TEMPLATE = """
            // 自定义节点处理脚本。proxies 是节点数组；每个节点含 name/type/server/port/uuid/password 等字段
            // 可直接修改全局 proxies，或在 main() 里 return 新数组
            function main(proxies) {
                // 示例 1：保留名称包含 HK/JP 的节点
                // proxies = proxies.filter(function(p) {
                //     return /HK|JP/i.test(p.name);
                // });

                // 示例 2：在所有节点名前加 [Diodos]
                // proxies.forEach(function(p) { p.name = '[Diodos] ' + p.name; });

                // 示例 3：按类型分流
                // proxies = proxies.sort(function(a, b) { return a.type.localeCompare(b.type); });

                return proxies;
            }
        """.trimIndent()
    }
}
