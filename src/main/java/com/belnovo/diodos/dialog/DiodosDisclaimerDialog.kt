/*
 * Shows a full-screen-width disclaimer whose texts come only from string resources. The user can
 * leave it only by agreeing or exiting, and each choice runs its callback before the dialog
 * closes. Built with a current effect name, the same class shows the navigation material effect
 * picker instead.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.tracing.TraceMerged
import com.belnovo.diodos.meta.R
import com.google.android.material.button.MaterialButton
import kotlin.applyToDialog

/**
 * Diodos 免责声明弹窗
 */
class DiodosDisclaimerDialog(
  context: Context,
  private val onAgreeClick: () -> Unit,
  private val onExitClick: () -> Unit
) : Dialog(context) {

  /** Set only by the effect-picker constructor; then onCreate shows that picker instead. */
  private var currentEffect: String? = null

  /** The form the callers use with a role id; role 0 is this disclaimer. */
  constructor(context: Context, onAgreeClick: () -> Unit, onExitClick: () -> Unit, classId: Int) :
    this(context, onAgreeClick, onExitClick)

  /**
   * Navigation material effect picker (role 1): the choice, "gaussian" or "liquid", is stored
   * under navigation_material_effect in the app_settings preferences, then onEffectChanged runs.
   */
  constructor(context: Context, currentEffect: String, onEffectChanged: () -> Unit, classId: Int) :
    this(context, onEffectChanged, {}) {
    this.currentEffect = currentEffect
  }

  private lateinit var titleTextView: TextView
  private lateinit var messageTextView: TextView
  private lateinit var agreeButton: MaterialButton
  private lateinit var exitButton: MaterialButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    currentEffect?.let { createEffectPicker(it); return }

    val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_disclaimer, null)
    setContentView(view)

    window?.setBackgroundDrawableResource(android.R.color.transparent)

    val displayMetrics = context.resources.displayMetrics
    val screenWidth = displayMetrics.widthPixels
    // For example, a 1080 px wide screen gives 972 px.
    val dialogWidth = (screenWidth * 0.9).toInt()
    window?.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

    TraceMerged.apply(this)

    // 主题颜色应用失败时忽略
    runCatching { applyToDialog(this) }

    // Back presses and outside taps are both blocked, so the two buttons are the only user-driven
    // way to close the dialog.
    setCancelable(false)
    setCanceledOnTouchOutside(false)
    titleTextView = view.findViewById(R.id.dialog_title)
    messageTextView = view.findViewById(R.id.dialog_message)
    agreeButton = view.findViewById(R.id.btn_agree)
    exitButton = view.findViewById(R.id.btn_exit)

    // None of the shown text comes from the constructor, so every instance shows the same content.
    titleTextView.text = context.getString(R.string.disclaimer_title)
    messageTextView.text = context.getString(R.string.disclaimer_content)
    agreeButton.text = context.getString(R.string.disclaimer_agree)
    exitButton.text = context.getString(R.string.disclaimer_exit)
    agreeButton.setOnClickListener {
      // The callback runs before dismiss, so dismiss still runs even if onAgreeClick has already
      // left the screen.
      onAgreeClick()
      dismiss()
    }

    exitButton.setOnClickListener {
      onExitClick()
      // Even after onExitClick has run, dismiss() is still called, so the dialog is closed by its
      // own button in both cases.
      dismiss()
    }
  }

  private fun createEffectPicker(effect: String) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_radio_choice, null)
    setContentView(view)
    window?.setBackgroundDrawableResource(android.R.color.transparent)
    window?.setLayout((context.resources.displayMetrics.widthPixels * 0.85).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    view.findViewById<TextView>(R.id.dialog_title).setText(R.string.navigation_material_effect_title)
    val group = view.findViewById<RadioGroup>(R.id.radio_group)
    val options = listOf(
      "gaussian" to R.string.navigation_material_effect_gaussian,
      "liquid" to R.string.navigation_material_effect_liquid,
    )
    val radios = options.map { (key, label) ->
      RadioButton(context).apply {
        id = View.generateViewId()
        setText(label)
        group.addView(this)
        if (key == effect) group.check(id)
      }
    }
    view.findViewById<View>(R.id.btn_cancel).setOnClickListener(DiodosErrorDialogClickListener(27, this))
    view.findViewById<View>(R.id.btn_confirm).setOnClickListener {
      val index = radios.indexOfFirst { it.id == group.checkedRadioButtonId }
      // An unchanged choice only closes; a new one is saved before the callback reads it back.
      if (index >= 0 && options[index].first != effect) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
          .putString("navigation_material_effect", options[index].first).apply()
        onAgreeClick()
      }
      dismiss()
    }
    setCanceledOnTouchOutside(true)
    runCatching { applyToDialog(this) }
  }
}
