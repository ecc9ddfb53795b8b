/*
 * One Dialog class serves two layouts, chosen by a private classId that depends on which
 * constructor was used. ClassId 0 shows a TUN stack mode picker. Its four radio options are tinted
 * with the theme colour and preselected from currentMode, with any unknown mode falling back to
 * system. ClassId 1 shows a confirm-delete layout with currentMode as the title and onModeSelected
 * as the message. The lateinit TextView fields are reused across branches and are set only in
 * onCreate, so they must not be read before it runs.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.design.util.getPrimaryColor
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager

/**
 * Private so that classId is set only through the two constructors below. onModeSelected is Any?
 * because it holds a callback in one case and a String in the other.
 */
class TunStackModeDialog private constructor(
    context: Context,
    private val classId: Int,
    val currentMode: String,
    val onModeSelected: Any?,
    @JvmField var radioGroup: Any?,
    @JvmField var radioSystem: Any?
) : Dialog(context) {

    /**
     * Selects classId 0; radioGroup and radioSystem start null and are filled from the inflated
     * layout.
     */
    constructor(
        context: Context,
        currentMode: String,
        onModeSelected: (String) -> Unit
    ) : this(context, 0, currentMode, onModeSelected, null, null)

    /**
     * Selects classId 1; onModeSelected must be a String because onCreate casts it with as String.
     * l and r are stored in radioGroup and radioSystem.
     */
    constructor(
        activity: BaseActivity,
        currentMode: String,
        onModeSelected: String,
        l: () -> Unit,
        r: () -> Unit,
    ) : this(activity, 1, currentMode, onModeSelected, l, r)

    /**
     * In branch 0 these four fields hold three radio buttons and the cancel button. In branch 1
     * they hold the message, cancel button and delete button, and btnCancel holds the title.
     */
    lateinit var radioGvisor: TextView
    lateinit var radioMixed: TextView
    lateinit var btnCancel: TextView
    lateinit var radioMips: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        when (classId) {
            0 -> {
            super.onCreate(savedInstanceState)
            val dialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_tun_stack_mode,
                null
            )
            setContentView(dialogView)

            // Set dialog window background
            window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Set dialog width
            val displayMetrics = context.resources.displayMetrics
            // For example, a 1080 px wide display gives a 918 px dialog. This is set once in
            // onCreate rather than on every show.
            val dialogWidth = (displayMetrics.widthPixels * 0.85).toInt()
            window?.setLayout(dialogWidth, android.view.WindowManager.LayoutParams.WRAP_CONTENT)

            radioGroup = dialogView.findViewById<RadioGroup>(R.id.radio_group)
            radioSystem = dialogView.findViewById<RadioButton>(R.id.radio_system)
            radioGvisor = dialogView.findViewById(R.id.radio_gvisor)
            radioMixed = dialogView.findViewById(R.id.radio_mixed)
            radioMips = dialogView.findViewById(R.id.radio_mips)
            btnCancel = dialogView.findViewById(R.id.btn_cancel)

            // Apply theme color to radio buttons
            try {
                try { ThemeManager.getCurrentIsDarkMode(context) } catch (ignored: Exception) {}
                val themePrefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val themeColorId = themePrefs.getString("theme_color_id", null)
                // A missing or unknown stored id falls back to BLUE; only CUSTOM reads the stored
                // custom colour.
                val themeColor = themeColorId?.let { id ->
                    com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == id }
                } ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
                val primaryColor = if (themeColor == com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM) {
                    themePrefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }

                // Checked and unchecked states share the same colour, so every radio looks alike
                // apart from its check mark.
                val stateColorList = android.content.res.ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                    ),
                    intArrayOf(primaryColor, primaryColor)
                )
                // The casts require these IDs to be RadioButton in the layout. A failure is caught
                // below and only logged, which also skips applyToDialog.
                listOf(
                    radioSystem as RadioButton,
                    radioGvisor as RadioButton,
                    radioMixed as RadioButton,
                    radioMips as RadioButton,
                ).forEach { it.buttonTintList = stateColorList }

                com.belnovo.diodos.util.ThemeManager.applyToDialog(this)
            } catch (e: Exception) {
                android.util.Log.w("TunStackModeDialog", "Failed to apply theme color", e)
            }

            // Set current selected mode
            when (currentMode) {
                "system" -> (radioGroup as RadioGroup).check(R.id.radio_system)
                "gvisor" -> (radioGroup as RadioGroup).check(R.id.radio_gvisor)
                "mixed" -> (radioGroup as RadioGroup).check(R.id.radio_mixed)
                "mips" -> (radioGroup as RadioGroup).check((R.id.radio_mips))
                else -> (radioGroup as RadioGroup).check(R.id.radio_system)
            }

            (radioGroup as RadioGroup).setOnCheckedChangeListener(TunStackModeCheckedListener(6, this))
            // Both listeners are attached after the initial check, so preselecting the current
            // mode does not fire the change listener.
            btnCancel.setOnClickListener(CancelButtonListener(4, this))

            // Touching outside cancels the dialog in this branch.
            setCanceledOnTouchOutside(true)
        }
            else -> {
                super.onCreate(savedInstanceState)
                val v = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_delete, null)
                setContentView(v)
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                val dm = context.resources.displayMetrics
                window?.setLayout((dm.widthPixels * 0.85).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
                DialogSkin.apply(this)
                // If getPrimaryColor throws, the fixed ARGB constant is used instead, and the skin
                // is then applied a second time with that colour.
                val primary = runCatching { getPrimaryColor(context) }.getOrDefault(0xFF007AFF.toInt())
                DialogSkin.apply(this, primary)
                // The field names do not match their contents here: btnCancel is the title view
                // and radioGvisor is the message view.
                btnCancel = v.findViewById<TextView>(R.id.dialog_title)
                radioGvisor = v.findViewById<TextView>(R.id.dialog_message)
                radioMixed = v.findViewById<TextView>(R.id.btn_cancel)
                radioMips = v.findViewById<TextView>(R.id.btn_delete)
                btnCancel.text = currentMode
                radioGvisor.text = onModeSelected as String
                // If the theme colour cannot be read, the delete button keeps its layout colour
                // and the failure is only logged.
                try {
                    val themeColor = getPrimaryColor(context)

                    radioMips.setTextColor(themeColor)

                } catch (e: Exception) {
                    android.util.Log.w("ConfirmDeleteDialog", "Failed to apply theme color to delete button", e)
                }
                // The cancel and delete buttons use the same listener class and differ only by the
                // trailing int.
                radioMixed.setOnClickListener(
                    com.belnovo.diodos.design.dialog.ConfirmDeleteClickListener(this, 0)
                )
                radioMips.setOnClickListener(
                    com.belnovo.diodos.design.dialog.ConfirmDeleteClickListener(this, 1)
                )
                // Back press cancels the dialog and so runs the cancel listener set next.
                setCancelable(true)
                setOnCancelListener(ConfirmDeleteCancelListener(1, this))
            }
        }
    }
}
