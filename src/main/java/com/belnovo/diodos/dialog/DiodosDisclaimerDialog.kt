/*
 * Shows a full-screen-width disclaimer whose texts come only from string resources. The user can
 * leave it only by agreeing or exiting, and each choice runs its callback before the dialog
 * closes.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.tracing.TraceMerged.apply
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

  private lateinit var titleTextView: TextView
  private lateinit var messageTextView: TextView
  private lateinit var agreeButton: MaterialButton
  private lateinit var exitButton: MaterialButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_disclaimer, null)
    setContentView(view)

    window?.setBackgroundDrawableResource(android.R.color.transparent)

    val displayMetrics = context.resources.displayMetrics
    val screenWidth = displayMetrics.widthPixels
    // For example, a 1080 px wide screen gives 972 px.
    val dialogWidth = (screenWidth * 0.9).toInt()
    window?.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

    apply(this)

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
}
