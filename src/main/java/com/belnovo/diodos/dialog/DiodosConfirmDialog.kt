/*
 * Builds a confirm dialog with a title, a message and two buttons whose labels default to Chinese
 * confirm and cancel text. onCreate inflates the layout, sizes the window, fills in the texts,
 * colors the positive button and wires both buttons. Each button runs its callback and then
 * dismisses. The positive button's text color comes from colorInt when one is given, and otherwise
 * from the theme color saved in preferences.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * Diodos品牌确认对话框
 * 包含确认按钮和取消按钮
 */
class DiodosConfirmDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val positiveText: String = "确认",
    private val negativeText: String = "取消",
    val onPositive: () -> Unit,
    private val colorInt: Int? = null,
    val onNegative: (() -> Unit)? = null
) : Dialog(context) {
    
    private lateinit var titleView: TextView
    private lateinit var messageView: TextView
    private lateinit var positiveButton: MaterialButton
    private lateinit var negativeButton: MaterialButton
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_confirm, null)
        setContentView(view)
        
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置对话框宽度为屏幕宽度的85%
        val width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
        // The width is 85% of the screen width, so a 1080 px screen gives 918; the height wraps
        // the content.
        window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        
        // 初始化视图
        titleView = view.findViewById(R.id.dialog_title)
        messageView = view.findViewById(R.id.dialog_message)
        positiveButton = view.findViewById(R.id.btn_positive)
        negativeButton = view.findViewById(R.id.btn_negative)
        
        // 设置文本
        titleView.text = title
        messageView.text = message
        
        // 设置按钮文本
        positiveButton.text = positiveText
        negativeButton.text = negativeText
        
        // 同步当前主题色（优先使用传入的 colorInt）
        try {
            // A non-null colorInt is used as is and the preferences are never read. Otherwise the
            // saved id picks a ThemeColor, falling back to BLUE, and CUSTOM reads its stored light
            // value.
            val appliedColor = colorInt ?: run {
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }
                val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = prefs.getString("theme_color_id", null)
                val theme = ThemeColorManager.ThemeColor.values().find { it.id == colorId } ?: ThemeColorManager.ThemeColor.BLUE
                // 自定义颜色从 SharedPreferences 读取，始终使用浅色值
                if (theme == ThemeColorManager.ThemeColor.CUSTOM) prefs.getInt("theme_color_custom_light", theme.lightColor) else theme.lightColor
            }
            // Only the positive button is recolored; if this fails, the layout's default color
            // stays.
            positiveButton.setTextColor(appliedColor)
        } catch (e: Exception) {
            Log.w("DiodosConfirmDialog", "Failed to apply theme color to positive button", e)
        }
        
        // 设置按钮点击事件
        positiveButton.setOnClickListener {
            onPositive()
            dismiss()
        }
        
        // onNegative is optional, so with null this button only dismisses. A dismissal by touching
        // outside calls neither callback, because only these button handlers invoke them.
        negativeButton.setOnClickListener {
            onNegative?.invoke()
            dismiss()
        }
        
        // 设置点击外部关闭
        setCanceledOnTouchOutside(true)
        
        // 应用主题
        try {
            // The theme is applied last, after the texts and listeners are set; a failure is only
            // logged and the dialog stays usable.
            ThemeManager.applyToDialog(this)
        } catch (e: Exception) {
            Log.w("DiodosConfirmDialog", "Failed to apply theme color to dialog", e)
        }
    }
}
