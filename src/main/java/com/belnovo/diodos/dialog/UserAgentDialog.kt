/*
 * Shows a dialog where the user picks one of three fixed User-Agent strings or types a custom one,
 * then passes the chosen string to onUserAgentSelected. onCreate inflates the layout, sizes the
 * window and binds the views. It then tints the radios and the confirm text from the saved theme
 * color and checks the radio that matches currentUserAgent. A checked-change listener shows the
 * custom input only while the custom radio is checked. The confirm handler maps the checked radio
 * back to a string, calls the callback and dismisses. Every view field is lateinit, so none may be
 * touched before onCreate has run.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * 自定义 User-Agent 选择/输入对话框
 */
class UserAgentDialog(
    context: Context,
    private val currentUserAgent: String,
    private val onUserAgentSelected: (String) -> Unit
) : Dialog(context) {

    /**
     * The checked id of this group decides both the initial selection and the string returned on
     * confirm.
     */
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioDiodos: RadioButton
    private lateinit var radioClashVerge: RadioButton
    private lateinit var radioBrowser: RadioButton
    private lateinit var radioCustom: RadioButton
    /**
     * Shown only while the custom radio is checked, and holds the free-text User-Agent.
     */
    private lateinit var customInputLayout: TextInputLayout
    private lateinit var customInput: TextInputEditText
    private lateinit var btnCancel: TextView
    private lateinit var btnConfirm: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_user_agent, null)
        setContentView(view)
        
        // A transparent window background means only the inflated layout's own background is
        // drawn, with no default dialog frame behind it.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置对话框宽度为屏幕宽度的90%
        val width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        // The width is 90% of the screen width in pixels, so a 1080 px screen gives 972; the
        // height wraps the content.
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        
        // 初始化视图
        radioGroup = view.findViewById(R.id.radio_group)
        radioDiodos = view.findViewById(R.id.radio_diodos)
        radioClashVerge = view.findViewById(R.id.radio_clash_verge)
        radioBrowser = view.findViewById(R.id.radio_browser)
        radioCustom = view.findViewById(R.id.radio_custom)
        customInputLayout = view.findViewById(R.id.custom_input_layout)
        customInput = view.findViewById(R.id.custom_input)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnConfirm = view.findViewById(R.id.btn_confirm)
        
        // 将选项名称本地化
        radioDiodos.text = context.getString(R.string.user_agent_diodos)
        
        // 同步 RadioButton 的颜色
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            // The theme color is read directly from this preferences file, and a missing or
            // unknown id falls back to BLUE.
            val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            var colorId = prefs.getString("theme_color_id", null)
            val theme = ThemeColorManager.ThemeColor.values().find { it.id == colorId } ?: ThemeColorManager.ThemeColor.BLUE

            // 自定义颜色从 SharedPreferences 读取，始终使用浅色值
            val mainColor = if (theme == ThemeColorManager.ThemeColor.CUSTOM) prefs.getInt("theme_color_custom_light", theme.lightColor) else theme.lightColor
            // Both the checked state and the empty catch-all state map to the same color, so a
            // radio looks the same whether or not it is checked; the empty state array matches
            // anything and must come last.
            val allStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(mainColor, mainColor)
            val tintList = ColorStateList(allStates, colors)
            
            // 更新RadioButton颜色
            listOf(radioDiodos, radioClashVerge, radioBrowser, radioCustom).forEach { radio ->
                radio.buttonTintList = tintList
            }
            
            // 更新确认按钮颜色
            btnConfirm.setTextColor(mainColor)

            // 应用主题到对话框
            ThemeManager.applyToDialog(this)
        } catch (e: Exception) {
            // A failure here only leaves the default colors, and the dialog still works.
            Log.w("UserAgentDialog", "Failed to apply theme color", e)
        }
        
        // 根据当前最终生效的UA判断选中哪个选项
        val defaultDiodosUA = "meta/Diodos/ClashMetaForAndroid"
        val defaultClashVergeUA = "clash-verge/v1.6.6"
        val defaultBrowserUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        // The match must be exact; any other value, including an empty string, selects the custom
        // option and prefills the input with that value.
        val finalUA = currentUserAgent
        
        when (finalUA) {
            defaultDiodosUA -> {
                radioGroup.check(R.id.radio_diodos)
            }
            defaultClashVergeUA -> {
                radioGroup.check(R.id.radio_clash_verge)
            }
            defaultBrowserUA -> {
                radioGroup.check(R.id.radio_browser)
            }
            else -> {
                // 使用自定义UA
                radioGroup.check(R.id.radio_custom)
                // The input is shown here by hand because the checked-change listener is attached
                // only after this preselection, so the listener does not fire for it.
                customInputLayout.visibility = View.VISIBLE
                customInput.setText(currentUserAgent)
            }
        }
        
        // 监听RadioGroup选择变化，控制输入框的显示
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio_custom -> {
                    customInputLayout.visibility = View.VISIBLE
                    // Focus moves into the field as soon as the user switches to the custom
                    // option.
                    customInput.requestFocus()
                }
                else -> {
                    // GONE rather than INVISIBLE, so the hidden field takes no space; its text is
                    // kept if the user switches back to custom.
                    customInputLayout.visibility = View.GONE
                }
            }
        }
        
        // Cancel dismisses without calling the callback.
        btnCancel.setOnClickListener {
            dismiss()
        }
        
        btnConfirm.setOnClickListener {
            // These strings must match the ones used for preselection above exactly, or a saved
            // preset would reopen as a custom value.
            val defaultDiodosUA = "meta/Diodos/ClashMetaForAndroid"
            val defaultClashVergeUA = "clash-verge/v1.6.6"
            val defaultBrowserUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            
            val selectedUserAgent = when (radioGroup.checkedRadioButtonId) {
                R.id.radio_diodos -> defaultDiodosUA
                R.id.radio_clash_verge -> defaultClashVergeUA
                R.id.radio_browser -> defaultBrowserUA
                R.id.radio_custom -> {
                    // Surrounding whitespace is trimmed, so input made only of spaces counts as
                    // empty.
                    val customUA = customInput.text?.toString()?.trim()
                    if (customUA.isNullOrEmpty()) {
                        // On empty input, an error shows on the field and the handler returns
                        // early, which keeps the dialog open and skips the callback.
                        customInput.error = context.getString(R.string.user_agent_empty_error)
                        return@setOnClickListener
                    }
                    customUA
                }
                else -> defaultDiodosUA
            }
            
            // The callback gets the chosen string before dismiss runs.
            onUserAgentSelected(selectedUserAgent)
            dismiss()
        }
        
        // 设置点击外部关闭
        setCanceledOnTouchOutside(true)
    }
}
