/*
 * Shows an editor for one script, either JavaScript or a YAML override, and saves it through
 * JsScriptManager. onCreate binds the views, tints the save text and radio buttons, and sets up
 * the highlighter and touch handling. It then either loads the script named by the "script_id"
 * extra or fills in an example. Loads, saves and imports run as coroutines on the main dispatcher,
 * with storage and network work moved to Dispatchers.IO. All of them are tied to one Job, which is
 * cancelled in onDestroy. JsScriptEditActions and JsScriptEditCallbacks read and write the public
 * fields: editingScript, importedSourceUrl, the two edit texts and the base bottom padding.
 */
package com.belnovo.diodos.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView

import com.belnovo.diodos.dialog.ImportScriptDialog
import com.belnovo.diodos.dialog.OverrideScopeDialog
import com.belnovo.diodos.dialog.DiodosConfirmDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 脚本编辑 Activity
 */
class JsScriptEditActivity : AppCompatActivity(), CoroutineScope, ThemeManager.OnThemeChangeListener {
    
    /**
     * Public rather than private because JsScriptEditCallbacks fills these fields from an imported
     * file.
     */
    lateinit var nameEditText: EditText
    lateinit var contentEditText: EditText
    private lateinit var typeRadioGroup: RadioGroup
    private lateinit var radioJavaScript: RadioButton
    private lateinit var radioYaml: RadioButton
    private lateinit var overrideScopeText: TextView
    private lateinit var overrideScopeContainer: View
    private lateinit var saveButton: View
    private lateinit var saveText: TextView
    private lateinit var backButton: View
    private lateinit var importUrlButton: View
    private lateinit var jsScriptManager: com.belnovo.diodos.util.JsScriptManager
    /**
     * Null means a new script is being created. When set, saving copies this script, and example
     * loaders leave the name field alone.
     */
    var editingScript: JsScript? = null
    /**
     * Set only by a successful URL import, cleared by a local file import, restored when a script
     * loads, and stored as sourceUrl on save.
     */
    var importedSourceUrl: String? = null // 记录从 URL 导入时的来源地址
    /**
     * Starts as the default scope and is replaced by the loaded script's scope. The scope dialog's
     * arguments and the saved script both read it.
     */
    internal var currentOverrideScope: JsScript.OverrideScope = JsScript.OverrideScope()
    private var codeHighlighter: com.belnovo.diodos.view.EditTextCodeHighlighter? = null
    /**
     * Setting the radio buttons while a script loads fires the group's change listener, and this
     * flag makes that listener return early.
     */
    private var isLoadingScript = false // 是否正在加载脚本，避免在加载时触发内容切换对话框
    private lateinit var scrollContainer: NestedScrollView
    /**
     * Captured once in onCreate, before any insets arrive. The insets callback adds the current
     * inset to this value, so repeated inset passes replace the padding instead of stacking it.
     */
    var scrollContainerBaseBottomPadding: Int = 0
    private val job = Job()
    /**
     * launch runs on the main thread, so coroutine bodies may touch views directly; job.cancel()
     * in onDestroy stops every coroutine started here.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    
    // 文件选择器 launcher（用于选择本地JS/YAML文件）
    val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        JsScriptEditCallbacks(this)
    )

    /**
     * A null base context is passed straight through. Otherwise the context goes through
     * applyLanguageCompatible first and applyUiScaleCompatible second, and the result is attached.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val contextWithLanguage = newBase.applyLanguageCompatible()
        val contextWithUiScale = contextWithLanguage.applyUiScaleCompatible()
        super.attachBaseContext(contextWithUiScale)
    }
    
    /**
     * ThemeManager.handleConfigurationChanged runs after the framework has applied the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // 处理配置变化（深色模式、语言等），确保主题和字符串资源正确更新
        com.belnovo.diodos.util.ThemeManager.handleConfigurationChanged(this)
    }
    
    /**
     * The suppression covers the touch listener below, which never calls performClick. It always
     * returns false, so the EditText's own touch and click handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化主题管理器
        com.belnovo.diodos.util.ThemeManager.initializeTheme(this)
        
        // Runs after ThemeManager.initializeTheme, so whatever that sets is already in place when
        // the layout is inflated.
        setContentView(R.layout.activity_js_script_edit)
        
        // 设置软键盘的显示模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        
        // 设置EdgeToEdge系统栏适配
        val rootContainer = findViewById<android.view.View>(R.id.root_container)
        // The system bar style follows whether the current resources are dark, not the stored
        // theme preference.
        com.belnovo.diodos.util.ThemeManager.updateSystemBars(this,
            com.belnovo.diodos.util.ThemeManager.resourcesAreDark(this)
        )
        
        // 设置窗口insets监听器，使用自定义样式管理器
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, com.belnovo.diodos.util.WindowInsetsManager.createInsetsListener(this))
        
        // 初始化视图
        nameEditText = findViewById(R.id.edit_script_name)
        contentEditText = findViewById(R.id.edit_script_content)
        typeRadioGroup = findViewById(R.id.radioGroupType)
        radioJavaScript = findViewById(R.id.radioJavaScript)
        radioYaml = findViewById(R.id.radioYaml)
        saveButton = findViewById(R.id.btn_save)
        saveText = findViewById(R.id.text_save)
        backButton = findViewById(R.id.btn_back)
        importUrlButton = findViewById(R.id.btn_import_url)
        overrideScopeText = findViewById(R.id.text_override_scope)
        overrideScopeContainer = findViewById(R.id.container_override_scope)
        scrollContainer = findViewById(R.id.script_scroll_container)
        // Read before any insets listener changes the padding, so it holds the layout's own value.
        scrollContainerBaseBottomPadding = scrollContainer.paddingBottom
        
        // 确保 EditText 可以嵌套滚动
        ViewCompat.setNestedScrollingEnabled(contentEditText, true)
        
        // 确保 EditText 不会拦截滚动事件，让 ScrollView 可以处理滚动
        // 当用户在 EditText 上滚动时，让事件传递到 ScrollView
        contentEditText.setOnTouchListener { v, event ->
            when (event.action) {
                // On press the parent stops intercepting, so a tap or long press goes to the text
                // field.
                android.view.MotionEvent.ACTION_DOWN -> {
                    // 按下时，禁止 ScrollView 拦截，让 EditText 可以正常编辑
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    false // 返回 false，让 EditText 正常处理
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    // 移动时，检查是否是垂直滚动
                    val dx = Math.abs(event.x - (if (event.historySize > 0) event.getHistoricalX(0) else event.x))
                    // dx and dy measure from the first historical sample of this move batch. With
                    // no history both are 0, which counts as a small move. Example: y moving from
                    // 100 to 125 with x moving 3 gives dy 25 > dx 3 and 25 > 10, so the parent may
                    // take over and scroll.
                    val dy = Math.abs(event.y - (if (event.historySize > 0) event.getHistoricalY(0) else event.y))
                    
                    // 如果垂直移动大于水平移动，认为是滚动操作，让 ScrollView 处理
                    if (dy > dx && dy > 10) {
                        // Letting the parent intercept again lets the NestedScrollView claim the
                        // rest of a mostly vertical drag.
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        false // 让事件传递到 ScrollView
                    } else {
                        // 水平移动或小范围移动，让 EditText 处理（可能是文本选择）
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        // Horizontal moves and moves of 10 px or less keep the parent out, which
                        // leaves text selection drags to the field.
                        false
                    }
                }
                // Releasing the block on up or cancel stops the disallow state from carrying into
                // the next gesture.
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    // 抬起或取消时，允许 ScrollView 拦截事件
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    // Every branch returns false, so the listener only adjusts parent interception
                    // and never consumes an event.
                    false
                }
                else -> false
            }
        }
        
        // 初始化代码高亮器
        codeHighlighter = com.belnovo.diodos.view.EditTextCodeHighlighter(
            editText = contentEditText,
            getLanguage = { if (radioYaml.isChecked) com.belnovo.diodos.view.EditTextCodeHighlighter.Language.YAML else com.belnovo.diodos.view.EditTextCodeHighlighter.Language.JAVASCRIPT },
            isDarkModeProvider = { com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(this) }
        )
        // The language lambda reads the YAML radio button each time it runs, so a type switch
        // changes highlighting without reattaching. detach in onDestroy undoes this.
        codeHighlighter?.attach()
        
        // 处理滚动容器底部的 insets（键盘/系统栏）
        ViewCompat.setOnApplyWindowInsetsListener(scrollContainer, JsScriptEditCallbacks(this))
        

        // 更新作用域显示
        updateOverrideScopeDisplay()
        
        // 读取当前深色模式状态（失败时忽略）
        try {
            // The result is discarded and any exception is ignored, so this call cannot stop
            // setup.
            com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {
        }

        // 应用主题色（仅应用与“按钮/选中态”相关的颜色；背景不做主题色覆盖）
        try {
            // 主题色（用于按钮、选中态等）
            val themePrefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            // A missing or unknown theme_color_id falls back to BLUE. CUSTOM reads the stored
            // theme_color_custom_light value, defaulting to CUSTOM's own lightColor. Only the
            // light variant is used, even in dark mode.
            val themeColorId = themePrefs.getString("theme_color_id", null)
            val themeColor = themeColorId?.let { id ->
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == id }
            } ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
            val primaryColor = if (themeColor == com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM) {
                themePrefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }

            // 按钮文字颜色
            saveText.setTextColor(primaryColor)

            // RadioButton 着色为主题色
            val rbStates = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )
            // The same color for the checked state and the empty (any) state keeps the radio tint
            // constant whether or not a button is checked.
            val rbColors = intArrayOf(primaryColor, primaryColor)
            val rbTint = ColorStateList(rbStates, rbColors)
            radioJavaScript.buttonTintList = rbTint
            radioYaml.buttonTintList = rbTint
        } catch (e: Exception) {
            // On failure the views keep their layout colors and setup goes on.
            Log.w("JsScriptEditActivity", "Failed to apply theme colors", e)
        }

        // Must be assigned before the load coroutine below and before any save or example load,
        // since all of them use it.
        jsScriptManager = com.belnovo.diodos.util.JsScriptManager.getInstance(this)
        
        saveButton.setOnClickListener {
            // Both values are trimmed, so the stored content loses leading and trailing
            // whitespace, and blank-only input is rejected below.
            val name = nameEditText.text.toString().trim()
            val content = contentEditText.text.toString().trim()
            
            if (name.isBlank()) {
                Toast.makeText(this, getString(R.string.script_name_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (content.isBlank()) {
                Toast.makeText(this, getString(R.string.script_content_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Any unexpected checked id, including none checked (-1), saves as JAVASCRIPT.
            val type = when (typeRadioGroup.checkedRadioButtonId) {
                R.id.radioJavaScript -> JsScript.ScriptType.JAVASCRIPT
                R.id.radioYaml -> JsScript.ScriptType.YAML_OVERRIDE
                else -> JsScript.ScriptType.JAVASCRIPT
            }
            
            launch {
                try {
                    // Edit mode copies the loaded script, so fields not listed here carry over and
                    // updatedAt is refreshed. A new script gets every other field from JsScript's
                    // defaults.
                    val scriptToSave = if (editingScript != null) {
                        // 编辑模式：保留原有ID和创建时间
                        editingScript!!.copy(
                            name = name,
                            content = content,
                            type = type,
                            updatedAt = System.currentTimeMillis(),
                            overrideScope = currentOverrideScope,
                            sourceUrl = importedSourceUrl // 更新来源地址
                        )
                    } else {
                        // 新建模式：创建新脚本
                        com.belnovo.diodos.model.JsScript(
                            name = name,
                            content = content,
                            type = type,
                            overrideScope = currentOverrideScope,
                            sourceUrl = importedSourceUrl // 记录来源地址
                        )
                    }
                    
                    // saveScript returns a Boolean; only true closes the screen.
                    val saved = withContext(Dispatchers.IO) {
                        jsScriptManager.saveScript(scriptToSave)
                    }
                    
                    // On success the caller gets RESULT_OK and the screen closes. On false the
                    // inputs stay as they are so the user can retry.
                    if (saved) {
                        Toast.makeText(this@JsScriptEditActivity, getString(R.string.script_save_success), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@JsScriptEditActivity, getString(R.string.script_save_failed), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Any exception, including one from saveScript, is shown with its message and
                    // the screen stays open.
                    Toast.makeText(this@JsScriptEditActivity, getString(R.string.save_failed_with_error, e.message), Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        backButton.setOnClickListener {
            finish()
        }
        
        // 导入按钮点击事件（本地文件或 URL）
        importUrlButton.setOnClickListener {
            // The dialog receives two JsScriptEditActions: code 5 falls into the file picker
            // branch and code 1 opens the URL input.
            ImportScriptDialog(
                this,
                JsScriptEditActions(this, 5),
                JsScriptEditActions(this, 1)
            ).show()
        }
        
        // 作用域设置点击事件
        overrideScopeContainer.setOnClickListener {
            val currentScope = currentOverrideScope
            val currentScript = editingScript
            val scriptId = currentScript?.id
            
            // 使用 DialogFragment 显示对话框
            val dialog = OverrideScopeDialog()
            // The scope type travels as its enum name and each profile as its toString() form.
            // editing_script_id is null for a new script.
            val args = Bundle().apply {
                putString("scope_type", currentScope.type.name)
                putStringArray("selected_profiles", currentScope.selectedProfiles.map { it.toString() }.toTypedArray())
                putString("editing_script_id", scriptId?.toString()) // 记录正在编辑的脚本ID
            }
            dialog.arguments = args
            dialog.listener = com.belnovo.diodos.activity.OverrideScopeDialogListener(this)
            dialog.show(supportFragmentManager, "OverrideScopeDialog")
        }
        
        // 类型选择改变时更新示例内容
        typeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            // 如果正在加载脚本，不触发内容切换对话框
            if (isLoadingScript) {
                // Only user-driven type changes offer an example; the programmatic check done
                // during a script load does not.
                return@setOnCheckedChangeListener
            }
            
            // 根据选择的类型更新示例内容
            when (checkedId) {
                R.id.radioJavaScript -> {
                    // The JavaScript example is produced by a suspend function, so it runs in a
                    // coroutine; the YAML example below is set synchronously.
                    handleScriptTypeSwitch(getString(R.string.javascript_script)) {
                        launch { loadExampleScript() }
                    }
                }
                R.id.radioYaml -> {
                    handleScriptTypeSwitch(getString(R.string.yaml_override)) {
                        loadYamlExampleScript()
                    }
                }
            }
        }
        
        // 检查是否是编辑模式
        val scriptId = intent.getStringExtra("script_id")
        // Edit mode. The extra has to be a UUID string for UUID.fromString.
        if (scriptId != null) {
            val uuid = UUID.fromString(scriptId)
            launch {
                try {
                    val script = withContext(Dispatchers.IO) {
                        jsScriptManager.getScript(uuid)
                    }
                    if (script != null) {
                        // Set before the radio buttons are checked and cleared after, so the type
                        // listener skips the example prompt while the stored type is restored.
                        isLoadingScript = true // 标记正在加载脚本
                        // Assigned before anything else so that any later example load sees edit
                        // mode and keeps the name.
                        editingScript = script
                        nameEditText.setText(script.name)
                        contentEditText.setText(script.content)
                        currentOverrideScope = script.overrideScope
                        importedSourceUrl = script.sourceUrl // 加载已保存的 URL
                        
                        // 设置选中的类型（不触发监听器）
                        when (script.type) {
                            com.belnovo.diodos.model.JsScript.ScriptType.JAVASCRIPT -> radioJavaScript.isChecked = true
                            com.belnovo.diodos.model.JsScript.ScriptType.YAML_OVERRIDE -> radioYaml.isChecked = true
                        }
                        
                        updateOverrideScopeDisplay()
                        isLoadingScript = false // 加载完成
                    } else {
                        // A missing id closes the screen instead of falling back to new-script
                        // mode.
                        Toast.makeText(this@JsScriptEditActivity, getString(R.string.script_not_exist), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    // Cleared here too, so a failure partway through the load does not leave the
                    // flag set.
                    isLoadingScript = false
                    Toast.makeText(this@JsScriptEditActivity, getString(R.string.load_script_failed, e.message), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        } else {
            // New-script mode starts with the example script in both fields.
            launch {
                loadExampleScript()
            }
        }
    }

    
    
    /**
     * 更新作用域显示
     */
    fun updateOverrideScopeDisplay() {
        // The text comes from the scope itself via getDisplayText, so it must be refreshed
        // whenever currentOverrideScope is replaced.
        val displayText = currentOverrideScope.getDisplayText(this)
        overrideScopeText.text = displayText
    }
    
