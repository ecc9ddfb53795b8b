/*
 * Fetches the converted configuration off the main thread, keeps it in pendingExportContent and
 * opens the file-save launcher with a suggested name built from selectedFormat and the current
 * time. The loading indicator is hidden on both the success and the failure path.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SubscriptionConverterActivity.exportConfigCoroutine(url: String) {
    try {
        showLoading(true)
        // downloadContent runs on Dispatchers.IO. Execution then returns to the caller's context, so
        // the UI calls that follow run where the coroutine started.
        val content = withContext(Dispatchers.IO) { downloadContent(url) }
        showLoading(false)

        // 存储待保存的内容
        pendingExportContent = content

        // 设置默认文件名
        val extension = when (selectedFormat) {
            TargetFormat.CLASH -> "yaml"
            TargetFormat.CLASH_META -> "yaml"
            TargetFormat.SING_BOX -> "json"
            TargetFormat.SURGE -> "txt"
            TargetFormat.QUANTUMULT_X -> "txt"
            TargetFormat.SHADOWROCKET -> "txt"
            TargetFormat.V2RAY -> "txt"
            TargetFormat.BASE64 -> "txt"
        }
        val formatName = when (selectedFormat) {
            TargetFormat.CLASH -> "Clash"
            TargetFormat.CLASH_META -> "ClashMeta"
            TargetFormat.SING_BOX -> "Singbox"
            TargetFormat.SURGE -> "Surge"
            TargetFormat.QUANTUMULT_X -> "QuantumultX"
            TargetFormat.SHADOWROCKET -> "Shadowrocket"
            TargetFormat.V2RAY -> "V2Ray"
            TargetFormat.BASE64 -> "Base64"
        }
        val timestamp = System.currentTimeMillis() / 1000
        // For CLASH_META at 1234 seconds, this gives Diodos_ClashMeta_1234.yaml.
        val defaultFileName = "Diodos_${formatName}_${timestamp}.${extension}"

        // 启动文件选择器
        exportFileLauncher.launch(defaultFileName)
    } catch (e: Exception) {
        // The indicator is hidden again here because a failure inside downloadContent skips the
        // earlier hide call.
        showLoading(false)
        Log.e("SubscriptionConverter", "Failed to export config", e)
        Toast.makeText(this, getString(R.string.converter_export_failed, e.message), Toast.LENGTH_LONG).show()
    }
}
