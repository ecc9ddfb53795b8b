/*
 * Edits a JavaScript node-processing script and its timeout, then hands both back to the caller as
 * an activity result. onCreate reads the script and a millisecond timeout from the launching
 * intent, shows the timeout in whole seconds, and wires up syntax highlighting, import and exit
 * actions. Import either opens a document picker whose result goes to importFromFile, or asks for
 * a URL that goes to importFromUrl; both only replace the editor text. Every exit path ends in
 * finishWithResult, which converts seconds back to milliseconds under the same extra keys.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat

import com.belnovo.diodos.dialog.DiodosInputDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.dialog.ImportScriptDialog
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager

/**
 * 处理节点操作符脚本编辑页。
 */
class OperatorScriptEditActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * Bound in onCreate after setContentView; because they are lateinit, touching them earlier
     * throws.
     */
    lateinit var backButton: View
    lateinit var btnSave: View
    lateinit var textSave: TextView
    lateinit var btnImport: View
    lateinit var editCode: EditText
    lateinit var editTimeout: EditText

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity reaches STARTED as the Activity Result API requires; a cancelled pick or a result
     * without a URI does nothing.
     */
    val pickFileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.data?.let { uri -> importFromFile(uri) }
            }
        }

    /**
     * A null base is passed through unchanged; otherwise the language is applied first and the UI
     * scale is layered on the language-adjusted context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val langApplied = newBase.applyLanguageCompatible()
        val uiApplied = langApplied.applyUiScaleCompatible()
        super.attachBaseContext(uiApplied)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_operator_script_edit)
        setAllowForceDarkCompat(window)
        setSystemBarsTranslucentCompat(window)
        // Zero is fully transparent ARGB, so content shows behind the translucent status bar.
        window.statusBarColor = 0
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        backButton = findViewById(R.id.btn_back)
        btnSave = findViewById(R.id.btn_save)
        textSave = findViewById(R.id.text_save)
        btnImport = findViewById(R.id.btn_import)
        editCode = findViewById(R.id.edit_script_content)
        editTimeout = findViewById(R.id.edit_timeout)
        val highlighter = SyntaxHighlight(
            editor = editCode,
            getThemeColorId = { currentThemeColorId(this) },
            getIsDarkMode = { ThemeManager.getCurrentIsDarkMode(this) }
        )
        editCode.addTextChangedListener(highlighter.textWatcher)
        // 立即执行一次首次高亮
        highlighter.handler.removeCallbacks(highlighter.highlightRunnable)
        highlighter.handler.postDelayed(highlighter.highlightRunnable, 0L)
        applySaveButtonTextColorForSanity()

        val initialCode = intent.getStringExtra("operator_script_code").orEmpty()
        // Milliseconds become whole seconds, rounded down and kept at least 1: 5000 gives 5, 2500
        // gives 2, and 800 gives 0 and then 1; a missing extra counts as 5000.
        val initialTimeout = intent.getIntExtra(
            "operator_script_timeout_ms",
            5000
        ).let { (it / 1000).coerceAtLeast(1) }
        // A blank or missing script is replaced by the commented template, so the editor never
        // opens empty.
        val scriptForEdit = if (initialCode.isBlank()) DEFAULT_OPERATOR_SCRIPT else initialCode
        editCode.setText(scriptForEdit)
        editTimeout.setText(initialTimeout.toString())

        // Back, save and the system back callback all save, so none of these paths returns a
        // cancelled result.
        backButton.setOnClickListener { finishWithResult() }
        btnSave.setOnClickListener { finishWithResult() }
        btnImport.setOnClickListener {
            ImportScriptDialog(
                this,
                onImportFile = {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("*/*")
                    intent.putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf(
                            "text/*",
                            "application/javascript",
                            "application/json",
                            "application/octet-stream"
                        )
                    )
                    try {
                        // launch throws when no activity can handle the picker intent; that
                        // failure is shown as a read error instead of crashing.
                        pickFileLauncher.launch(intent)
                    } catch (_: Exception) {
                        Toast.makeText(this, R.string.import_failed_read_file, Toast.LENGTH_SHORT).show()
                    }
                },
                onImportUrl = {
                    val d = DiodosInputDialog(
                        context = this,
                        title = getString(R.string.import_script),
                        message = getString(R.string.import_script_from_url),
                        hint = getString(R.string.enter_script_url),
                        positiveText = getString(R.string.import_action),
                        negativeText = getString(R.string.cancel),
                        onPositiveClick = { raw ->
                            var url = raw.trim()
                            if (url.isEmpty()) {
                                Toast.makeText(this, R.string.url_cannot_be_empty, Toast.LENGTH_SHORT).show()
                            } else {
                                // Text without an http or https prefix gets https prepended; only
                                // input that is empty after trimming is rejected.
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    url = "https://$url"
                                }
                                importFromUrl(url)
                            }
                        }
                    )
                    d.show()
                }
            ).show()
        }

        onBackPressedDispatcher.addCallback(this) {
            finishWithResult()
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so ThemeManager holds this activity as a listener
        // only while it is resumed.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    private fun finishWithResult() {
        val script = editCode.text?.toString().orEmpty()
        // Empty or unparseable input falls back to 5 seconds, and numbers are clamped to 1..60:
        // "90" gives 60000 ms and "0" gives 1000 ms. An incoming 120000 ms shows as 120 but is
        // saved as 60000.
        val timeoutSec = editTimeout.text?.toString()
            ?.trim()
            ?.toIntOrNull()
            ?.coerceIn(1, 60)
            ?: 5
        val result = Intent().apply {
            putExtra("operator_script_code", script)
            putExtra("operator_script_timeout_ms", timeoutSec * 1000)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Reads the saved theme color id straight from preferences, using BLUE for an unknown or
     * missing id; CUSTOM uses its stored light color, defaulting to the enum's own light color.
     * Any exception leaves the text color as laid out.
     */
    private fun applySaveButtonTextColorForSanity() {
        try {
            try {
                ThemeManager.getCurrentIsDarkMode(this)
            } catch (_: Exception) {
            }
            val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
            val themeColorId = prefs.getString("theme_color_id", null)
            val themeColor = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == themeColorId }
                ?: ThemeColorManager.ThemeColor.BLUE
            // 保存按钮文字始终使用浅色主题色
            val primary = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
            textSave.setTextColor(primary)
        } catch (_: Exception) {
        }
    }

    companion object {
        /** Extras of the launching intent and of the result: the script text and its timeout. */
        const val EXTRA_SCRIPT_CODE = "operator_script_code"
        const val EXTRA_TIMEOUT_MS = "operator_script_timeout_ms"

        /**
         * Starter script used when the caller passes no code; its main receives and returns the
         * proxies array.
         */
        private const val DEFAULT_OPERATOR_SCRIPT =
            "// 自定义节点处理脚本\n" +
                "// 全局 proxies 是节点数组；每个节点含 name/type/server/port 等字段\n" +
                "//\n" +
                "// 可以直接修改全局 proxies，或在 main() 里 return 新数组\n" +
                "\n" +
                "function main(proxies) {\n" +
                "    // 示例：保留名称含 HK/JP 的节点\n" +
                "    // proxies = proxies.filter(function(p) {\n" +
                "    //     return /HK|JP/i.test(p.name);\n" +
                "    // });\n" +
                "\n" +
                "    // 示例：在所有节点名前加 [Diodos]\n" +
                "    // proxies.forEach(function(p) { p.name = '[Diodos] ' + p.name; });\n" +
                "\n" +
                "    return proxies;\n" +
                "}"
    }
}
