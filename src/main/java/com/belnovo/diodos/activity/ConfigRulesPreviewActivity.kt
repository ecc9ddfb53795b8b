/*
 * Shows the top-level "rules" list of one stored profile's config as an editable, reorderable
 * list, and writes every change back into the profile text. onCreate reads the profile UUID from
 * the intent, wires the views, the adapter and an ItemTouchHelper, then loads the content, the
 * rules and the policy targets off the main thread. Adding, editing, deleting and drag-reordering
 * all lead to saveRules. saveRules hands a complete new rule list to buildNewContent, which
 * splices it into currentContent, and the result is written through ProfileManager. The rules list
 * and adapter.items are parallel copies that are refreshed together after each load and after each
 * successful write.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.dialog.ConfigRuleEditDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigParser
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.VisualConfigWriter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigRulesPreviewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ConfigRulesPreview"
    }

    private lateinit var profileManager: ProfileManager
    /**
     * Null when the extra is missing or is not a parsable UUID; the load block and saveRules both
     * do nothing without it.
     */
    private var profileUuid: UUID? = null
    private var currentProfile: Profile? = null
    /**
     * Full profile text as last read or successfully written; buildNewContent edits this text, so
     * saveRules refuses to run while it is still empty.
     */
    private var currentContent: String = ""

    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var toolbarTitle: TextView
    private lateinit var addRuleButton: FrameLayout
    private lateinit var sortButton: FrameLayout
    private lateinit var sortIcon: ImageView
    private lateinit var recyclerView: RecyclerView

    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView

    /**
     * Source list for every save; adapter.items mirrors it, and both must keep the same length and
     * order.
     */
    private val rules: MutableList<String> = mutableListOf()
    private lateinit var adapter: ConfigRuleAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Set by each onMove step, so that a whole drag produces a single write when the row is
     * dropped in clearView.
     */
    private var pendingOrderSave = false

    /**
     * While true, rows can be dragged and the add button is disabled.
     */
    private var isSortMode = false

    /**
     * 当前配置中出现过的内置/代理组/节点策略目标，供匹配规则 - 策略下拉弹窗使用。
     */
    private var availableRuleTargets: List<String> = listOf("DIRECT", "REJECT")

    override fun attachBaseContext(newBase: Context?) {
        // A null base context has nothing to wrap, so it is passed through unchanged.
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_config_rules_preview)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        profileManager = ProfileManager.getInstance(this)
        profileUuid = intent.getStringExtra("extra_profile_uuid")?.let {
            try {
                UUID.fromString(it)
            } catch (e: Exception) {
                Log.w(TAG, "Invalid profile uuid: $it", e)
                null
            }
        }

        // finish() does not end onCreate, so the setup below still runs; the profile load at the
        // end is skipped because profileUuid is null.
        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            finish()
        }

        rootContainer = findViewById(R.id.rules_preview_root)
        backButton = findViewById(R.id.back_button)
        toolbarTitle = findViewById(R.id.toolbar_title)
        addRuleButton = findViewById(R.id.btn_add_rule)
        sortButton = findViewById(R.id.btn_sort)
        sortIcon = findViewById(R.id.icon_sort)
        recyclerView = findViewById(R.id.rules_recycler_view)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingMessage = findViewById(R.id.loading_message)

        // Only the top and bottom padding follow the system bars. Returning the insets unconsumed
        // lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom,
            )
            insets
        }
        rootContainer.requestApplyInsets()

        // Edit and delete callbacks build a modified copy of rules and pass it to saveRules, so
        // rules itself changes only after the write succeeds. The bounds check drops clicks whose
        // position no longer exists.
        adapter = ConfigRuleAdapter(
            0,
            { position: Int ->
                if (position !in rules.indices) return@ConfigRuleAdapter
                val current = rules.getOrNull(position).orEmpty()
                ConfigRuleEditDialog(
                    this,
                    R.string.config_rules_edit_title,
                    current,
                    true,
                    availableRuleTargets,
                    { newLine -> saveRules(rules.toMutableList().also { it[position] = newLine }) },
                    {
                        // position was captured when the dialog opened, so it is checked again in
                        // case the list shrank in the meantime.
                        if (position in rules.indices) {
                            saveRules(rules.toMutableList().also { it.removeAt(position) })
                        }
                    },
                ).show()
            },
            { holder: RecyclerView.ViewHolder ->
                itemTouchHelper.startDrag(holder)
            },
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0,
        ) {
            // Dragging starts only through onItemDrag calling startDrag, not through a long press.
            override fun isLongPressDragEnabled(): Boolean = false

            // Returns no movement outside sort mode, so a drag cannot begin even if startDrag is
            // called.
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int = makeMovementFlags(if (isSortMode) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                if (!isSortMode) return false
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                // NO_POSITION means the holder is not bound to an adapter row, for example during
                // a layout pass.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                if (from !in rules.indices || to !in rules.indices) return false
                // Example: for rules [A, B, C] moved from 0 to 2, removeAt(0) returns A and leaves
                // [B, C], then add(2, A) gives [B, C, A]. adapter.items receives the same move so
                // both lists stay aligned.
                val moved = rules.removeAt(from)
                rules.add(to, moved)
                val items = adapter.items
                if (from in items.indices && to in items.indices) {
                    items.add(to, items.removeAt(from))
                    adapter.notifyItemMoved(from, to)
                }
                // The file is not written here. Saving on each step would write once for every row
                // passed.
                pendingOrderSave = true
                return true
            }

            // 不支持滑动操作
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun onSelectedChanged(
                viewHolder: RecyclerView.ViewHolder?,
                actionState: Int,
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.animate()
                        .scaleX(1.02f)
                        .scaleY(1.02f)
                        .alpha(0.92f)
                        .translationZ(16f)
                        .setDuration(150L)
                        .start()
                }
            }

            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                // The scale, alpha and elevation set in onSelectedChanged are animated back to
                // rest when the row is released.
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .translationZ(0f)
                    .setDuration(200L)
                    .start()
                // Writes the final order once per drag. An empty list is not written.
                if (pendingOrderSave) {
                    pendingOrderSave = false
                    if (rules.isNotEmpty()) saveRules(rules.toList())
                }
            }
        }
        itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        backButton.setOnClickListener { finish() }
        addRuleButton.setOnClickListener {
            ConfigRuleEditDialog(
                this,
                R.string.config_rules_add_title,
                "",
                false,
                availableRuleTargets,
                { newLine ->
                    if (newLine.isNotEmpty()) saveRules(rules.toMutableList().also { it.add(newLine) })
                },
                null,
            ).show()
        }
        sortButton.setOnClickListener {
            isSortMode = !isSortMode
            // Rows are rebound only when the adapter's mode actually changes, so that each row
            // picks up the new sortMode.
            if (adapter.sortMode != isSortMode) {
                adapter.sortMode = isSortMode
                adapter.notifyDataSetChanged()
            }
            // Adding is blocked while sorting, which keeps rules from changing length under an
            // active drag.
            addRuleButton.isEnabled = !isSortMode
            addRuleButton.alpha = if (isSortMode) 0.5f else 1f
            sortIcon.setImageResource(
                if (isSortMode) R.drawable.ic_baseline_check else R.drawable.ic_baseline_sort,
            )
            sortIcon.contentDescription = getString(
                if (isSortMode) R.string.finish_sorting else R.string.sort,
            )
        }

        profileUuid?.let { uuid ->
            showLoading(getString(R.string.config_editor_loading_large))
            lifecycleScope.launch {
                try {
                    data class LoadResult(
                        val profile: Profile?,
                        val content: String,
                        val rules: List<String>,
                        val targets: List<String>,
                    )

                    // Set from the parse callback inside the IO block and read after withContext
                    // returns. A YAML problem is therefore reported without stopping the load, and
                    // whatever rules parseRules returned are still shown.
                    var yamlError: Throwable? = null
                    val result = withContext(Dispatchers.IO) {
                        val profile = profileManager.getProfile(uuid)
                        val content = profileManager.readProfileContent(uuid) ?: ""
                        val parsedRules = ConfigParser.parseRules(content) { throwable ->
                            yamlError = throwable
                        }
                        // Builds the targets from the built-in policies other than GLOBAL, then
                        // group names, then proxy names, with duplicates removed and the first
                        // occurrence kept. For example, a group and a proxy both named "HK" yield
                        // one "HK". If the full parse throws, only DIRECT and REJECT are offered.
                        val parsedTargets = try {
                            val parsed = ConfigParser.parseFullConfig(content, null, true)
                            val groupNames = parsed.proxyGroups.map { it.name }
                            val proxyNames = parsed.proxies.map { it.name }
                            // 过滤掉 GLOBAL 策略。
                            (ConfigProxiesEditorActivity.BUILTIN_POLICIES.filter { it != "GLOBAL" } + groupNames + proxyNames)
                                .distinct()
                        } catch (e: Throwable) {
                            Log.w(TAG, "Failed to parse proxy groups for rule target list", e)
                            listOf("DIRECT", "REJECT")
                        }
                        LoadResult(profile, content, parsedRules, parsedTargets)
                    }
                    currentProfile = result.profile
                    currentContent = result.content
                    toolbarTitle.text = result.profile?.name
                        ?: getString(R.string.config_visual_rules_preview_title)
                    rules.clear()
                    rules.addAll(result.rules)
                    val items = adapter.items
                    items.clear()
                    items.addAll(rules.toList())
                    adapter.notifyDataSetChanged()
                    // The mode is synced again because sort may have been toggled while loading
                    // was in progress.
                    if (adapter.sortMode != isSortMode) {
                        adapter.sortMode = isSortMode
                        adapter.notifyDataSetChanged()
                    }
                    availableRuleTargets = result.targets
                    yamlError?.let { showYamlErrorDialog(it) }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    Log.d(TAG, "Rules load cancelled", e)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load rules", e)
                    showYamlErrorDialog(e)
                } finally {
                    // Runs on every path, including cancellation and failure.
                    showLoading()
                }
            }
        }
    }

    /**
     * 界面缩放变化时重建 Activity。
     */
    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * Renders the new list as a top-level "rules" block and puts it in place of the first
     * top-level rules key. It then deletes any later top-level rules blocks, so the result holds
     * exactly one.
     */
    private fun buildNewContent(newRules: List<String>): String {
        val lines = ArrayList(currentContent.lines())
        val newBlock = renderEntry("rules", newRules, indent = "")
        val replacedIndex = replaceTopLevel(lines, "rules", newBlock, lines.size)
        // 移除后续重复的顶层 rules 块；replaceTopLevel 已处理首个。
        var i = replacedIndex + 1
        while (i < lines.size) {
            val line = lines[i]
            val indent = countIndent(line)
            // Only lines with zero indentation can be top-level keys; nested "rules" keys are left
            // alone.
            val key = if (indent == 0) keyOf(line) else ""
            if (key == "rules") {
                val end = topLevelBlockEnd(lines, i)
                lines.subList(i, end).clear()
                continue
            }
            i++
        }
        return lines.joinToString("\n")
    }

    private fun saveRules(newRules: List<String>) {
        val uuid = profileUuid ?: return
        // Without loaded text there is nothing to splice the rules into, so the save is refused.
        if (currentContent.isEmpty()) {
            Toast.makeText(this, R.string.config_editor_text_empty, Toast.LENGTH_SHORT).show()
            return
        }
        showLoading(getString(R.string.config_editor_saving))
        lifecycleScope.launch {
            try {
                // The text is built on Dispatchers.Default because it scans the whole profile; the
                // write and the UI update then continue in lifecycleScope.
                val newContent = withContext(Dispatchers.Default) {
                    buildNewContent(newRules)
                }
                val ok = profileManager.write(uuid, currentProfile, newContent)
                // rules and adapter.items are replaced only on success, so a failed add, edit or
                // delete leaves the shown list as it was.
                if (ok) {
                    currentContent = newContent
                    rules.clear()
                    rules.addAll(newRules)
                    val items = adapter.items
                    items.clear()
                    items.addAll(rules.toList())
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this@ConfigRulesPreviewActivity, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ConfigRulesPreviewActivity, R.string.config_editor_save_failed, Toast.LENGTH_LONG).show()
                }
            } catch (e: VisualConfigWriter.InvalidConfigException) {
                Log.e(TAG, "Generated rules are invalid", e)
                showYamlErrorDialog(e)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save rules", e)
                Toast.makeText(this@ConfigRulesPreviewActivity, R.string.config_editor_save_failed, Toast.LENGTH_LONG).show()
            } finally {
                showLoading()
            }
        }
    }

    /**
     * Calling with no argument clears the message text.
     */
    private fun showLoading(message: String = "") {
        loadingMessage.text = message
        loadingOverlay.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showYamlErrorDialog(throwable: Throwable) {
        // Returns early while the activity is finishing or destroyed, since a dialog there would
        // have no live window to attach to.
        if (isFinishing || isDestroyed) return
        UiStore(this)
        // The dark or light app theme is chosen from ThemeManager's current mode, so the dialog
        // matches the screen.
        val styleRes = if (ThemeManager.getCurrentIsDarkMode(this)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
        val themedContext = ContextThemeWrapper(this, styleRes)
        // A null message becomes an empty string. The diagnostics use toString, which also names
        // the exception class.
        val errMessage = throwable.message.orEmpty()
        LanBackupDialogStyler.showError(
            themedContext,
            getString(R.string.config_editor_yaml_error_title),
            getString(
                R.string.config_editor_yaml_error_message,
                errMessage,
            ),
            throwable.toString(),
        )
    }
}
