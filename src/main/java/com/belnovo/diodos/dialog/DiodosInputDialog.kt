/*
 * Shows a modal text-input dialog built from a custom layout, sized to 85% of the screen width,
 * tinted with the saved theme color, and returning the entered text through callbacks. All setup
 * happens in onCreate in a fixed order: inflate and set the content, size the window, bind the
 * views, apply colors, then fill in the texts and input settings and wire up the buttons. The view
 * fields are assigned only in onCreate, so they must not be read before the dialog is created.
 * Each button runs its callback first and then dismisses the dialog.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.tracing.TraceMerged
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlin.applyToDialog

/**
 * DiodosInputDialog
 * 
 * カスタムLayoutを使用したDiodos風入力ダイアログ。
 */
class DiodosInputDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val hint: String,
    private val initialText: String = "",
    private val inputType: Int = android.text.InputType.TYPE_CLASS_TEXT,
    private val positiveText: String,
    private val negativeText: String,
    private val onPositiveClick: (String) -> Unit,
    private val onNegativeClick: (() -> Unit)? = null,
    private val multiLine: Boolean = false
) : Dialog(context) {

    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var inputLayout: TextInputLayout
    private lateinit var inputEditText: EditText
    private lateinit var positiveButton: MaterialButton
    private lateinit var negativeButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView, because Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_input, null)
        setContentView(view)
        
        window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val displayMetrics = context.resources.displayMetrics
            // The width is a fraction of the display width, so a 1080 px wide screen gives a 918
            // px dialog, while the height wraps the content.
            val width = (displayMetrics.widthPixels * 0.85f).toInt()
            setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
            TraceMerged.apply(this, context)
        }

        titleText = view.findViewById(R.id.dialog_title)
        messageText = view.findViewById(R.id.dialog_message)
        inputLayout = view.findViewById(R.id.dialog_input_layout)
        inputEditText = view.findViewById(R.id.dialog_input)
        positiveButton = view.findViewById(R.id.dialog_positive_button)
        negativeButton = view.findViewById(R.id.dialog_negative_button)

        // ── ThemeColorManager + ThemeManager を適用 ──
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            // The stored id is matched against each ThemeColor id, and a missing or unknown id
            // leaves BLUE in place.
            val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedId = prefs.getString("theme_color_id", null)
            var themeColor = ThemeColorManager.ThemeColor.BLUE
            if (savedId != null) {
                for (t in ThemeColorManager.ThemeColor.values()) {
                    if (t.id == savedId) { themeColor = t; break }
                }
            }

            val isCustom = themeColor == ThemeColorManager.ThemeColor.CUSTOM
            // Only the light variant is used here, and for CUSTOM the stored int falls back to the
            // enum's own lightColor when nothing has been saved.
            val mainColor = if (isCustom) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }

            // TextInputLayoutの線を色付け
            inputLayout.setBoxStrokeColor(mainColor)
            // A ColorStateList uses the first state set that matches, so the focused entry gets
            // mainColor and the empty set catches every other state, keeping the original hint
            // color.
            inputLayout.defaultHintTextColor?.let {
                val colors = intArrayOf(mainColor, it.defaultColor)
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf()
                )
                val colorStateList = android.content.res.ColorStateList(states, colors)
                inputLayout.defaultHintTextColor = colorStateList
            }
            
            // ボタンも色付け
            positiveButton.setTextColor(mainColor)
            applyToDialog(this)
        } catch (e: Exception) {
            // A failure anywhere in theming is only logged, leaving the layout's default colors,
            // and the text and button setup below still runs.
            android.util.Log.w("DiodosInputDialog", "Failed to apply theme color", e)
        }

        // ── データ設定 ──
        titleText.text = title
        messageText.text = message
        // メッセージが空なら消す
        messageText.visibility = if (message.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE

        inputLayout.hint = hint
        inputEditText.setText(initialText)
        // In multi-line mode the caller's input type is kept and the multi-line flag is ORed into
        // it, for example TYPE_CLASS_TEXT plus TYPE_TEXT_FLAG_MULTI_LINE.
        inputEditText.inputType = if (multiLine) {
            inputType or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            inputType
        }
        if (multiLine) {
            // Single-line mode is turned off so the 3 to 8 line limits take effect, and top-start
            // gravity starts the text at the top of the taller box.
            inputEditText.isSingleLine = false
            inputEditText.minLines = 3
            inputEditText.maxLines = 8
            inputEditText.gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }

        positiveButton.text = positiveText
        negativeButton.text = negativeText

        positiveButton.setOnClickListener {
            // The text is read when the button is clicked, so the callback gets the current
            // content, which may be empty.
            onPositiveClick(inputEditText.text.toString())
            dismiss()
        }

        negativeButton.setOnClickListener {
            // The negative callback is optional, and when it is null the button only dismisses the
            // dialog.
            onNegativeClick?.invoke()
            dismiss()
        }

        // Touching outside the dialog cancels it through Dialog's own handling rather than through
        // either button listener.
        setCanceledOnTouchOutside(true)
    }
}