    /**
     * 切换脚本类型：内容为空时直接执行，否则先弹出确认对话框
     */
    fun handleScriptTypeSwitch(typeName: String, onContinue: () -> Unit) {
        // Blank or whitespace-only content is replaced without asking. Otherwise onContinue is
        // handed to a DiodosConfirmDialog built with the switch-to-example and keep-content labels, so
        // existing content changes only through that dialog. The radio selection has already
        // changed either way.
        if (contentEditText.text.toString().trim().isBlank()) {
            onContinue()
        } else {
            DiodosConfirmDialog(
                this,
                getString(R.string.switch_script_type),
                getString(R.string.switch_script_type_message, typeName),
                getString(R.string.switch_to_example),
                getString(R.string.keep_current_content),
                { onContinue() }
            ).show()
        }
    }
    
    /**
     * 查询文件显示名称（去掉扩展名），失败或为空时返回 null
     */
    fun queryDisplayName(uri: Uri): String? {
        // Any query failure, a missing row or column, or a blank result gives null.
        // substringBeforeLast('.', "") returns "" when there is no dot. So "rules.yaml" gives
        // "rules" and "a.b.js" gives "a.b", but "README" and ".js" both give blank and then null.
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        cursor.getString(index)?.substringBeforeLast('.', "")?.takeIf { !it.isBlank() }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 从 URL 导入脚本内容
     */
    fun importFromUrl(url: String) {
        launch {
            try {
                // The downloading toast appears on the main thread before the IO work starts.
                Toast.makeText(this@JsScriptEditActivity, getString(R.string.downloading), Toast.LENGTH_SHORT).show()
                val content = withContext(Dispatchers.IO) {
                    downloadTextFromUrl(url)
                }
                // Blank downloads leave both the editor and importedSourceUrl unchanged. Only
                // non-blank text replaces the content and records the URL.
                if (!content.isBlank()) {
                    contentEditText.setText(content)
                    importedSourceUrl = url
                    Toast.makeText(this@JsScriptEditActivity, getString(R.string.import_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@JsScriptEditActivity, getString(R.string.downloaded_content_empty), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions from downloadTextFromUrl already carry the localized download-failed
                // text, which becomes e.message here.
                Toast.makeText(this@JsScriptEditActivity, getString(R.string.import_failed_with_error, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * 下载 URL 文本内容
     */
    private suspend fun downloadTextFromUrl(url: String): String = withContext(Dispatchers.IO) {
        try {
            val uiStore = UiStore(this@JsScriptEditActivity)
            val connection = URL(url).openConnection()
            // 10 s to connect and 30 s between reads. A timeout throws and is wrapped below.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            // The User-Agent header comes from UiStore's userAgent setting.
            connection.setRequestProperty("User-Agent", uiStore.userAgent)
            // The whole response body is read into memory and decoded as UTF-8, whatever charset
            // the server declares.
            connection.getInputStream().use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
            }
        } catch (e: Exception) {
            // Every failure, including a malformed URL, is rethrown as a plain Exception whose
            // message is the localized text with the original message inside.
            throw Exception(getString(R.string.download_failed_with_error, e.message))
        }
    }
    
    /**
     * 加载示例脚本
     */
    private suspend fun loadExampleScript() {
        // Any error leaves both fields as they are, with no message to the user.
        try {
            val example = withContext(Dispatchers.IO) {
                jsScriptManager.createExampleScript()
            }
            // 只在非编辑模式下覆盖内容
            if (editingScript == null) {
                nameEditText.setText(example.name)
                contentEditText.setText(example.content)
            }
        } catch (e: Exception) {
            // 忽略错误
        }
    }
    
    /**
     * 加载YAML示例脚本
     */
    @SuppressLint("SetTextI18n")
    private fun loadYamlExampleScript() {
        // 只在非编辑模式下覆盖内容
        if (editingScript == null) {
            // Only the name is guarded. The YAML sample below replaces the content in edit mode
            // too.
            nameEditText.setText(getString(R.string.yaml_override_example))
        }
        // trimIndent removes the common leading indentation, so the YAML keeps only its own
        // nesting.
        contentEditText.setText(
            """
            # YAML 覆写示例
            # 直接覆写配置文件中的字段，支持mihomo所有覆写选项
            
            # 基本端口配置
            port: 7890
            socks-port: 7891
            mixed-port: 7892
            redir-port: 7893
            tproxy-port: 7894
            
            # 网络配置
            allow-lan: true
            bind-address: "*"
            ipv6: false
            
            # 模式和日志
            mode: rule
            log-level: info
            
            # 外部控制器
            external-controller: 127.0.0.1:9090
            secret: "your-secret-key"
            
            # 认证配置
            authentication:
              - "user1:pass1"
              - "user2:pass2"
            
            # 高级配置
            unified-delay: true
            geodata-mode: false
            tcp-concurrent: true
            find-process-mode: strict
            
            # Hosts配置
            hosts:
              "example.com": "127.0.0.1"
              "test.com": "192.168.1.1"
            
            # DNS配置
            dns:
              enable: true
              prefer-h3: false
              listen: 0.0.0.0:53
              ipv6: false
              use-hosts: true
              enhanced-mode: fake-ip
              nameserver:
                - 223.5.5.5
                - 8.8.8.8
                - https://dns.alidns.com/dns-query
              fallback:
                - 8.8.4.4
                - 1.1.1.1
              default-nameserver:
                - 223.5.5.5
                - 8.8.8.8
              fake-ip-filter:
                - "*.lan"
                - "localhost.ptlogin2.qq.com"
            
            # Sniffer配置
            sniffer:
              enable: true
              override-destination: false
              sniff:
                HTTP:
                  ports: ["80", "8080-8880"]
                  override-destination: true
                TLS:
                  ports: ["443", "8443"]
                QUIC:
                  ports: ["443", "8443"]
              force-domain:
                - "+.v2ex.com"
                - "www.google.com"
              skip-domain:
                - "Mijia Cloud"
                - "+.push.apple.com"
            
            # 外部控制器CORS配置
            external-controller-cors:
              allow-origins:
                - "*"
              allow-private-network: true
            
            # GeoX URL配置
            geox-url:
              geoip: "https://cdn.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geoip.dat"
              geosite: "https://cdn.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geosite.dat"
              mmdb: "https://cdn.jsdelivr.net/gh/Loyalsoldier/geoip@release/Country.mmdb"
            
            # 规则覆写配置
            rule-override:
              enable: true
              type: override
              override-rules:
                - "DOMAIN-SUFFIX,example.com,DIRECT"
                - "DOMAIN-KEYWORD,google,PROXY"
              added-rules:
                - "DOMAIN,test.com,REJECT"
            """.trimIndent()
        )
    }

    override fun onResume() {
        super.onResume()
        // The theme listener is registered only while the screen is resumed and is removed again
        // in onPause.
        com.belnovo.diodos.util.ThemeManager.addThemeChangeListener(this)
    }
    
    override fun onPause() {
        super.onPause()
        com.belnovo.diodos.util.ThemeManager.removeThemeChangeListener(this)
    }
    
    override fun onStart() {
        super.onStart()
        
        // If the scale check asks for it, the activity is recreated and the rest of onStart is
        // skipped.
        if (shouldRecreateForScaleChange()) {
            recreate()
            return
        }
    }
    
    override fun onDestroy() {
        // 移除文本监听与回调，避免内存泄漏
        codeHighlighter?.detach()
        super.onDestroy()
        // Cancelling the job stops pending load, save and import coroutines before they touch
        // views that are being torn down.
        job.cancel()
    }
}
