/*
 * Lets the user manage the rules that decide which icon appears next to proxy nodes, and the
 * switch that turns those icons on or off. The screen edits a working copy in currentConfig, hands
 * every change to ProxyIconManager.saveConfig, then refills the JsScriptAdapter list from that
 * copy and updates the empty-state text. Rules are added or edited in ProxyIconRuleEditActivity:
 * they go out and come back as JSON through ruleEditLauncher. Rules can also be exported to the
 * clipboard or imported by way of ImportIconRulesDialog. Adding or editing a URL rule starts an
 * icon download in lifecycleScope.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.adapter.JsScriptAdapter
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.util.*

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 代理图标设置页面
 * 管理代理节点的图标显示规则
 */
class ProxyIconsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var iconManager: ProxyIconManager
    /**
     * Holds an empty default config until loadConfig replaces it with iconManager.config. Every
     * edit builds a new copy and never changes the lists in place.
     */
    internal var currentConfig = ProxyIconConfig()
    
    private lateinit var enableSwitch: Switch
    private lateinit var rulesRecyclerView: RecyclerView
    private lateinit var emptyStateText: TextView
    private lateinit var ruleAdapter: JsScriptAdapter

    /**
     * A null context goes straight to super. Any other context is first passed through
     * applyLanguage and then applyUiScaleCompatible, so the language and scale settings apply to
     * all resources this activity loads.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }

        super.attachBaseContext(newBase.applyLanguage().applyUiScaleCompatible())
    }

    /**
     * Registered as a field initializer, so it exists before the activity reaches STARTED, which
     * the Activity Result API requires. Only a RESULT_OK result that carries a RESULT_RULE string
     * is decoded and applied. Cancelling the editor changes nothing.
     */
    private val ruleEditLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val ruleJson = result.data?.getStringExtra(ProxyIconRuleEditActivity.RESULT_RULE)
            if (ruleJson != null) {
                val rule = Json.decodeFromString(ProxyIconRule.serializer(), ruleJson)
                // 保存到列表
                handleRuleResult(rule)
            }
        }
    }

    /**
     * Merges an edited rule into the config by id, saves it, and refreshes the list.
     */
    private fun handleRuleResult(rule: ProxyIconRule) {
        val existingIndex = currentConfig.rules.indexOfFirst { it.id == rule.id }
        // If the id matches an existing rule, that rule is replaced in its current position. For
        // example, with ids [a, b, c], an edited b stays second. An unknown id is appended at the
        // end.
        val newRules = if (existingIndex >= 0) {
            currentConfig.rules.toMutableList().apply {
                set(existingIndex, rule)
            }
        } else {
            currentConfig.rules.toMutableList().apply {
                add(rule)
            }
        }
        
        currentConfig = currentConfig.copy(rules = newRules)
        saveConfig()
        // The adapter's onScriptMenu list is cleared and refilled from currentConfig.rules, so the
        // list shown always matches the saved order. The same steps are repeated after delete,
        // import and load.
        val adapterRules = ruleAdapter.onScriptMenu as ArrayList<ProxyIconRule>
        adapterRules.clear()
        adapterRules.addAll(currentConfig.rules)
        ruleAdapter.notifyDataSetChanged()
        updateEmptyState()
        
        // 自动触发下载 (仅限 URL 类型)
        if (rule.iconType == ProxyIconRule.IconType.URL) {
            // The download runs in lifecycleScope, so it is cancelled if the activity is
            // destroyed. The result is reported with a toast in either case.
            lifecycleScope.launch {
                // 缓存 key 由规则ID与URL的hash组成，URL 变化后会重新下载
                val cacheKey = "${rule.id}_${rule.iconData.hashCode()}"
                val success = iconManager.downloadIcon(rule.iconData, cacheKey, false)
                if (success) {
                    Toast.makeText(this@ProxyIconsActivity, getString(R.string.icon_download_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ProxyIconsActivity, getString(R.string.icon_download_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set up before super.onCreate so that the first inflation already uses it.
        // The listener added here is removed in onDestroy.
        ThemeManager.initializeTheme(this)
        ThemeManager.addThemeChangeListener(this)
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_icons)
        
        iconManager = ProxyIconManager.getInstance(this)
        
        setupImmersiveStatusBar()
        
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        
        enableSwitch = findViewById(R.id.switch_enable_icons)
        // Each toggle saves immediately, changing only the enabled flag and keeping the rules.
        enableSwitch.setOnCheckedChangeListener { _, isChecked ->
            currentConfig = currentConfig.copy(enabled = isChecked)
            saveConfig()
        }
        
        rulesRecyclerView = findViewById(R.id.rules_recycler_view)
        emptyStateText = findViewById(R.id.empty_state_text)
        
        // A click opens the editor with that rule. A delete first asks for confirmation, then
        // keeps every rule whose id differs from the deleted one, saves, and refreshes the list.
        ruleAdapter = JsScriptAdapter(
            onScriptClick = { rule ->
                showRuleDialog(rule)
            },
            onScriptDelete = { rule ->
                com.belnovo.diodos.dialog.LanBackupDialogStyler.show(
                    this,
                    "删除规则",
                    "确定要删除规则 \"${rule.name}\" 吗？",
                    "删除",
                    "取消",
                    onConfirm = {
                        currentConfig = currentConfig.copy(
                            rules = currentConfig.rules.filter { it.id != rule.id }
                        )
                        saveConfig()
                        val adapterRules = ruleAdapter.onScriptMenu as ArrayList<ProxyIconRule>
                        adapterRules.clear()
                        adapterRules.addAll(currentConfig.rules)
                        ruleAdapter.notifyDataSetChanged()
                        updateEmptyState()
                    }
                )
            },
            onPreviewClick = {},
            iconManager = iconManager,
        )
        
        rulesRecyclerView.layoutManager = LinearLayoutManager(this)
        rulesRecyclerView.adapter = ruleAdapter
        
        // 导入导出按钮
        findViewById<View>(R.id.btn_import_export).setOnClickListener {
            // The outer dialog offers export and import. Import opens a second
            // ImportIconRulesDialog, which returns the parsed rules through onImportConfirm.
            com.belnovo.diodos.dialog.ImportIconRulesDialog(
                context = this,
                onExport = {
                    try {
                        // 导出所有 URL 类型的规则
                        val urlRules = currentConfig.rules.filter { it.iconType == ProxyIconRule.IconType.URL }
                        // Only URL-type rules are exported, together with the current time in
                        // milliseconds.
                        val exportData = com.belnovo.diodos.model.IconRulesExportData(
                            exportTime = System.currentTimeMillis(),
                            rules = urlRules
                        )
                        
                        // encodeDefaults makes fields that still hold their default values appear
                        // in the output, so the exported JSON lists every field of each rule.
                        val jsonString = Json { 
                            prettyPrint = true 
                            encodeDefaults = true
                        }.encodeToString(
                            com.belnovo.diodos.model.IconRulesExportData.serializer(),
                            exportData
                        )
                        
                        // 复制到剪贴板
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("图标规则", jsonString)
                        clipboard.setPrimaryClip(clip)
                        
                        Toast.makeText(this, "规则已复制到剪贴板", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // Any serialization or clipboard error is caught here and shown as a
                        // toast, so nothing is copied.
                        Toast.makeText(this, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                },
                onImport = {
                    // 打开导入对话框
                    com.belnovo.diodos.dialog.ImportIconRulesDialog(
                        context = this,
                        onImportConfirm = { rules ->
                            if (rules.isNotEmpty()) {
                                // 合并规则（避免ID冲突）
                                val existingIds = currentConfig.rules.map { it.id }.toSet()
                                // Imported rules whose id already exists are dropped rather than
                                // overwritten. For example, existing ids {1, 2} and imported {2,
                                // 3} append only rule 3, and the toast reports 1.
                                val newRules = rules.filter { it.id !in existingIds }
                                
                                currentConfig = currentConfig.copy(
                                    rules = currentConfig.rules + newRules
                                )
                                
                                saveConfig()
                                val adapterRules = ruleAdapter.onScriptMenu as ArrayList<ProxyIconRule>
                                adapterRules.clear()
                                adapterRules.addAll(currentConfig.rules)
                                ruleAdapter.notifyDataSetChanged()
                                updateEmptyState()
                                
                                // The count is newRules.size, so an import where every id is a
                                // duplicate still reports success with 0. Only an empty input list
                                // shows the "no valid rules" message.
                                Toast.makeText(this, "成功导入 ${newRules.size} 条规则", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, "未找到有效的规则", Toast.LENGTH_SHORT).show()
                            }
                        }
                    ).show()
                }
            ).show()
        }
        
        findViewById<View>(R.id.btn_add_rule).setOnClickListener {
            showRuleDialog(null)
        }
        
        // Must run after enableSwitch and ruleAdapter are assigned, because loadConfig writes to
        // both.
        loadConfig()
        applyToActivity(this)
    }
    
    private fun loadConfig() {
        currentConfig = iconManager.config
        // currentConfig is assigned before isChecked. If setting the switch fires its listener,
        // the listener copies the config that was just loaded and saves it.
        enableSwitch.isChecked = currentConfig.enabled
        val adapterRules = ruleAdapter.onScriptMenu as ArrayList<ProxyIconRule>
        adapterRules.clear()
        adapterRules.addAll(currentConfig.rules)
        ruleAdapter.notifyDataSetChanged()
        updateEmptyState()
    }
    
    /**
     * Checks currentConfig.rules rather than the adapter list. Both hold the same rules after each
     * refresh.
     */
    private fun updateEmptyState() {
        if (currentConfig.rules.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
        } else {
            emptyStateText.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ThemeManager.removeThemeChangeListener(this)
    }
    
    /**
     * When shouldRecreateForScaleChange reports true, the activity is recreated so that
     * attachBaseContext applies the new scale.
     */
    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * The status bar and navigation bar are set up again so that the bar icons follow the new
     * mode.
     */
    override fun onThemeChanged(isDarkMode: Boolean) {
        setupImmersiveStatusBar()
    }

    private fun setupImmersiveStatusBar() {
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)

        // The status bar is transparent and the navigation bar takes its color from the theme's
        // navigationBarColor attribute. updateSystemBars is then given the darkness of the current
        // resources.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(
            android.R.attr.navigationBarColor,
        )

        val isDark = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isDark)
    }

    internal fun saveConfig() {
        iconManager.saveConfig(currentConfig)
    }

    /**
     * A null rule opens the editor in add mode, with extra_is_edit set to false and no extra_rule.
     * Otherwise the rule is passed as JSON. The result comes back through ruleEditLauncher.
     */
    private fun showRuleDialog(rule: ProxyIconRule?) {
        val intent = Intent(this, ProxyIconRuleEditActivity::class.java).apply {
            putExtra("extra_is_edit", rule != null)
            rule?.let { 
                putExtra("extra_rule", Json.encodeToString(ProxyIconRule.serializer(), it)) 
            }
        }
        ruleEditLauncher.launch(intent)
    }
}
