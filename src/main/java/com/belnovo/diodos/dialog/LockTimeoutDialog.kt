/*
 * Shows a single-choice dialog of five lock timeouts, reports the chosen value in milliseconds
 * through a callback and then closes. The theme is picked once when the dialog is constructed.
 * onCreate then inflates the view, sizes the window and wires the choices.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager

class LockTimeoutDialog(
    context: Context,
    val currentTimeout: Long,
    val onTimeoutSelected: (Long) -> Unit
) : Dialog(
    ContextThemeWrapper(
        context,
        run {
            // 在读取主题前先创建 UiStore
            UiStore(context)
            /**
             * The dark or light style is decided at construction, so a theme change while the
             * dialog is open does not restyle it.
             */
            if (ThemeManager.getCurrentIsDarkMode(context)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
        }
    )
) {

    // These are assigned in onCreate, so reading them before the dialog is first shown throws.
    lateinit var radioGroup: RadioGroup
    lateinit var btnCancel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_lock_timeout, null)
        setContentView(view)

        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val displayMetrics = context.resources.displayMetrics
        // The dialog takes 85% of the screen width, so a 1080 px screen gives 918 px.
        val width = (displayMetrics.widthPixels * 0.85).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        radioGroup = view.findViewById(R.id.radio_group)
        val radio1Min = view.findViewById<RadioButton>(R.id.radio_1_minute)
        val radio5Min = view.findViewById<RadioButton>(R.id.radio_5_minutes)
        val radio10Min = view.findViewById<RadioButton>(R.id.radio_10_minutes)
        val radio30Min = view.findViewById<RadioButton>(R.id.radio_30_minutes)
        val radio1Hour = view.findViewById<RadioButton>(R.id.radio_1_hour)
        btnCancel = view.findViewById(R.id.btn_cancel)

        // 设置当前选中的时间
        when (currentTimeout) {
            // currentTimeout must exactly match one of the five values, so 120000 ends up
            // selecting 5 minutes. This pre-selection runs before the listener is set, so it never
            // fires the callback.
            60000L -> radioGroup.check(R.id.radio_1_minute)
            300000L -> radioGroup.check(R.id.radio_5_minutes)
            600000L -> radioGroup.check(R.id.radio_10_minutes)
            1800000L -> radioGroup.check(R.id.radio_30_minutes)
            3600000L -> radioGroup.check(R.id.radio_1_hour)
            else -> {
                // 默认设置为5分钟
                radioGroup.check(R.id.radio_5_minutes)
            }
        }

        // 监听选择变化
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val timeoutMillis = when (checkedId) {
                // A new selection commits at once with no confirm step. Tapping the already
                // checked option fires no change, so keeping the value takes Cancel or an outside
                // tap.
                R.id.radio_1_minute -> 60_000L
                R.id.radio_5_minutes -> 300_000L
                R.id.radio_10_minutes -> 600_000L
                R.id.radio_30_minutes -> 1_800_000L
                R.id.radio_1_hour -> 3_600_000L
                else -> 300_000L
            }
            onTimeoutSelected.invoke(timeoutMillis)
            dismiss()
        }

        // 取消按钮
        btnCancel.setOnClickListener { dismiss() }

        // Cancel and outside taps dismiss without calling onTimeoutSelected.
        setCanceledOnTouchOutside(true)

        // 应用主题颜色
        try {
            kotlin.applyToDialog(this)
        } catch (e: Exception) {
            // A failure is only logged, and the dialog still shows with its layout colors.
            Log.w("LockTimeoutDialog", "Failed to apply theme color", e)
        }
    }
}
