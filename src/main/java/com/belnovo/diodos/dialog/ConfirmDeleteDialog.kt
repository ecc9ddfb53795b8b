/*
 * Shows a confirmation dialog with a caller-supplied title, message and button labels. Each button
 * runs its callback and then closes the dialog. Views are inflated and bound in onCreate, so the
 * lateinit fields are usable only after the dialog is shown.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.belnovo.diodos.meta.R
import kotlin.applyToDialog

class ConfirmDeleteDialog(
  context: Context,
  private val title: String,
  private val message: String,
  private val onConfirm: () -> Unit,
  private val onCancel: (() -> Unit)? = null,
  private val primaryText: String? = null, // 主按钮文字
  private val secondaryText: String? = null, // 次要按钮文字
  private val onSecondary: (() -> Unit)? = null // 次要按钮回调
) : Dialog(context) {

  private lateinit var titleText: TextView
  private lateinit var messageText: TextView
  private lateinit var btnCancel: TextView
  private lateinit var btnDelete: TextView // 删除按钮
  private lateinit var btnSecondary: TextView // 次要按钮

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_delete, null)
    setContentView(view)

    window?.setBackgroundDrawableResource(android.R.color.transparent)

    val displayMetrics = context.resources.displayMetrics
    val screenWidth = displayMetrics.widthPixels
    // For example, a 1080 px wide screen gives 918 px.
    val dialogWidth = (screenWidth * 0.85).toInt()
    window?.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

    // 初始化视图

    titleText = view.findViewById(R.id.dialog_title)
    messageText = view.findViewById(R.id.dialog_message)
    btnCancel = view.findViewById(R.id.btn_cancel)
    btnDelete = view.findViewById(R.id.btn_delete)
    btnSecondary = view.findViewById(R.id.btn_secondary)

    // 应用主题颜色
    try {
      // A failure here is only logged, and the dialog still shows using the layout's own styling.
      applyToDialog(this)
    } catch (e: Exception) {
      Log.w("ConfirmDeleteDialog", "Failed to apply theme color", e)
    }

    // 设置文本
    titleText.text = this.title
    messageText.text = this.message
    // Only null falls back to the resource string, so an empty primaryText gives an empty button.
    btnDelete.text = this.primaryText ?: context.getString(R.string.delete) // 默认“删除”
    // A null or empty label hides the button, which means onSecondary can never run.
    if (this.secondaryText.isNullOrEmpty()) {
      btnSecondary.visibility = View.GONE
    } else {
      btnSecondary.visibility = View.VISIBLE
      btnSecondary.text = this.secondaryText
    }

    // 取消按钮点击事件
    btnCancel.setOnClickListener {
      this.onCancel?.invoke()
      // The callback runs before dismiss. dismiss() does not fire the cancel listener, so onCancel
      // runs only once here.
      dismiss()
    }

    // 删除按钮点击事件
    btnDelete.setOnClickListener {
      this.onConfirm.invoke()
      dismiss()
    }
    // 次要按钮点击事件
    btnSecondary.setOnClickListener {
      this.onSecondary?.invoke()
      dismiss()
    }

    // 点击外部/按返回取消
    setCancelable(true)
    // Back presses and outside taps call onCancel without going through the Cancel button.
    setOnCancelListener { this.onCancel?.invoke() }
  }

  companion object {
    /** Builds and shows the dialog; confirmText replaces the default delete label. */
    @JvmStatic
    fun show(
      context: Context,
      title: String,
      message: String,
      onConfirm: () -> Unit,
      onCancel: (() -> Unit)? = null,
      confirmText: String? = null,
      secondaryText: String? = null,
      onSecondary: (() -> Unit)? = null,
    ) {
      ConfirmDeleteDialog(context, title, message, onConfirm, onCancel, confirmText, secondaryText, onSecondary).show()
    }
  }
}
