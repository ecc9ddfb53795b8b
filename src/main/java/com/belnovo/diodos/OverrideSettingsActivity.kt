/*
 * Loads the persisted override configuration, seeds unifiedDelay with true once, shows it in the
 * settings design, and then waits in a loop for activity events and design requests until the
 * coroutine stops. The single override object is passed to the design and captured by the deferred
 * save, so whatever state it holds at exit is what gets patched back to the Persist slot. A reset
 * request suspends on a confirmation dialog. If confirmed, it registers a deferred clear of the
 * slot and finishes the activity. The theme listener is registered in onResume and removed in
 * onPause, so it is attached only while the activity is in the foreground.
 */
package com.belnovo.diodos

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window

import androidx.tracing.TraceMerged

import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.design.OverrideSettingsDesign
import com.belnovo.diodos.design.databinding.DialogDesignConfirmBinding
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.design.util.getPrimaryColor
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.withClash

import kotlin.coroutines.resume

import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

class OverrideSettingsActivity : BaseActivity(), ThemeManager.OnThemeChangeListener {

    override suspend fun main() {
        // 初始化主题管理器
        ThemeManager.initializeTheme(this)
        
        // 从 withClash 读取当前 override 配置
        val override = withClash { queryOverride(Clash.OverrideSlot.Persist) }
        
        // 首次进入时，将 unifiedDelay 默认设置为 true
        val prefs = getSharedPreferences("override_settings_defaults", MODE_PRIVATE)
        // The flag is written only when the default is actually applied. A stored non-null
        // unifiedDelay therefore leaves the flag unset, and a later null value can still receive
        // the default.
        if (!prefs.getBoolean("unified_delay_initialized", false) && override.unifiedDelay == null) {
            override.unifiedDelay = true
            // 保存默认值
            withClash { patchOverride(Clash.OverrideSlot.Persist, override) }
            // This runs after the patch, so if patchOverride throws, the flag stays false and the
            // default is tried again on the next launch.
            prefs.edit().putBoolean("unified_delay_initialized", true).apply()
        }
        
        // 使用 defer 块在退出时保存配置
        defer {
            // The block captures the same override reference that is handed to the design below.
            withClash { patchOverride(Clash.OverrideSlot.Persist, override) }
        }
        
        val design = OverrideSettingsDesign(
            context = this,
            override = override
        )

        setContentDesign(design)

        // Each pass handles exactly one message: select takes whichever of the two channels
        // delivers first, and the loop repeats while the coroutine is active.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    when (it) {
                        Event.ActivityStop -> {
                            // 无需处理，退出时由 defer 块保存
                        }
                        else -> Unit
                    }
                }

                design.requests.onReceive {
                    when (it) {
                        OverrideSettingsDesign.Request.ResetOverride -> {
                            // 显示重置确认对话框
                            val context = design.context
                            val title = context.getString(R.string.reset_override_settings)
                            val message = context.getString(R.string.reset_override_settings_message)
                            val okText = context.getString(R.string.ok)
                            val cancelText = context.getString(R.string.cancel)
                            
                            // Suspends the loop until the dialog produces an answer. Every resume
                            // is guarded by cont.isActive, so only the first outcome counts and a
                            // cancelled continuation is never resumed.
                            val confirmed = suspendCancellableCoroutine<Boolean> { cont ->
                                val binding = DialogDesignConfirmBinding.inflate(
                                    LayoutInflater.from(context),
                                    null,
                                    false
                                )
                                val dialog = Dialog(context)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setContentView(binding.root)
                                dialog.setCanceledOnTouchOutside(true)
                                dialog.window?.let { window ->
                                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                    // The dialog is 85% of the screen width, so a 1080 px wide
                                    // display gives 918 px; the height fits the content.
                                    window.setLayout(
                                        (context.resources.displayMetrics.widthPixels * 0.85f).toInt(),
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                    TraceMerged.apply(window, context)
                                }

                                binding.dialogTitle.text = title
                                binding.dialogMessage.text = message
                                val positiveButton = binding.dialogPositiveButton
                                positiveButton.text = okText
                                val negativeButton = binding.dialogNegativeButton
                                negativeButton.text = cancelText

                                // If the primary color cannot be read, a warning is logged and the
                                // button keeps its layout color; the dialog still opens.
                                try {
                                    positiveButton.setTextColor(context.getPrimaryColor())
                                } catch (e: Exception) {
                                    Log.w("DesignConfirmDialog", "Failed to apply theme color to positive button", e)
                                }

                                positiveButton.setOnClickListener {
                                    dialog.dismiss()
                                    if (cont.isActive) cont.resume(true)
                                }
                                negativeButton.setOnClickListener {
                                    dialog.dismiss()
                                    if (cont.isActive) cont.resume(false)
                                }
                                dialog.setOnCancelListener {
                                    if (cont.isActive) cont.resume(false)
                                }
                                // If the coroutine is cancelled while waiting, the dialog is
                                // closed so it does not outlive the request.
                                cont.invokeOnCancellation {
                                    dialog.dismiss()
                                }

                                dialog.show()

                                // 应用对话框皮肤，取主题色失败时使用默认颜色
                                val skinColor = runCatching { context.getPrimaryColor() }
                                    .getOrDefault(0xFF007AFF.toInt())
                                DialogSkin.apply(dialog, skinColor)
                            }
                            
                            // A refusal does nothing: the loop continues and the override object
                            // is left unchanged.
                            if (confirmed) {
                                // 删除所有 override 配置并返回
                                // 替换 defer 块中的保存操作，避免将所有值重新写回
                                defer {
                                    // 退出时清除所有 override 配置
                                    withClash { clearOverride(Clash.OverrideSlot.Persist) }
                                }
                                // Closes the activity right after the clear is registered, so the
                                // reset takes effect on exit.
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
    
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes the configuration change to ThemeManager after the platform handling.
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }
}
