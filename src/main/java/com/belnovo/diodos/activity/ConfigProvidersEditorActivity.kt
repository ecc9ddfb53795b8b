/*
 * Lists the proxy providers or the rule providers of one profile's config (picked by the
 * extra_section extra, PROXY or RULE) and lets the user edit or add one through
 * ConfigProviderEditActivity, delete one (swipe left) or reorder them (drag in sort mode).
 * The swipe and drag gestures come from DragAndSwipeCallback. Every change goes through
 * commitChange, which mutates currentAst, writes the serialized config through ProfileManager and
 * then reloads the list from what was stored.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.ConfigProviderAdapter
import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigAst.Companion.asStringList
import com.belnovo.diodos.util.RuleText
import com.belnovo.diodos.util.ThemeManager
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.Yaml

class ConfigProvidersEditorActivity : AppCompatActivity() {

    /** One listed provider: its key in the section, its type and a one-line detail. */
    data class ProviderEntry(
        val name: String,
        val type: String,
        val detail: String
    )

    /**
     * Set once in onCreate; it is the same ProfileManager instance that loadProviders reads from
     * and commitChange writes through.
     */
    internal lateinit var profileManager: ProfileManager
    /**
     * When this stays null, loadProviders, onActivityResult, deleteProvider and commitChange's
     * callers all return early, so nothing is read or written.
     */
    internal var profileUuid: UUID? = null
    /** "proxy-providers" or "rule-providers", from the extra_section extra. */
    internal var sectionKey: String = SECTION_KEY_PROXY

    private lateinit var rootContainer: View
    private lateinit var toolbarTitle: TextView
    internal lateinit var recyclerView: RecyclerView
    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView
    private lateinit var addButton: FrameLayout
    private lateinit var sortIcon: ImageView
    internal lateinit var adapter: ConfigRuleAdapter
    internal lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Holds the parsed config from the last successful load, or null after a failed one.
     * openProviderEditor, openNewProviderEditor and commitChange do nothing while it is null.
     */
    internal var currentAst: ConfigAst? = null
    /**
     * Passed back to profileManager.write together with the new content on each save.
     */
    internal var currentProfile: Profile? = null
    /**
     * The screen's own sort flag; toggleSortMode and loadProviders copy it into adapter.sortMode
     * whenever the two differ.
     */
    internal var isSortMode = false
    internal var pendingOrderSave = false
    /** Parallel by position to adapter.items; DragAndSwipeCallback moves both together. */
    internal val providerEntries: MutableList<ProviderEntry> = ArrayList()

    /**
     * A non-null base context is passed through applyLanguageCompatible and then
     * applyUiScaleCompatible before it is attached. A null one is attached as is.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
        } else {
            super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
        }
    }

    override fun onStart() {
        super.onStart()
        // When shouldRecreateForScaleChange reports true, recreate() rebuilds the activity, so
        // attachBaseContext runs again with a new base context.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_config_providers_editor)

        profileManager = ProfileManager.getInstance(this)
        // Only the exact value "RULE" selects rule providers; a missing extra or any other value
        // falls back to proxy providers.
        sectionKey = if (intent.getStringExtra(EXTRA_SECTION) == SECTION_RULE) SECTION_KEY_RULE else SECTION_KEY_PROXY
        val uuidStr = intent.getStringExtra(ConfigEditorActivity.EXTRA_PROFILE_UUID)
        // A malformed UUID string is logged and treated the same as a missing extra.
        profileUuid = try {
            uuidStr?.let { UUID.fromString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Invalid profile uuid: $uuidStr", e)
            null
        }
        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            finish()
        }

        rootContainer = findViewById(R.id.providers_editor_root)
        toolbarTitle = findViewById(R.id.toolbar_title)
        recyclerView = findViewById(R.id.providers_recycler_view)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingMessage = findViewById(R.id.loading_message)
        addButton = findViewById(R.id.btn_add_provider)
        sortIcon = findViewById(R.id.icon_sort)
        toolbarTitle.text = getString(sectionLabelRes())

        // The root takes the system bar insets as padding, and returning CONSUMED stops them from
        // reaching child views a second time.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Asks for an inset dispatch so the padding is applied at once, not only on the next
        // layout change.
        rootContainer.requestApplyInsets()

        // A row click opens the editor for that position, and the drag handle starts a drag
        // through itemTouchHelper. The lambda reads the lateinit itemTouchHelper only when it is
        // invoked, after it has been assigned below.
        adapter = ConfigRuleAdapter(
            2,
            { position: Int -> openProviderEditor(position) },
            { holder: RecyclerView.ViewHolder -> itemTouchHelper.startDrag(holder) }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The white-tinted delete icon and the paint in the fly_status_stopped colour are handed
        // to DragAndSwipeCallback.
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_delete)?.apply {
            setTint(ContextCompat.getColor(this@ConfigProvidersEditorActivity, android.R.color.white))
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(this@ConfigProvidersEditorActivity, R.color.fly_status_stopped)
        }
        itemTouchHelper = ItemTouchHelper(
            DragAndSwipeCallback(
                this,
                resources.getDimension(R.dimen.list_item_corner_radius),
                paint,
                deleteIcon,
                (16 * resources.displayMetrics.density).toInt(),
                1
            )
        )
        itemTouchHelper.attachToRecyclerView(recyclerView)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        addButton.setOnClickListener { openNewProviderEditor() }
        findViewById<View>(R.id.btn_sort).setOnClickListener { toggleSortMode() }

        // Until this load completes, currentAst is null, so taps on rows or on the add button
        // return without opening anything.
        loadProviders()
    }

    private fun sectionLabelRes(): Int =
        if (sectionKey == SECTION_KEY_RULE) R.string.provider_rules else R.string.provider_proxies

    /** Flips sort mode; adding is disabled while sorting, as in the other config list editors. */
    private fun toggleSortMode() {
        isSortMode = !isSortMode
        // The full-list refresh runs only when the adapter's flag really changes.
        if (adapter.sortMode != isSortMode) {
            adapter.sortMode = isSortMode
            adapter.notifyDataSetChanged()
        }
        addButton.isEnabled = !isSortMode
        addButton.alpha = if (isSortMode) 0.5f else 1.0f
        sortIcon.setImageResource(if (isSortMode) R.drawable.ic_baseline_check else R.drawable.ic_baseline_sort)
        sortIcon.contentDescription = getString(if (isSortMode) R.string.finish_sorting else R.string.sort)
    }

    /** Names a provider must not take: every other provider of the section. */
    private fun takenNames(excluding: String?): ArrayList<String> =
        ArrayList(providerEntries.map { it.name }.filter { it != excluding })

    /** Policy names offered for the provider's override dialer-proxy. */
    private fun policies(ast: ConfigAst): ArrayList<String> =
        ArrayList((ast.policyNames + ConfigProxiesEditorActivity.BUILTIN_POLICIES).distinct())

    private fun openProviderEditor(position: Int) {
        // The row's name is looked up again in the live AST, not by position. A missing row, a
        // missing AST or a name that is no longer in the section all return silently.
        val entry = providerEntries.getOrNull(position) ?: return
        val ast = currentAst ?: return
        val map = ast.getProviderEntries(sectionKey).firstOrNull { it.first == entry.name }?.second ?: return
        startEditor(position, entry.name, dumpBlock(ast, map), takenNames(entry.name), policies(ast))
    }

    /** A new provider starts as an http provider under the first free default name. */
    private fun openNewProviderEditor() {
        val ast = currentAst ?: return
        val taken = takenNames(null)
        // Numbering starts one past the current count and climbs until the formatted name is free.
        // With 3 providers and the name for 4 already taken, the next try uses 5.
        var counter = providerEntries.size + 1
        var name = getString(R.string.config_provider_new_default, counter)
        while (taken.contains(name)) {
            counter++
            name = getString(R.string.config_provider_new_default, counter)
        }
        // The block carries only the type; the name travels separately in extra_provider_name and
        // becomes the section key on save.
        val map = linkedMapOf<Any?, Any?>("type" to "http")
        startEditor(-1, name, dumpBlock(ast, map), taken, policies(ast))
    }

    /**
     * Dumps the map with the AST's own dumper options, so the block is formatted the same way as
     * the stored config.
     */
    private fun dumpBlock(ast: ConfigAst, map: Map<*, *>): String = Yaml(ast.dumperOptions).dump(map)

    /**
     * An index of -1 marks a new provider. The edit screen's answer comes back through
     * onActivityResult under REQUEST_EDIT_PROVIDER.
     */
    private fun startEditor(index: Int, name: String, block: String, taken: ArrayList<String>, policies: ArrayList<String>) {
        val intent = Intent(this, ConfigProviderEditActivity::class.java).apply {
            putExtra("extra_provider_section", sectionKey)
            putExtra("extra_provider_index", index)
            putExtra("extra_provider_name", name)
            putExtra("extra_provider_block", block)
            putStringArrayListExtra("extra_taken_names", taken)
            putStringArrayListExtra("extra_policies", policies)
        }
        startActivityForResult(intent, REQUEST_EDIT_PROVIDER)
    }

    /**
     * The edit screen returns the provider's name and its map as a block. An edit replaces the
     * entry in place (a rename follows into the references); a new provider is appended.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_EDIT_PROVIDER || resultCode != Activity.RESULT_OK || data == null) return
        val uuid = profileUuid ?: return
        // A missing index defaults to -1, which resolves to no old name below, so the result is
        // treated as a new provider.
        val index = data.getIntExtra("extra_provider_index", -1)
        val newName = data.getStringExtra("extra_provider_name")?.trim().orEmpty()
        val block = data.getStringExtra("extra_provider_block") ?: return
        if (newName.isEmpty()) {
            Toast.makeText(this, R.string.config_provider_edit_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The block must load as a map. A parse error, a list or a scalar all end with the
        // save-failed toast, and nothing is written.
        val map = runCatching { ConfigAst.newLoader().load<Any?>(block) as? Map<*, *> }.getOrNull()
        if (map == null) {
            Toast.makeText(this, getString(R.string.config_provider_edit_save_failed, ""), Toast.LENGTH_LONG).show()
            return
        }
        // The index is resolved against the list as it stands now; -1 or an out-of-range index
        // gives null, so the provider is appended.
        val oldName = providerEntries.getOrNull(index)?.name
        // removedRefs is null here, so saving an edit never shows the dangling-target warning.
        commitChange(uuid, null) { ast -> upsertProvider(ast, oldName, newName, LinkedHashMap<Any?, Any?>(map)) }
    }

    /**
     * The section is rebuilt entry by entry so an edited provider keeps its slot. For example, {a,
     * b, c} with b renamed to x becomes {a, x, c}. A missing or non-map section starts empty, so
     * it ends up holding only the new entry.
     */
    private fun upsertProvider(ast: ConfigAst, oldName: String?, newName: String, map: LinkedHashMap<Any?, Any?>) {
        val section = ast.root[sectionKey] as? Map<*, *>
        val rebuilt = LinkedHashMap<Any?, Any?>()
        var replaced = false
        section?.forEach { (key, value) ->
            if (oldName != null && key?.toString() == oldName) {
                rebuilt[newName] = map
                replaced = true
            } else {
                rebuilt[key] = value
            }
        }
        // Reached when oldName is null or is not found among the keys; the entry then goes last.
        if (!replaced) rebuilt[newName] = map
        ast.root[sectionKey] = rebuilt
        // References are rewritten only on a real rename; an unchanged name leaves groups and
        // rules untouched.
        if (oldName != null && oldName != newName) renameProviderReferences(ast, oldName, newName)
    }

    /** Proxy providers are named in groups' use lists, rule providers in RULE-SET rules. */
    private fun renameProviderReferences(ast: ConfigAst, oldName: String, newName: String) {
        if (sectionKey == SECTION_KEY_PROXY) {
            ast.groupMaps().forEach { group ->
                val use = group["use"].asStringList()
                if (oldName in use) {
                    // After the rename, distinct() merges the new name with an existing entry of
                    // the same name. For example, use [a, b] with a renamed to b becomes [b].
                    group["use"] = use.map { if (it == oldName) newName else it }.distinct()
                }
            }
        } else {
            ast.editRules { rule ->
                val parts = RuleText.split(rule)
                // The rule type is compared case-insensitively but the provider name exactly. A
                // rule split into RULE-SET, old, DIRECT is rejoined with plain commas as
                // RULE-SET,new,DIRECT.
                if (parts.size >= 2 && parts[0].uppercase(Locale.ROOT) == "RULE-SET" && parts[1] == oldName) {
                    parts.toMutableList().also { it[1] = newName }.joinToString(",")
                } else {
                    rule
                }
            }
        }
    }

    /** Removes the provider and the references to it; the count of cleaned places is reported. */
    internal fun deleteProvider(provider: ProviderEntry) {
        val uuid = profileUuid ?: return
        // The counter is filled during the mutation on the background dispatcher and read
        // afterwards by commitChange to decide whether to warn.
        val removedRefs = Ref.IntRef()
        commitChange(uuid, removedRefs) { ast ->
            SharedCallback(sectionKey, provider, removedRefs, 3).invoke(ast)
        }
    }

    /** Rebuilds the section in the given name order; names not listed keep their place at the end. */
    internal fun reorderProviders(ast: ConfigAst, orderedNames: List<String>) {
        // Names are matched by their string form, and names that are not in the section are
        // skipped. For example, section {a, b, c} with the order [c, a] becomes {c, a, b}.
        val section = ast.root[sectionKey] as? Map<*, *> ?: return
        val rebuilt = LinkedHashMap<Any?, Any?>()
        orderedNames.forEach { name ->
            section.entries.firstOrNull { it.key?.toString() == name }?.let { rebuilt[it.key] = it.value }
        }
        section.forEach { (key, value) -> if (!rebuilt.containsKey(key)) rebuilt[key] = value }
        ast.root[sectionKey] = rebuilt
    }

    /**
     * Mutates currentAst off the main thread, writes it and always reloads afterwards, so the
     * list shows what was stored. removedRefs, when given, is filled by the mutation.
     */
    internal fun commitChange(uuid: UUID, removedRefs: Ref.IntRef?, mutate: (ConfigAst) -> Unit) {
        // Without a loaded AST the change is dropped with no overlay and no toast.
        val baseAst = currentAst ?: return
        showLoading(getString(R.string.config_editor_saving), true)
        lifecycleScope.launch {
            try {
                val newContent = withContext(Dispatchers.Default) {
                    // The mutation edits currentAst itself rather than a copy, so the
                    // finally-block reload is what brings memory back in line with storage.
                    mutate(baseAst)
                    baseAst.toYamlString()
                }
                val ok = profileManager.write(uuid, currentProfile, newContent)
                showLoading("", false)
                if (ok) {
                    Toast.makeText(this@ConfigProvidersEditorActivity, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                    // The dangling warning is shown only when the mutation counted removed
                    // references, which only deleteProvider does.
                    val dangling = baseAst.danglingRuleTargets(ConfigProxiesEditorActivity.BUILTIN_POLICIES)
                    if ((removedRefs?.element ?: 0) > 0 && dangling.isNotEmpty()) {
                        Toast.makeText(
                            this@ConfigProvidersEditorActivity,
                            getString(R.string.config_rules_dangling_targets, dangling.joinToString("、")),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Each successful save sets the result to OK with the profile UUID; a later
                    // failure does not reset it.
                    setResult(Activity.RESULT_OK, Intent().putExtra(ConfigEditorActivity.EXTRA_PROFILE_UUID, uuid.toString()))
                } else {
                    Toast.makeText(this@ConfigProvidersEditorActivity, getString(R.string.config_provider_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                showLoading("", false)
                Log.e(TAG, "Failed to save providers", e)
                Toast.makeText(
                    this@ConfigProvidersEditorActivity,
                    getString(R.string.config_provider_edit_save_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs after success, a failed write or an exception alike, replacing currentAst
                // and both lists with what is stored.
                loadProviders()
            }
        }
    }

    internal fun loadProviders() {
        val uuid = profileUuid ?: return
        showLoading(getString(R.string.config_editor_loading), true)
        lifecycleScope.launch {
            try {
                // The profile lookup, the file read and the parse all run on the IO dispatcher.
                // Missing content is parsed as an empty string, and a null parse result is raised
                // as an error.
                val (profile, ast) = withContext(Dispatchers.IO) {
                    val p = profileManager.getProfile(uuid)
                    val content = profileManager.readProfileContent(uuid) ?: ""
                    p to (ConfigAst.parse(content) ?: throw IllegalStateException("Invalid YAML"))
                }
                currentProfile = profile
                currentAst = ast
                val entries = ast.getProviderEntries(sectionKey).map { (name, map) ->
                    val detail = (map["url"] ?: map["path"] ?: map["behavior"])?.toString().orEmpty()
                    ProviderEntry(name, map["type"]?.toString().orEmpty(), detail)
                }
                // providerEntries and adapter.items are refilled from the same entries in the same
                // order, which keeps them parallel by position.
                providerEntries.clear()
                providerEntries.addAll(entries)
                val label = getString(sectionLabelRes())
                adapter.items.clear()
                adapter.items.addAll(entries.map { ConfigProviderAdapter.ProviderItem(it.name, label, it.type, it.detail) })
                adapter.notifyDataSetChanged()
                // A reload recreates the rows, so the current sort mode is applied to the adapter
                // again.
                if (adapter.sortMode != isSortMode) {
                    adapter.sortMode = isSortMode
                    adapter.notifyDataSetChanged()
                }
                showLoading("", false)
            } catch (e: Exception) {
                // A cancelled load shows no toast but still clears currentAst below.
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to load providers", e)
                    Toast.makeText(
                        this@ConfigProvidersEditorActivity,
                        getString(R.string.config_editor_yaml_error_message, e.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Clearing the AST blocks opening, adding and saving until a later load succeeds.
                currentAst = null
                showLoading("", false)
            }
        }
    }

    /**
     * Shows the overlay with the message, or hides it; hide calls pass an empty message.
     */
    private fun showLoading(message: String, show: Boolean) {
        loadingMessage.text = message
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TAG = "ConfigProvidersEditor"
        /** PROXY or RULE: which section the screen lists. */
        const val EXTRA_SECTION = "extra_section"
        const val SECTION_PROXY = "PROXY"
        const val SECTION_RULE = "RULE"
        private const val SECTION_KEY_PROXY = "proxy-providers"
        private const val SECTION_KEY_RULE = "rule-providers"
        /**
         * Checked in onActivityResult, where any other request code is ignored.
         */
        private const val REQUEST_EDIT_PROVIDER = 4001
    }
}
