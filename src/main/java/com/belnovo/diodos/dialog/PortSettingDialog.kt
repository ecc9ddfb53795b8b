/*
 * Shows a dialog for editing a network port, prefilled with currentPort, and passes a valid value
 * to onPortSet. onCreate does all the setup: it inflates the layout, sizes the window, binds the
 * views, colors the confirm button from stored theme preferences, and wires the listeners. The
 * port is validated only when confirm is tapped, and any edit clears the error that was shown.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * 端口设置对话框
 */
class PortSettingDialog(
    context: Context,
    private val currentPort: Int,
    private val onPortSet: (Int) -> Unit
) : Dialog(context) {

    lateinit var portInputLayout: TextInputLayout
    private lateinit var portInput: TextInputEditText
    private lateinit var btnCancel: TextView
    private lateinit var btnConfirm: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_port_setting, null)
        setContentView(view)

        // Removes the default dialog window background, so only what the inflated layout draws is
        // visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置弹窗宽度为屏幕宽度的 90%
        val width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        // For example, a screen 1080 px wide gives a dialog 972 px wide, and the height wraps the
        // content.
        window?.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)

        // 初始化视图
        portInputLayout = view.findViewById(R.id.port_input_layout)
        portInput = view.findViewById(R.id.port_input)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnConfirm = view.findViewById(R.id.btn_confirm)

        // 初始化输入框内容
        portInput.setText(currentPort.toString())
        // The prefilled port is selected when the field gains focus, so typing replaces it instead
        // of appending to it.
        portInput.setSelectAllOnFocus(true)

        // 应用用户选择的主题色
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            // The stored id is matched against the ThemeColor ids, and a missing or unknown id
            // leaves BLUE.
            val colorPrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = colorPrefs.getString("theme_color_id", null)
            var themeColor = ThemeColorManager.ThemeColor.BLUE
            
            if (colorId != null) {
                themeColor = ThemeColorManager.ThemeColor.values().find { it.id == colorId }
                    ?: ThemeColorManager.ThemeColor.BLUE
            }
            
            if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                // CUSTOM keeps its color as an int in the same preferences, falling back to the
                // enum's lightColor when that value is unset.
                val customLightColor = colorPrefs.getInt("theme_color_custom_light", themeColor.lightColor)
                btnConfirm.setTextColor(customLightColor)
            } else {
                // 使用主题色作为设置按钮颜色
                btnConfirm.setTextColor(themeColor.lightColor)
            }
            
            // 应用主题色到所有视图
            ThemeColorManager.applyToDialog(this)
        } catch (e: Exception) {
            // A theming failure is only logged, so the dialog still opens and works.
            android.util.Log.w("PortSettingDialog", "Failed to apply theme color", e)
        }

        // 输入框变化监听（清除错误提示）
        portInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit clears the error, so a message from the last confirm never stays on
                // text it did not check.
                portInputLayout.error = null
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // 取消按钮
        btnCancel.setOnClickListener {
            dismiss()
        }

        // 确认按钮
        btnConfirm.setOnClickListener {
            // Spaces at the ends are trimmed, so " 8080 " is accepted as 8080.
            val portText = portInput.text?.toString()?.trim()
            
            if (portText.isNullOrEmpty()) {
                portInputLayout.error = "请输入端口号"
                return@setOnClickListener
            }

            try {
                // toInt throws for letters or values beyond Int range, such as "99999999999",
                // which leads to the generic error below. "70000" parses but fails the range
                // check, and so does "0".
                val port = portText.toInt()
                if (port !in 1..65535) {
                    portInputLayout.error = "端口号必须在 1-65535 之间"
                    return@setOnClickListener
                }
                // The callback runs only for a port in 1..65535 and always before dismiss, and
                // every error path leaves the dialog open.
                onPortSet(port)
                dismiss()
            } catch (e: NumberFormatException) {
                portInputLayout.error = "请输入有效的端口号"
            } catch (e: Exception) {
                Log.e("PortSettingDialog", "Failed to apply port", e)
            }
        }

        // 点击外部关闭
        setCanceledOnTouchOutside(true)
    }

}
