/*
 * Lets the user view, add, edit, reorder and delete the proxy entries of one profile's YAML
 * configuration, with the profile picked by a UUID passed in the launching intent. Loading reads
 * the profile and its text off the main thread, parses the text into a ConfigAst and shows the
 * resulting proxy summaries in a RecyclerView. Edits come back through onActivityResult as a YAML
 * block plus a set of selected groups. The AST then rewrites the text, ProfileManager saves it,
 * and the list is reloaded from disk. After each successful save, the change between the old and
 * new configuration is folded into a linked override script, using the YAML diff and keyed deep
 * merge in the companion object.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.JsScriptManager
import com.belnovo.diodos.util.ThemeManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

import java.util.UUID

class ConfigProxiesEditorActivity : AppCompatActivity() {
    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    internal lateinit var toolbarTitle: TextView
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var adapter: ConfigRuleAdapter
    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView
    internal lateinit var addButton: FrameLayout
    private lateinit var sortButton: FrameLayout
    internal lateinit var sortIcon: ImageView
    /**
     * Created once in onCreate. Its callback reads isSortMode on every gesture, so flipping the
     * flag switches between dragging and swiping without attaching it again.
     */
    internal lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * When true, rows are dragged up and down to reorder. When false, rows are swiped left to
     * delete.
     */
    internal var isSortMode: Boolean = false

    internal lateinit var profileManager: ProfileManager
    internal var profileUuid: UUID? = null
    /**
     * Configuration text as last read or saved. Save methods capture it as the "before" side of
     * the diff that goes into the linked override script.
     */
    internal var currentContent: String = ""
    /**
     * Backing list for the adapter. The onEndDrag callback reorders it in place, and onSwiped
     * looks up the swiped position in it.
     */
    internal var proxies: ArrayList<ConfigAst.ProxySummary> = arrayListOf()
    internal lateinit var jsScriptManager: JsScriptManager
    internal var currentProfile: Profile? = null
    /**
     * Looked up on every load. While it is null, saves never write an override script.
     */
    internal var linkedOverrideScript: JsScript? = null
    internal var pendingOrderSave: Boolean = false
    internal var currentAst: ConfigAst? = null

    /**
     * Wraps the incoming context with the language and UI scale adjustments before attaching it. A
     * null context is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onStart() {
        super.onStart()
        // When shouldRecreateForScaleChange reports true, the activity is rebuilt, which runs
        // attachBaseContext again with the current scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 第1步：先初始化主题管理器
        ThemeManager.initializeTheme(this)
        // 第2步：允许强制深色，并让系统栏半透明
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // 第3步：状态栏透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // 根据主题设置导航栏颜色
        val navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        window.navigationBarColor = navigationBarColor
        // 根据主题资源状态更新系统栏外观
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_config_proxies_editor)

        // 设置输入模式，防止软键盘遮挡
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        profileManager = ProfileManager.getInstance(this)
        jsScriptManager = JsScriptManager.getInstance(this)

        val profileUuidString = intent.getStringExtra(EXTRA_PROFILE_UUID)
        // A malformed extra makes UUID.fromString throw. That case is logged and treated like a
        // missing extra, and both lead to the toast and finish below.
        profileUuid = try {
            profileUuidString?.let { UUID.fromString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Invalid profile uuid: $profileUuidString", e)
            null
        }
        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            finish()
        }

        rootContainer = findViewById(R.id.proxies_editor_root)
        backButton = findViewById(R.id.back_button)
        toolbarTitle = findViewById(R.id.toolbar_title)
        recyclerView = findViewById(R.id.proxies_recycler_view)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingMessage = findViewById(R.id.loading_message)
        addButton = findViewById(R.id.btn_add_proxy)
        sortButton = findViewById(R.id.btn_sort)
        sortIcon = findViewById(R.id.icon_sort)

        // The status bar is transparent, so the root is padded by the status bar height to keep
        // the toolbar below it. The insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.updatePadding(top = statusBarHeight)
            insets
        }
        // Requests an inset pass right away, so the top padding is applied on first layout.
        rootContainer.requestApplyInsets()

        // Tapping a row opens ConfigProxyEditActivity for that proxy (ConfigProxiesRowCallback
        // id 0); pressing a row's drag handle in sort mode starts a drag (ConfigProxiesRowCallback
        // id 1).
        adapter = ConfigRuleAdapter(3, ConfigProxiesRowCallback(this, 0), ConfigProxiesRowCallback(this, 1))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val deleteColor = ContextCompat.getColor(this, R.color.fly_status_stopped)
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_delete)
        val iconTint = ContextCompat.getColor(this, android.R.color.white)
        deleteIcon?.setTint(iconTint)
        // 16 dp converted to pixels, for example 44 px at density 2.75. It is the gap between the
        // delete icon and the row's right edge.
        val iconMarginPx = (16 * resources.displayMetrics.density).toInt()
        val borderRadius = resources.getDimension(R.dimen.list_item_corner_radius)
        val leftPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        leftPaint.color = deleteColor

        // 排序模式下上下拖拽，否则左滑删除
        val callback = DragAndSwipeCallback(this, borderRadius, leftPaint, deleteIcon, iconMarginPx, 0)
        itemTouchHelper = ItemTouchHelper(callback).also { it.attachToRecyclerView(recyclerView) }

        backButton.setOnClickListener { finish() }

        // Adding opens ConfigProxyEditActivity with a new starter block; the sort button toggles
        // sort mode (ConfigProxiesToolbarClickListener ids 1 and 2).
        addButton.setOnClickListener(ConfigProxiesToolbarClickListener(this, 1))

        sortButton.setOnClickListener(ConfigProxiesToolbarClickListener(this, 2))

        loadProxies()
    }

    /** 加载并解析配置文件中的 proxies 列表。*/
    internal fun loadProxies() {
        // Without a profile UUID nothing is loaded and the overlay is never shown.
        val uuid = profileUuid ?: return
        showLoading(getString(R.string.config_editor_loading), true)
        lifecycleScope.launch {
            loadProxies(this@ConfigProxiesEditorActivity, uuid)
        }
    }

    /**
     * 收集除自身名外已占用的名称列表：现有策略名 + 内置策略名，用于新增/重命名去重。
     */
    internal fun takenNamesExcept(exceptName: String?): List<String> {
        // Joins the config's policy names with the built-in ones and removes the name being
        // edited. For example, policies {A, B} while editing A gives [B, DIRECT, REJECT,
        // REJECT-DROP, PASS, COMPATIBLE, GLOBAL]. distinct drops any built-in name that also
        // appears in the config.
        val names = (currentAst?.policyNames ?: emptySet()) + BUILTIN_POLICIES
        return names.filterNot { it == exceptName }.distinct()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results carrying this request code, RESULT_OK and data are handled. Anything else
        // is ignored.
        if (requestCode != REQUEST_CODE_PROXY_EDITOR || resultCode != Activity.RESULT_OK || data == null) return

        // A missing index defaults to -1, which is read as a new proxy rather than an edit.
        val proxyIndex = data.getIntExtra(EXTRA_PROXY_INDEX, -1)
        val proxyBlock = data.getStringExtra(EXTRA_PROXY_BLOCK_YAML) ?: return
        // 从 Intent extras 中获取多选的分组
        val selectedGroups = data.getStringArrayListExtra(EXTRA_SELECTED_GROUPS)?.toSet() ?: emptySet()

        // Saving is suspend work, so it runs in the lifecycle scope and is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch {
            if (proxyIndex < 0) {
                addProxyBlock(proxyBlock, selectedGroups)
            } else {
                // The edited proxy is found by its config index, not its list position, so
                // reordering the list does not change which entry is replaced. An index no longer
                // present drops the result silently.
                val proxy = proxies.firstOrNull { it.index == proxyIndex } ?: return@launch
                saveProxyBlock(proxy, proxyBlock, selectedGroups)
            }
        }
    }

    /**
     * Rewrites one proxy entry and saves the profile. The old content is captured first, so the
     * override diff covers exactly this edit.
     */
    internal suspend fun saveProxyBlock(proxy: ConfigAst.ProxySummary, newProxyBlock: String, selectedGroups: Set<String>) {
        val uuid = profileUuid ?: return
        val ast = currentAst ?: return
        val oldContent = currentContent

        showLoading(getString(R.string.config_editor_saving), true)
        try {
            // replaceProxy is CPU work on the AST, so it runs on the Default dispatcher. The file
            // write then runs on IO.
            val newContent = withContext(Dispatchers.Default) {
                buildUpdatedProxyContent(this@ConfigProxiesEditorActivity, newProxyBlock, proxy, ast, selectedGroups)
            }
            val success = withContext(Dispatchers.IO) {
                SaveProxyBlockSuccessCheck(this@ConfigProxiesEditorActivity, uuid, newContent).run()
            }

            showLoading("", false)
            if (success) {
                currentContent = newContent
                // Launched without waiting, so the toast and reload are not held up by the
                // override script write.
                updateLinkedOverrideAsync(oldContent, newContent)
                Toast.makeText(this, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                // Reloading rebuilds currentAst and the list from the saved file, so later edits
                // use fresh indexes.
                loadProxies()
                val data = Intent().putExtra(EXTRA_PROFILE_UUID, uuid.toString())
                // Every successful save sets RESULT_OK with the profile UUID. The last one set is
                // what the caller receives when the screen closes.
                setResult(Activity.RESULT_OK, data)
            } else {
                Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                // Reloads even after a failed save, so the screen shows what is actually stored.
                loadProxies()
            }
        } catch (e: Exception) {
            showLoading("", false)
            Log.e(TAG, "Failed to save proxy block", e)
            // The exception message, or an empty string if there is none, fills the failure text.
            Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
            loadProxies()
        }
    }

    /**
     * 新增代理节点并写回配置。
     */
    internal suspend fun addProxyBlock(newProxyBlock: String, selectedGroups: Set<String>) {
        val uuid = profileUuid ?: return
        val ast = currentAst ?: return
        val oldContent = currentContent

        showLoading(getString(R.string.config_editor_saving), true)
        try {
            val newContent = withContext(Dispatchers.Default) {
                // appendProxy builds the new text from the block and the selected groups.
                // Everything after it follows the same save, override, reload and result path as
                // saveProxyBlock.
                addProxyBlockUpdatedContent(newProxyBlock, ast, selectedGroups)
            }
            val success = withContext(Dispatchers.IO) {
                addProxyBlockSuccess(uuid, newContent)
            }

            showLoading("", false)
            if (success) {
                currentContent = newContent
                updateLinkedOverrideAsync(oldContent, newContent)
                Toast.makeText(this, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                loadProxies()
                val data = Intent().putExtra(EXTRA_PROFILE_UUID, uuid.toString())
                setResult(Activity.RESULT_OK, data)
            } else {
                Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                loadProxies()
            }
        } catch (e: Exception) {
            showLoading("", false)
            Log.e(TAG, "Failed to add proxy block", e)
            Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
            loadProxies()
        }
    }

    internal suspend fun deleteProxyBlock(proxy: ConfigAst.ProxySummary, reattachGroups: Boolean) {
        val uuid = profileUuid ?: return
        val ast = currentAst ?: return
        val oldContent = currentContent

        showLoading(getString(R.string.config_editor_saving), true)
        try {
            val newContent = withContext(Dispatchers.Default) {
                deleteProxyBlockUpdatedContent(ast, proxy.index, proxy.name, reattachGroups)
            }
            val success = withContext(Dispatchers.IO) {
                deleteProxyBlockSuccess(this@ConfigProxiesEditorActivity, uuid, newContent)
            }

            showLoading("", false)
            if (success) {
                currentContent = newContent
                updateLinkedOverrideAsync(oldContent, newContent)
                Toast.makeText(this, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()

                // 删除节点后提示规则中悬空的非内置策略名
                val danglingAfterDelete = ast.danglingRuleTargets(BUILTIN_POLICIES)
                if (danglingAfterDelete.isNotEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.config_rules_dangling_targets, danglingAfterDelete.joinToString("、")),
                        Toast.LENGTH_LONG
                    ).show()
                }

                loadProxies()
                val data = Intent().putExtra(EXTRA_PROFILE_UUID, uuid.toString())
                setResult(Activity.RESULT_OK, data)
            } else {
                Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                loadProxies()
            }
        } catch (e: Exception) {
            showLoading("", false)
            Log.e(TAG, "Failed to delete proxy block", e)
            Toast.makeText(this, getString(R.string.config_proxy_edit_save_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
            loadProxies()
        }
    }

    /**
     * 把修改前后配置的差异合并进已有的 override 内容；无差异或失败时返回 null。
     */
    internal fun buildMergedOverrideContent(originContent: String, modifiedContent: String, existingOverride: String?): String? {
        // A parse failure, a top level that is not a map, or a dump error is logged and returns
        // null, and null means no script write.
        return try {
            val yaml = Yaml()
            @Suppress("UNCHECKED_CAST")
            val original = yaml.load<Any?>(originContent) as Map<String, Any?>?
            @Suppress("UNCHECKED_CAST")
            val modified = yaml.load<Any?>(modifiedContent) as Map<String, Any?>?
            val diff = diffYamlValue(original ?: emptyMap<String, Any?>(), modified ?: emptyMap<String, Any?>())
            // Only a non-empty map diff goes on to the merge. Identical configurations stop here
            // with null.
            if (diff !is Map<*, *> || diff.isEmpty()) return null
            // An override that is absent, unparsable or not a map is treated as empty, so the diff
            // becomes its whole content.
            @Suppress("UNCHECKED_CAST")
            val existing = existingOverride?.let { content ->
                runCatching { yaml.load<Any?>(content) as Map<String, Any?>? }.getOrNull()
            } ?: emptyMap()
            // Example: an existing override {dns: {enable: true}} plus the diff {proxies: [{name:
            // A, port: 2}]} gives both keys, because the overlay's list lands under a key the
            // override did not have.
            @Suppress("UNCHECKED_CAST")
            val merged = deepMergeConfigs(existing, diff as Map<String, Any?>)
            // Strips surplus single quotes from every string. If the result is somehow not a map,
            // the unsanitised merged map is dumped instead.
            val sanitized = sanitizeQuotes(merged) as? Map<*, *> ?: merged
            // Block style with a two-space indent writes the override as ordinary nested YAML
            // rather than inline braces.
            val options = DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                isPrettyFlow = true
                indent = 2
            }
            Yaml(options).dump(sanitized)
        } catch (e: Exception) {
            Log.w(TAG, "buildMergedOverrideContent failed", e)
            null
        }
    }

    /**
     * 异步更新关联的 override 脚本。
     */
    internal fun updateLinkedOverrideAsync(originContent: String, modifiedContent: String) {
        // Nothing is written unless a profile UUID exists and loadProxies found a linked script.
        val uuid = profileUuid ?: return
        val script = linkedOverrideScript ?: return

        // Runs inside the lifecycle scope, so it stops if the activity is destroyed. Callers do
        // not wait for it.
        lifecycleScope.launch {
            updateLinkedOverride(this@ConfigProxiesEditorActivity, originContent, modifiedContent, script, uuid)
        }
    }

    /**
     * The overlay covers the list during loading and saving. Hiding it always passes an empty
     * message.
     */
    internal fun showLoading(message: String, show: Boolean) {
        loadingMessage.text = message
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TAG = "ConfigProxiesEditor"
        private const val EXTRA_PROFILE_UUID = "extra_profile_uuid"
        private const val EXTRA_PROXY_INDEX = "extra_proxy_index"
        private const val EXTRA_PROXY_BLOCK_YAML = "extra_proxy_block"
        private const val EXTRA_SELECTED_GROUPS = "extra_selected_groups"
        /**
         * The only request code onActivityResult accepts.
         */
        internal const val REQUEST_CODE_PROXY_EDITOR = 2001
        /**
         * A map holding this key set to true marks the enclosing key, or the named list item, for
         * removal. Both the diff and the merge use it.
         */
        private const val DELETE_MARKER = "__delete__"

        /**
         * Policy names always reported as taken, so a proxy cannot be named after one of them.
         */
        val BUILTIN_POLICIES = listOf("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE", "GLOBAL")

        /**
         * 深度合并配置：键尾 "!" 整体替换，键首 "+" 列表前置，键尾 "+" 列表追加，"<key>" 去掉尖括号；
         * 值为 {__delete__: true} 时删除该键；按 name 标识的映射列表逐项合并。
         */
        @Suppress("UNCHECKED_CAST")
        private fun deepMergeConfigs(base: Map<String, Any?>, overlay: Map<String, Any?>): LinkedHashMap<String, Any?> {
            // Starts from a copy of base, so base itself is never changed and its key order is
            // kept. Keys new to the overlay are added at the end.
            val result = LinkedHashMap<String, Any?>(base)
            for ((rawKey, value) in overlay) {
                var key = rawKey.toString()
                // Key markers: "dns!" replaces whole, "+rules" prepends a list, "proxies+" appends
                // a list. A trailing "!" wins over a trailing "+", so "a+!" means force-replace
                // with key "a+".
                val forceReplace = key.endsWith("!")
                val prepend = key.startsWith("+")
                val append = key.endsWith("+") && !forceReplace
                key = when {
                    forceReplace -> key.dropLast(1)
                    prepend -> key.drop(1)
                    append -> key.dropLast(1)
                    else -> key
                }
                // After the marker is removed, "<name>" becomes "name", and "<>" becomes an empty
                // key.
                if (key.length >= 2 && key.startsWith("<") && key.endsWith(">")) {
                    key = key.substring(1, key.length - 1)
                }

                // A delete-marked overlay value removes the key whatever marker the key carried.
                if (value is Map<*, *> && (value[DELETE_MARKER] as? Boolean) == true) {
                    result.remove(key)
                    continue
                }
                val existing = result[key]
                // Two maps merge recursively unless "!" asked for a wholesale replacement.
                if (value is Map<*, *> && existing is Map<*, *> && !forceReplace) {
                    // An existing map that is itself a delete marker stays as it is when the
                    // overlay carries no marker of its own.
                    if ((existing[DELETE_MARKER] as? Boolean) == true && value[DELETE_MARKER] == null) {
                        result[key] = existing
                    } else {
                        result[key] = deepMergeConfigs(existing as Map<String, Any?>, value as Map<String, Any?>)
                    }
                    continue
                }
                if (value is Map<*, *> && forceReplace) {
                    result[key] = value
                    continue
                }
                // Lists are combined according to the key marker. Without a marker they merge by
                // name when possible.
                if (value is List<*>) {
                    val overlayList = value as List<Any?>
                    // A missing or non-list existing value counts as an empty list.
                    val existingList = result[key] as? List<Any?> ?: emptyList()
                    val merged: List<Any?> = when {
                        forceReplace -> overlayList
                        prepend -> overlayList + existingList
                        append -> existingList + overlayList
                        // An empty existing list has nothing to merge with, so the overlay list is
                        // taken as is.
                        existingList.isNotEmpty() -> {
                            val overlayMaps = overlayList.filterIsInstance<Map<*, *>>()
                            val baseMaps = existingList.filterIsInstance<Map<*, *>>()
                            var namedMerged: List<Any?>? = null
                            // 两边都是带 name 的映射列表时按 name 合并
                            if (overlayMaps.size == overlayList.size && baseMaps.size == existingList.size &&
                                overlayMaps.all { it["name"] != null } && baseMaps.all { it["name"] != null }
                            ) {
                                // Example: base [{name: A, type: ss}, {name: B}] and overlay
                                // [{name: A, port: 1}, {name: C}] give [{name: A, type: ss, port:
                                // 1}, {name: B}, {name: C}].
                                val byName = LinkedHashMap<String, Map<*, *>>(baseMaps.associateBy { it["name"]?.toString() ?: "" })
                                // Base order is kept, and names new to the overlay follow in
                                // overlay order.
                                val order = ArrayList(baseMaps.mapNotNull { it["name"]?.toString() })
                                for (item in overlayMaps) {
                                    val name = item["name"]?.toString() ?: ""
                                    // Overlay items whose name renders as an empty string are
                                    // skipped.
                                    if (name.isEmpty()) continue
                                    if ((item[DELETE_MARKER] as? Boolean) == true) {
                                        byName[name] = item
                                        if (!order.contains(name)) order.add(name)
                                        continue
                                    }
                                    val current = byName[name]
                                    if (current != null) {
                                        byName[name] = deepMergeConfigs(current as Map<String, Any?>, item as Map<String, Any?>)
                                    } else {
                                        byName[name] = item
                                        order.add(name)
                                    }
                                }
                                val ordered = ArrayList<Any?>()
                                for (name in order) {
                                    byName[name]?.let { ordered.add(it) }
                                }
                                for ((name, item) in byName) {
                                    if (!order.contains(name)) ordered.add(item)
                                }
                                namedMerged = ordered
                            }
                            // If either list holds unnamed or non-map items, the overlay list
                            // replaces the existing one.
                            namedMerged ?: overlayList.toList()
                        }
                        else -> overlayList
                    }
                    result[key] = merged
                    continue
                }
                // Scalars, and maps landing on non-map values, simply overwrite.
                result[key] = value
            }
            return result
        }

        /**
         * 计算两个 YAML 值的差异；删除用 {__delete__: true} 表示，带 name 的映射列表按 name 比较。
         */
        private fun diffYamlValue(before: Any?, after: Any?): Any? {
            // Equal values, including two nulls, give null, which every caller reads as
            // "unchanged".
            if (before == after) return null
            if (before is Map<*, *> && after is Map<*, *>) {
                val result = LinkedHashMap<String, Any?>()
                // Keys from both sides are compared. For example, {a: 1, b: 2} against {a: 1, c:
                // 3} gives {b: {__delete__: true}, c: 3}.
                for (key in (before.keys + after.keys).filterNotNull().toSet()) {
                    val diff = diffYamlValue(before[key], after[key])
                    if (diff != null) {
                        result[key.toString()] = diff
                    }
                }
                // A nested map with no differing keys collapses to null, so it does not appear in
                // the parent diff.
                return if (result.isEmpty()) null else result
            }
            // A map that disappeared becomes a delete marker.
            if (before is Map<*, *> && after == null) {
                return linkedMapOf(DELETE_MARKER to true)
            }
            if (before is List<*> && after is List<*>) {
                // The named-list path also covers empty lists, since all() is true for them. An
                // empty before with a named after reports every after item as a change.
                if (before.all { it is Map<*, *> && it["name"] != null } &&
                    after.all { it is Map<*, *> && it["name"] != null }
                ) {
                    // If two items share a name, associateBy keeps the last one.
                    val beforeByName = before.associateBy { (it as Map<*, *>)["name"]?.toString() ?: "" }
                    val changes = ArrayList<Any?>()
                    for (element in after) {
                        val item = element as Map<*, *>
                        val name = item["name"]?.toString() ?: ""
                        if (name.isEmpty()) continue
                        val previous = beforeByName[name]
                        // Items with a new name are reported whole.
                        if (previous == null) {
                            changes.add(item)
                            continue
                        }
                        // Changed items report only their differing keys plus the name. Before
                        // {name: A, port: 1} and after {name: A, port: 2} give {name: A, port: 2}.
                        val diff = diffYamlValue(previous, item)
                        if (diff is Map<*, *> && diff.isNotEmpty()) {
                            val entry = linkedMapOf<String, Any?>("name" to name)
                            for ((k, v) in diff) {
                                entry[k.toString()] = v
                            }
                            changes.add(entry)
                        }
                    }
                    // Names missing from after are reported as {name: B, __delete__: true}.
                    for (name in beforeByName.keys) {
                        if (name.isNotEmpty() && after.none { (it as Map<*, *>)["name"]?.toString() == name }) {
                            changes.add(linkedMapOf("name" to name, DELETE_MARKER to true))
                        }
                    }
                    return if (changes.isEmpty()) null else changes
                }
                // Any other pair of lists is replaced wholesale by the after list.
                return if (before != after) after else null
            }
            if (before is List<*> && after == null) {
                return linkedMapOf(DELETE_MARKER to true)
            }
            // A scalar that disappeared also becomes a delete marker.
            if (after == null && before != null) {
                return linkedMapOf(DELETE_MARKER to true)
            }
            // Added values and changed scalars return the after value itself.
            return after
        }

        /** 递归去掉字符串两端多余的单引号。*/
        private fun sanitizeQuotes(value: Any?): Any? = when (value) {
            is String -> {
                // Removes matching outer single-quote pairs repeatedly. "''x''" becomes "x", "''"
                // becomes "", and "'a" stays as it is.
                var s: String = value
                while (s.length >= 2 && s.startsWith("'") && s.endsWith("'")) {
                    s = s.substring(1, s.length - 1)
                }
                s
            }
            is Map<*, *> -> {
                val result = LinkedHashMap<String, Any?>()
                for ((k, v) in value) {
                    // Null keys are dropped, and all other keys are turned into strings.
                    if (k != null) {
                        result[k.toString()] = sanitizeQuotes(v)
                    }
                }
                result
            }
            is List<*> -> value.map { sanitizeQuotes(it) }
            else -> value
        }
    }
}
