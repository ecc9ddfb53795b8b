/*
 * Shows a modal progress dialog while a subscription is downloaded, driven by status callbacks
 * from the caller. The dialog is themed light or dark when it is built, and it tints its progress
 * bar with a stored accent color when it is created. The caller pushes `updateStatus`,
 * `updateProgress`, `showSuccess` or `showError` from any thread. Each call is posted as a
 * coroutine on the main dispatcher under one `job`. That job is cancelled when the window
 * detaches, so updates that arrive after dismissal are dropped rather than touching views.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager

import kotlin.applyToDialog
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 订阅下载进度对话框
 * 
 * 用于在订阅导入时显示下载进度
 */
class SubscriptionProgressDialog(
    context: Context,
    private val subscriptionName: String,
    private val onCancel: (() -> Unit)? = null
) : Dialog(
    ContextThemeWrapper(
        context,
        if (ThemeManager.getCurrentIsDarkMode(context)) R.style.DiodosTheme_Dark
        else R.style.DiodosTheme
    )
), CoroutineScope {
    
    private val uiStore = UiStore(context)
    
    /**
     * Parent of every coroutine this dialog launches; cancelling it in `onDetachedFromWindow`
     * stops pending UI updates and the delayed dismiss.
     */
    private val job = Job()
    
    /**
     * Main dispatcher lets callers on background threads change views safely through `launch`.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var cancelButton: Button
    private lateinit var closeButton: Button
    
    /**
     * Together with `isCompleted`, this makes the cancel button act only once and only before a
     * success or error result has been shown.
     */
    private var isCancelled = false
    private var isCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Inflated with no parent, so the root's layout size is ignored; the window size is set
        // explicitly further down.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_progress, null)
        setContentView(view)
        
        titleText = view.findViewById<TextView>(R.id.title_text)
        statusText = view.findViewById<TextView>(R.id.status_text)
        progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        progressText = view.findViewById<TextView>(R.id.progress_text)
        cancelButton = view.findViewById<Button>(R.id.cancel_button)
        closeButton = view.findViewById<Button>(R.id.close_button)
        
        // 初始化状态
        titleText.text = "正在下载订阅"
        // Goes through `launch`, so the text appears on a later main-loop pass rather than during
        // `onCreate`.
        updateStatus("准备下载配置 \"$subscriptionName\"...")
        // Starts as a spinner with no count text until `updateProgress` reports a positive max.
        progressBar.isIndeterminate = true
        progressText.visibility = View.GONE
        closeButton.visibility = View.GONE
        
        cancelButton.setOnClickListener {
            if (!isCompleted && !isCancelled) {
                isCancelled = true
                // The caller's cancel hook runs before the dialog closes, and it is invoked at
                // most once because of the flag check.
                onCancel?.invoke()
                updateStatus("正在取消下载...")
                cancelButton.isEnabled = false
                
                // 延迟关闭
                launch {
                    // Brief pause so the cancelling message is visible; if the window detaches
                    // first, the job cancel skips this dismiss.
                    delay(300)
                    dismiss()
                }
            }
        }
        
        closeButton.setOnClickListener {
            dismiss()
        }

        // Back press and outside taps do not close the dialog, so only the two buttons can dismiss
        // it.
        setCancelable(false)
        
        // Width is 85% of the screen, for example 1080 px gives 918 px, while height follows the
        // content.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.85).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        
        // 绑定主题色
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }

            val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = prefs.getString("theme_color_id", null)
            // A missing or unknown stored id falls back to BLUE.
            val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == colorId } ?: ThemeColorManager.ThemeColor.BLUE

            // Only the CUSTOM choice reads a user-picked color, defaulting to the enum's value.
            // The light variant is used here whether or not dark mode is on.
            val primaryColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }

            // A single-color list tints both the determinate bar and the spinner, so switching
            // modes keeps the accent.
            val colorStateList = ColorStateList.valueOf(primaryColor)
            progressBar.progressTintList = colorStateList
            progressBar.indeterminateTintList = colorStateList
            closeButton.setTextColor(primaryColor)
        } catch (e: Exception) {
            Log.w("SubscriptionProgressDialog", "Failed to apply theme color", e)
        }
        
        // 应用主题色
        try {
            applyToDialog(this)
        } catch (e: Exception) {
            Log.w("SubscriptionProgressDialog", "Failed to apply theme color via ThemeColorApplier", e)
        }
        
        // 应用主题色到对话框
        try {
            applyToDialog(this)
        } catch (e: Exception) {
            Log.w("SubscriptionProgressDialog", "Failed to apply theme color", e)
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels all outstanding launches so none run against a dismissed dialog.
        job.cancel()
    }
    
    /**
     * 更新状态文本
     */
    fun updateStatus(status: String) {
        launch {
            statusText.text = status
        }
    }
    
    /**
     * 更新进度（支持确定模式）
     */
    fun updateProgress(fetchStatus: FetchStatus) {
        launch {
            try {
                val args = fetchStatus.args
                val progress = fetchStatus.progress
                val max = fetchStatus.max
                
                val status = when (fetchStatus.action) {
                    FetchStatus.Action.FetchConfiguration -> {
                        if (args.isNotEmpty()) {
                            val subscriptionName = args[0]
                            // A first argument of "Complete" is a marker, not a source name. It
                            // reads as finished only once progress reaches 100.
                            if (subscriptionName == "Complete") {
                                if (progress >= 100) {
                                    "配置下载完成"
                                } else {
                                    "正在完成配置下载..."
                                }
                            } else {
                                "正在从 $subscriptionName 下载配置..."
                            }
                        } else {
                            "正在下载配置文件..."
                        }
                    }
                    FetchStatus.Action.FetchProviders -> {
                        if (args.isNotEmpty()) {
                            val providerName = args[0]
                            // A count is shown only with a known total. The shown count is capped,
                            // so progress 12 with max 10 displays 10/10.
                            if (progress >= 0 && max > 0) {
                                "正在下载外部资源 \"$providerName\" (${minOf(progress, max)}/$max)..."
                            } else {
                                "正在下载外部资源 \"$providerName\"..."
                            }
                        } else {
                            "正在下载外部资源..."
                        }
                    }
                    FetchStatus.Action.Verifying -> {
                        "正在验证配置文件..."
                    }
                }
                
                // 更新状态文本
                if (statusText.text.toString() != status) {
                    // Set only when changed, which avoids redundant text updates on repeated
                    // identical callbacks.
                    statusText.text = status
                }
                
                // 更新进度条（支持确定模式）
                if (progress >= 0 && max > 0) {
                    // 确定模式：显示进度和最大值
                    if (progressBar.isIndeterminate || progressBar.max != max || progressBar.progress != progress) {
                        // Determinate mode needs progress ≥ 0 and max > 0, for example 3 of 10
                        // gives a bar at 3 and the text "3/10". The surrounding check skips the
                        // work when nothing changed.
                        progressBar.isIndeterminate = false
                        progressBar.max = max
                        progressBar.progress = progress
                        
                        progressText.visibility = View.VISIBLE
                        // The bar gets the raw progress, but the label is capped at max.
                        val displayProgress = minOf(progress, max)
                        progressText.text = "$displayProgress/$max"
                    }
                } else {
                    // 不确定模式：显示旋转动画
                    if (!progressBar.isIndeterminate) {
                        // A negative progress or non-positive max reverts to the spinner and hides
                        // the count text.
                        progressBar.isIndeterminate = true
                        progressText.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so one bad status never breaks later updates.
                Log.e("SubscriptionProgressDialog", "Failed to update progress: ${e.message}")
            }
        }
    }
    
    /**
     * 显示成功状态
     */
    fun showSuccess() {
        launch {
            // Marks the dialog finished so the cancel handler ignores any late click.
            isCompleted = true
            titleText.text = "下载完成"
            statusText.text = "配置导入成功"
            progressBar.isIndeterminate = false
            // Fills the bar to whatever max was last set.
            progressBar.progress = progressBar.max
            progressText.visibility = View.GONE
            cancelButton.visibility = View.GONE
            closeButton.visibility = View.VISIBLE
            closeButton.text = "完成"
        }
    }
    
    /**
     * 显示错误状态
     */
    fun showError(error: String, suggestion: String? = null) {
        launch {
            // Also finished here, and the bar is reset to zero.
            isCompleted = true
            titleText.text = "下载失败"
            // The suggestion, when given, is appended after a blank line.
            statusText.text = if (suggestion != null) {
                "$error\n\n建议：$suggestion"
            } else {
                error
            }
            progressBar.isIndeterminate = false
            progressBar.progress = 0
            progressText.visibility = View.GONE
            cancelButton.visibility = View.GONE
            closeButton.visibility = View.VISIBLE
            closeButton.text = "关闭"
        }
    }
}
