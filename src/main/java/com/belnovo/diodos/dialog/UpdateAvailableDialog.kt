/*
 * Shows a themed dialog that compares the installed and latest version strings and renders release
 * notes with clickable links. The constructor picks a light or dark theme wrapper from the current
 * dark-mode state. onCreate then inflates the layout, sizes the window, binds the views and wires
 * the buttons. It turns Markdown-style links in the notes into escaped HTML anchors and finally
 * tints the download button from the stored theme colour. The views exist only after onCreate
 * runs.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * 更新可用通知对话框
 * 显示当前版本和最新版本信息，以及更新说明
 */
class UpdateAvailableDialog(
    context: Context,
    private val currentVersion: String,
    private val latestVersion: String,
    private val releaseUrl: String,
    private val releaseNotes: String
) : Dialog(ContextThemeWrapper(context,
    if (ThemeManager.getCurrentIsDarkMode(context)) 
        R.style.DiodosTheme_Dark 
    else 
        R.style.DiodosTheme
)) {

    /**
     * These are lateinit and assigned only in onCreate, so reading them before the dialog is
     * created throws.
     */
    private lateinit var currentVersionText: TextView
    private lateinit var latestVersionText: TextView
    private lateinit var releaseNotesText: TextView
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnDownload: MaterialButton

    init {
        UiStore(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflating with a null root drops the layout_* params of the XML root, so the window size
        // set below decides the dialog width.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_available, null)
        setContentView(view)

        // 设置窗口属性
        window?.apply {
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            setBackgroundDrawableResource(android.R.color.transparent)
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // The dialog takes 85% of the screen width: a 1080 px wide screen gives 918 px, with
            // height wrapping the content.
            val desiredWidth = (screenWidth * 0.85f).toInt()
            setLayout(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            com.belnovo.diodos.util.DialogThemeManager.applyDialogRoundedCorners(this, context)
        }

        // 初始化视图
        currentVersionText = view.findViewById(R.id.current_version)
        latestVersionText = view.findViewById(R.id.latest_version)
        releaseNotesText = view.findViewById(R.id.release_notes)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnDownload = view.findViewById(R.id.btn_download)

        // 设置释出说明的链接可点击
        releaseNotesText.movementMethod = LinkMovementMethod.getInstance()

        // 设置按钮点击事件
        btnCancel.setOnClickListener {
            dismiss()
        }

        btnDownload.setOnClickListener {
            // Any failure to parse the URL or start an activity for it is logged and the URL is
            // shown in a toast, and the dialog still dismisses.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(releaseUrl))
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.w("UpdateAvailableDialog", "Failed to open release URL", e)
                Toast.makeText(context, releaseUrl, Toast.LENGTH_LONG).show()
            }
            dismiss()
        }

        // 设置内容
        currentVersionText.text = currentVersion
        latestVersionText.text = latestVersion
        
        // 释出说明：解析 Markdown 链接格式 [文本](链接)，将非链接文本进行 HTML 转义，转换为可点击链接
        if (releaseNotes.isNotBlank()) {
            val htmlParts = StringBuilder()
            // Group 1 takes one or more characters other than ']' and group 2 one or more other
            // than ')'. A URL containing ')' therefore ends early, and empty brackets such as
            // [](x) stay plain text.
            val linkRegex = Regex("""\[([^]]+)]\(([^)]+)\)""")
            var lastIndex = 0

            // The matched spans are visited in order, and each gap between lastIndex and a match
            // is escaped and copied. For example, "x<y [Notes](u)" becomes "x&lt;y <a
            // href=\"u\">Notes</a>".
            linkRegex.findAll(releaseNotes).forEach { matchResult ->
                val matchRange = matchResult.range // IntRange
                val startIndex = matchRange.first
                // IntRange.last is inclusive, so adding one gives the exclusive end used for
                // substring and for the next lastIndex.
                val endExclusive = matchRange.last + 1

                // 转义普通文本（匹配之前）
                if (lastIndex < startIndex) {
                    val nonLinkText = releaseNotes.substring(lastIndex, startIndex)
                    val escapedNonLink = TextUtils.htmlEncode(nonLinkText)
                    htmlParts.append(escapedNonLink)
                }

                val linkText = matchResult.groupValues.getOrNull(1) ?: ""
                val linkUrl = matchResult.groupValues.getOrNull(2) ?: ""

                // 转义链接文本和 URL，生成 <a> 标签
                val escapedLinkText = TextUtils.htmlEncode(linkText)
                // The URL is escaped as well, so a quote in it cannot close the href attribute
                // early.
                val escapedLinkUrl = TextUtils.htmlEncode(linkUrl)
                htmlParts.append("<a href=\"")
                    .append(escapedLinkUrl)
                    .append("\">")
                    .append(escapedLinkText)
                    .append("</a>")

                lastIndex = endExclusive
            }

            // 转义最后的普通文本
            if (lastIndex < releaseNotes.length) {
                val tailText = releaseNotes.substring(lastIndex)
                val escapedTail = TextUtils.htmlEncode(tailText)
                htmlParts.append(escapedTail)
            }

            // 将换行转换为 <br>
            val htmlString = htmlParts.toString().replace("\n", "<br>")
            
            // From API 24 the two-argument fromHtml is used with legacy mode. Older versions fall
            // back to the deprecated one-argument form.
            releaseNotesText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlString)
            }
        } else {
            // Blank or whitespace-only notes show the localized placeholder instead.
            releaseNotesText.text = context.getString(R.string.update_no_release_notes)
        }

        // 应用主题颜色到按钮
        try {
            // 预先读取深色模式状态，异常时忽略
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            
            // 从 SharedPreferences 读取主题颜色
            val sharedPreferences = context.getSharedPreferences(
                "ui_theme_preferences",
                Context.MODE_PRIVATE
            )
            val themeColorId = sharedPreferences.getString(
                "theme_color_id",
                null
            )
            
            // 根据ID获取对应的颜色枚举
            val themeColor = if (themeColorId != null) {
                ThemeColor.entries.find { it.id == themeColorId }
                    ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }
            
            // 应用主题颜色到"下载"按钮（使用 MaterialButton 的 setTextColor 方法）
            val finalColor = if (themeColor == ThemeColor.CUSTOM) {
                // For CUSTOM, the stored custom light colour is used, and the enum's own
                // lightColor is the default when none is saved.
                val customLightColor = sharedPreferences.getInt(
                    "theme_color_custom_light",
                    themeColor.lightColor
                )
                customLightColor
            } else {
                themeColor.lightColor
            }
            btnDownload.setTextColor(finalColor)
            
            // 对整个对话框应用主题颜色
            applyToDialog(this@UpdateAvailableDialog)
        } catch (e: Exception) {
            // Any failure while theming is only logged. The text and click listeners are already
            // set by then, so the dialog still works.
            Log.w("UpdateAvailableDialog", "Failed to apply theme color", e)
        }
    }
}
