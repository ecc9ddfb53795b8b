/*
 * Screen for creating or editing one proxy icon rule: it collects a name, a regex, an icon type,
 * icon data and a priority, and hands the finished rule back to the caller as JSON in the activity
 * result. An incoming rule arrives as JSON under EXTRA_RULE and pre-fills the fields. Changing the
 * icon type or typing icon data both end in updateIconPreview, which decodes off the main thread
 * and shows either the icon or a placeholder. Base64 data is decoded from the text itself. URL
 * data is only looked up in the icon cache directory, never fetched. Theme changes reach the
 * screen through ThemeManager, which is registered in onCreate and unregistered in onDestroy.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.PictureDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.caverock.androidsvg.SVG
import com.belnovo.diodos.dialog.ImportIconRulesDialog
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.util.ThemeManager

import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * ProxyIconRuleEditActivity - 代理图标规则编辑界面
 * 用于添加或编辑代理图标规则
 */
class ProxyIconRuleEditActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * Set only from the EXTRA_IS_EDIT extra and used just to pick the title; whether fields are
     * pre-filled depends on existingRule instead.
     */
    private var isEditMode = false
    /**
     * Null when no rule JSON was passed or it failed to decode; saving then creates a rule with a
     * fresh UUID.
     */
    private var existingRule: ProxyIconRule? = null
    private lateinit var iconManager: ProxyIconManager

    // Views
    private lateinit var nameEditText: EditText
    private lateinit var regexEditText: EditText
    private lateinit var iconTypeTextView: TextView
    private lateinit var iconDataEditText: EditText
    private lateinit var priorityEditText: EditText
    private lateinit var iconPreview: ImageView

    /**
     * Starts as URL and stays so unless an existing rule or the type dialog changes it; it decides
     * both the label and how the preview decodes iconData.
     */
    internal var selectedIconType: ProxyIconRule.IconType = ProxyIconRule.IconType.URL

    /**
     * The context is wrapped by applyLanguage first, and that result is then passed through
     * applyUiScaleCompatible. A null base goes straight to the superclass unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        val base = newBase ?: run {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(base.applyLanguage().applyUiScaleCompatible())
    }

    /**
     * The theme is initialized before super.onCreate so the first inflation already uses it. The
     * listener added here is removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.initializeTheme(this)
        ThemeManager.addThemeChangeListener(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_icon_rule_edit)

        // 初始化图标管理器
        iconManager = ProxyIconManager.getInstance(this)

        setupImmersiveStatusBar()

        // 获取传递的参数
        isEditMode = intent.getBooleanExtra(EXTRA_IS_EDIT, false)
        // Decoding errors are swallowed, leaving existingRule null, so a malformed extra silently
        // turns the screen into an add form.
        val ruleJson = intent.getStringExtra(EXTRA_RULE)
        if (ruleJson != null) {
            try {
                existingRule = Json.decodeFromString(ProxyIconRule.serializer(), ruleJson)
            } catch (e: Exception) {
                // 解析失败，添加新规则
            }
        }

        // 设置标题
        findViewById<TextView>(R.id.title_text).text =
            getString(if (isEditMode) R.string.edit_icon_rule_title else R.string.add_icon_rule_title)

        // 返回按钮
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // 保存按钮
        findViewById<View>(R.id.btn_save).setOnClickListener {
            // This listener is registered before the views are bound, but it only runs on a click,
            // by which time onCreate has assigned them. All fields are trimmed, so whitespace-only
            // input counts as empty.
            val name = nameEditText.text.toString().trim()
            val regex = regexEditText.text.toString().trim()
            val iconData = iconDataEditText.text.toString().trim()
            val priorityStr = priorityEditText.text.toString().trim()

            if (name.isEmpty()) {
                Toast.makeText(this, "请输入规则名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (regex.isEmpty()) {
                Toast.makeText(this, "请输入正则表达式", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (iconData.isEmpty()) {
                Toast.makeText(this, "请输入图标数据", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Empty or non-numeric text becomes 0, for example "abc" gives 0 and " 5 " gives 5,
            // since the input was already trimmed.
            val priority = try {
                priorityStr.toIntOrNull() ?: 0
            } catch (e: Exception) {
                0
            }

            // 验证正则表达式
            try {
                // Compiling here rejects patterns such as "(" before the rule can leave the
                // screen; the compiled Pattern itself is discarded.
                Pattern.compile(regex)
            } catch (e: Exception) {
                Toast.makeText(this, "正则表达式格式错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The id and enabled flag come from the rule being edited, so the caller can match and
            // replace it. A new rule gets a random UUID and starts enabled.
            val rule = ProxyIconRule(
                id = existingRule?.id ?: UUID.randomUUID().toString(),
                name = name,
                regex = regex,
                iconType = selectedIconType,
                iconData = iconData,
                enabled = existingRule?.enabled ?: true,
                priority = priority
            )

            // The caller reads RESULT_RULE and decodes it with the same ProxyIconRule serializer.
            val resultIntent = Intent().apply {
                putExtra(
                    RESULT_RULE,
                    Json.encodeToString(ProxyIconRule.serializer(), rule)
                )
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // 初始化视图
        nameEditText = findViewById(R.id.edit_rule_name)
        regexEditText = findViewById(R.id.edit_rule_regex)
        iconTypeTextView = findViewById(R.id.text_icon_type)
        iconDataEditText = findViewById(R.id.edit_icon_data)
        priorityEditText = findViewById(R.id.edit_priority)
        iconPreview = findViewById(R.id.icon_preview)

        // 图标类型选择
        findViewById<View>(R.id.layout_icon_type).setOnClickListener {
            // The dialog opens with the current type preselected. Its callback stores the chosen
            // type and refreshes the label, the hint and the preview.
            ImportIconRulesDialog(
                this@ProxyIconRuleEditActivity,
                selectedIconType
            ) { result ->
                selectedIconType = result
                updateIconTypeDisplay()
            }.show()
        }

        // 图标数据监听
        iconDataEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit starts a new preview load. Each load is a separate coroutine, so the
            // preview shows whichever load finishes last.
            override fun afterTextChanged(s: Editable?) {
                updateIconPreview()
            }
        })

        // 初始更新图标类型显示
        updateIconTypeDisplay()

        // 如果是编辑模式，加载现有数据
        if (existingRule != null) {
            // setText on the icon data triggers the watcher while selectedIconType is still the
            // default. The updateIconTypeDisplay call below then reloads the preview with the
            // rule's real type.
            nameEditText.setText(existingRule?.name)
            regexEditText.setText(existingRule?.regex)
            iconDataEditText.setText(existingRule?.iconData)
            priorityEditText.setText(existingRule?.priority?.toString())
            selectedIconType = existingRule?.iconType ?: ProxyIconRule.IconType.URL
            updateIconTypeDisplay()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // When shouldRecreateForScaleChange reports true, the activity is rebuilt so
        // attachBaseContext applies the current scale again.
        if (this.shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onThemeChanged(isDark: Boolean) {
        setupImmersiveStatusBar()
    }

    /**
     * Bar colors are read from the theme's statusBarColor and navigationBarColor attributes.
     * ThemeManager then sets the bar content appearance from whether the current resources are
     * dark.
     */
    private fun setupImmersiveStatusBar() {
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = resolveThemedColor(android.R.attr.statusBarColor)
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
    }

    /**
     * Both branches of each when cover every IconType, so adding a type requires new strings here.
     * The preview is reloaded because the same text decodes differently per type.
     */
    internal fun updateIconTypeDisplay() {
        iconTypeTextView.text = when (selectedIconType) {
            ProxyIconRule.IconType.BASE64 -> getString(R.string.icon_type_base64)
            ProxyIconRule.IconType.URL -> getString(R.string.icon_type_url)
        }

        iconDataEditText.hint = when (selectedIconType) {
            ProxyIconRule.IconType.BASE64 -> getString(R.string.icon_data_base64_hint)
            ProxyIconRule.IconType.URL -> getString(R.string.icon_data_url_hint)
        }

        // 更新图标预览
        updateIconPreview()
    }

    internal fun updateIconPreview() {
        val iconData = iconDataEditText.text.toString().trim()

        // Empty data shows the placeholder immediately, without launching a coroutine.
        if (iconData.isEmpty()) {
            iconPreview.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_image))
            return
        }

        // Decoding runs on Dispatchers.IO. The ImageView is touched only after withContext
        // returns, back on the lifecycleScope dispatcher. The coroutine is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch {
            val drawable = withContext(Dispatchers.IO) {
                when (selectedIconType) {
                    ProxyIconRule.IconType.BASE64 -> {
                        // Data is treated as SVG if it contains an SVG data-URI marker or the text
                        // "svg" in a data-URI header before the comma, or starts with either of two
                        // fixed Base64 prefixes. Otherwise it is decoded as a bitmap.
                        try {
                            // 支持 SVG on Base64
                            val isSvg = iconData.contains("data:image/svg+xml") ||
                                        iconData.substringBefore(",", "").contains("svg") ||
                                        iconData.startsWith("PHN2Zy") ||
                                        iconData.startsWith("PD94bW")

                            // Data-URI prefixes for common image types and all line breaks and
                            // spaces are stripped, so both raw Base64 and full data URIs decode.
                            // Invalid Base64 throws, and the catch below turns that into a null
                            // drawable.
                            val bytes = Base64.decode(
                                iconData.replace("data:image/png;base64,", "")
                                    .replace("data:image/jpeg;base64,", "")
                                    .replace("data:image/jpg;base64,", "")
                                    .replace("data:image/gif;base64,", "")
                                    .replace("data:image/webp;base64,", "")
                                    .replace("data:image/svg+xml;base64,", "")
                                    .replace("\n", "")
                                    .replace("\r", "")
                                    .replace(" ", "")
                                    .trim(),
                                Base64.DEFAULT
                            )

                            // The target side is 96 dp in pixels clamped to 64..384. A density of
                            // 2.0 gives 192, 0.5 gives 48 raised to 64, and 5.0 gives 480 lowered
                            // to 384.
                            if (isSvg) {
                                // SVG 图标
                                loadSvgFromBytes(bytes)
                            } else {
                                // 普通位图图标
                                val targetSizePx = (96 * resources.displayMetrics.density).toInt()
                                    .coerceIn(64, 384)

                                // 先读取图片尺寸，再计算采样率，最后重新解码
                                val optionsBounds = BitmapFactory.Options().apply {
                                    // A bounds-only decode fills outWidth and outHeight without
                                    // allocating pixels, so the sample size is known before the
                                    // real decode.
                                    inJustDecodeBounds = true
                                }
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, optionsBounds)

                                // 计算 inSampleSize
                                var inSampleSize = 1
                                // Unreadable data leaves the dimensions non-positive, so the loop
                                // is skipped and the sample size stays 1.
                                val maxDim = max(optionsBounds.outWidth, optionsBounds.outHeight)
                                if (maxDim > 0 && targetSizePx > 0) {
                                    // The sample size doubles while the halved image would still
                                    // be at least the target size. For a 1000 px side and a target
                                    // of 192: 500≥192 gives 2, 250≥192 gives 4, and 125<192 stops,
                                    // so it decodes at about 250 px.
                                    while (maxDim / (inSampleSize * 2) >= targetSizePx) {
                                        inSampleSize *= 2
                                    }
                                }

                                // 重新解码时使用计算好的采样率
                                val options = BitmapFactory.Options().apply {
                                    this.inSampleSize = inSampleSize
                                }

                                // A null result from the decoder falls through as a null drawable,
                                // which shows the placeholder.
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.let { bitmap ->
                                    BitmapDrawable(resources, bitmap)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("ProxyIconEdit", "Base64图标加载失败: ${e.message}")
                            null
                        }
                    }

                    // No download happens here. The preview appears only if a cached file already
                    // exists under the name built below; otherwise the result is null and the
                    // placeholder shows.
                    ProxyIconRule.IconType.URL -> {
                        try {
                            // 从缓存加载 URL 图标
                            val targetSizePx = (96 * resources.displayMetrics.density).toInt()
                                .coerceIn(64, 384)
                            // Any URL ending in ".svg" or containing "svg" anywhere maps to an
                            // .svg cache name; everything else is assumed to be .png.
                            val extension = if (iconData.lowercase(Locale.ROOT).endsWith(".svg") ||
                                                iconData.contains("svg")) "svg" else "png"
                            // The name is the String hashCode of the full, trimmed data plus the
                            // extension, so it can be negative, for example "-1234567.png". Any
                            // change to the URL text points at a different file.
                            val cacheFileName = "${iconData.hashCode()}.$extension"
                            val cacheFile = File(iconManager.getIconCacheDir(), cacheFileName)

                            if (cacheFile.exists()) {
                                if (extension == "svg") {
                                    loadSvgFromFile(cacheFile)
                                } else {
                                    // 先读取图片尺寸，再计算采样率，最后重新解码
                                    val optionsBounds = BitmapFactory.Options().apply {
                                        inJustDecodeBounds = true
                                    }
                                    BitmapFactory.decodeFile(cacheFile.absolutePath, optionsBounds)

                                    // 计算 inSampleSize
                                    var inSampleSize = 1
                                    val maxDim = max(optionsBounds.outWidth, optionsBounds.outHeight)
                                    if (maxDim > 0 && targetSizePx > 0) {
                                        // This is the same power-of-two sampling as the Base64
                                        // branch, applied to the cached file.
                                        while (maxDim / (inSampleSize * 2) >= targetSizePx) {
                                            inSampleSize *= 2
                                        }
                                    }

                                    // 重新解码时使用计算好的采样率
                                    val options = BitmapFactory.Options().apply {
                                        this.inSampleSize = inSampleSize
                                    }

                                    BitmapFactory.decodeFile(
                                        cacheFile.absolutePath,
                                        options
                                    )?.let { bitmap ->
                                        BitmapDrawable(resources, bitmap)
                                    }
                                }
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            Log.e("ProxyIconEdit", "加载URL图标失败: ${e.message}")
                            null
                        }
                    }
                }
            }

            // A null result from either branch, whether a decode failure, a missing cache file or
            // an exception, resets the preview to the placeholder image.
            if (drawable != null) {
                iconPreview.setImageDrawable(drawable)
            } else {
                iconPreview.setImageDrawable(
                    ContextCompat.getDrawable(this@ProxyIconRuleEditActivity, R.drawable.ic_baseline_image)
                )
            }
        }
    }

    /**
     * The SVG loaders live here because they use no activity state, only their argument.
     */
    companion object {

        /**
         * Shared keys between this screen and its caller: the edit flag and input rule go in the
         * launching intent, and the saved rule comes back under RESULT_RULE.
         */
        const val EXTRA_IS_EDIT = "extra_is_edit"
        const val EXTRA_RULE = "extra_rule"
        const val RESULT_RULE = "result_rule"

        /**
         * 从字节数组加载 SVG 图像
         */
        private fun loadSvgFromBytes(bytes: ByteArray): PictureDrawable? {
            return try {
                // The bytes are read as UTF-8 SVG text. Parse errors are caught below and give
                // null.
                val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
                // 验证 SVG 尺寸
                if (svg.documentWidth <= 0 || svg.documentHeight <= 0) {
                    // A missing or non-positive document size is replaced with 48×48 so the
                    // rendered picture has a nonzero size.
                    svg.documentWidth = 48f
                    svg.documentHeight = 48f
                }
                val picture = svg.renderToPicture()
                PictureDrawable(picture)
            } catch (e: Exception) {
                Log.e("ProxyIconEdit", "SVG字节数组加载失败: ${e.message}")
                null
            }
        }

        /**
         * 从文件加载 SVG 图像
         */
        private fun loadSvgFromFile(file: File): PictureDrawable? {
            return try {
                // Parsing reads the cached file as a stream. As with the byte version, any failure
                // is logged and becomes null, which shows the placeholder.
                val svg = SVG.getFromInputStream(FileInputStream(file))
                // 验证 SVG 尺寸
                if (svg.documentWidth <= 0 || svg.documentHeight <= 0) {
                    svg.documentWidth = 48f
                    svg.documentHeight = 48f
                }
                val picture = svg.renderToPicture()
                PictureDrawable(picture)
            } catch (e: Exception) {
                Log.e("ProxyIconEdit", "SVG文件加载失败: ${e.message}")
                null
            }
        }
    }
}
