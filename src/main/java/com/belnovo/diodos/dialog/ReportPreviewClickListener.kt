/*
 * Handles taps from a report preview that belongs to a ProxySettingsSheet, and classId picks the
 * action: 0 saves the report image to the gallery, 1 shares sheet.reportFile, and any other value
 * dismisses the sheet's dialog. The listener keeps no state of its own and reads the sheet's
 * context, file and dialog at click time.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class ReportPreviewClickListener(val sheet: ProxySettingsSheet, val classId: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                // Save to gallery
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // API 29 (Q) and later use the sheet's Q save path, and older releases use
                        // the legacy one. Both return whether the save succeeded.
                        val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ProxySettingsSheet.saveToGalleryQ(sheet)
                        } else {
                            ProxySettingsSheet.saveToGalleryLegacy(sheet)
                        }
                        // Toasts need the main thread, so both outcomes switch back from IO, and
                        // so does the exception path below.
                        withContext(Dispatchers.Main) {
                            if (saved) {
                                Toast.makeText(sheet.context as FragmentActivity, "报告已保存到相册", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                Toast.makeText(sheet.context as FragmentActivity, "保存失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                sheet.context as FragmentActivity,
                                "保存失败: ${e.message}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

            1 -> {
                // Share
                val context = sheet.context as FragmentActivity
                try {
                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // if the file lies outside the provider's configured paths, and that failure
                    // reaches the toast below.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        sheet.sort as File
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TEXT, "Diodos 媒体服务检测报告")
                        // Without this flag, the receiving app could not read the content URI for
                        // the PNG.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // A chooser is always shown, so no default share target is used.
                    context.startActivity(Intent.createChooser(intent, "分享测试报告"))
                } catch (e: Exception) {
                    Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            else -> // Close
                (sheet.displayMode as Dialog).dismiss()
        }
    }
}
