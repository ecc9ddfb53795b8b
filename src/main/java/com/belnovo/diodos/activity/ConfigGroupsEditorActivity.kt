/*
 * Lists the proxy groups stored in one profile's config and lets the user edit, add, delete (swipe
 * left) or reorder (drag in sort mode) them. loadGroups reads the profile on the IO dispatcher,
 * parses it into a ConfigAst and builds the groups list, which must stay parallel by position to
 * adapter.items. Each GroupEntry records its group's slot in proxy-groups, because the row and the
 * file slot can differ. Every change goes through commitChange, which mutates currentAst,
 * serializes it, writes it through ProfileManager and then always calls loadGroups, so the screen
 * is rebuilt from what was stored.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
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

import com.belnovo.diodos.adapter.ConfigGroupAdapter
import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.VisualConfigWriter

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor for the proxy groups of one profile.
 *
 * Groups are listed with [ConfigRuleAdapter]; a swipe to the left deletes a
 * group, and sort mode allows drag-to-reorder.
 */
class ConfigGroupsEditorActivity : AppCompatActivity() {

    /**
     * Set in onCreate and used for every read and write of the profile.
     */
    private lateinit var profileManager: ProfileManager
    /**
     * Parsed from the launch intent. It stays null when the extra is missing or malformed, and
     * every load and save path then returns early.
     */
    private var profileUuid: UUID? = null

    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var toolbarTitle: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView
    private lateinit var addButton: FrameLayout
    private lateinit var sortButton: FrameLayout
    private lateinit var sortIcon: android.widget.ImageView

    /**
     * Its items are rebuilt from groups on each load and moved together with groups during a drag,
     * so position i means the same group in both lists.
     */
    private lateinit var adapter: ConfigRuleAdapter
    /**
     * Assigned after the adapter is built. The adapter's startDrag lambda only reads it when a
     * drag starts, which happens later.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Last parsed config. commitChange mutates this object in place. It is null after a failed
     * load, which disables opening, adding and saving.
     */
    private var currentAst: ConfigAst? = null
    private var currentProfile: Profile? = null

    /**
     * Set by onMove during a drag and consumed in clearView, so one finished drag produces exactly
     * one save.
     */
    private var pendingOrderSave = false
    /**
     * Switches the touch helper between drag-only (sort mode) and swipe-to-delete-only.
     */
    private var isSortMode = false
    /**
     * Only groups with a non-blank name appear here, so a row's position is not its slot in
     * proxy-groups; use GroupEntry.index for file access.
     */
    private var groups: MutableList<GroupEntry> = mutableListOf()

    /** Row <-> file mapping: [index] is the group's position in `proxy-groups`. */
    internal data class GroupEntry(
        val index: Int,
        val name: String,
        val type: String,
        val proxiesCount: Int,
        val useCount: Int
    )

    companion object {
        // Shared by the edit and add flows. onActivityResult tells them apart by the returned
        // group index.
        private const val REQUEST_EDIT_GROUP = 3001

        /**
         * Policy names (including the built-in ones) that a group name must not
         * collide with. [excluding] is the group's own current name when editing
         * an existing group.
         */
        fun takenNames(ast: ConfigAst, excluding: String?): List<String> {
            // Joins the config's policy names with the built-in policies, so a group cannot take a
            // built-in name.
            val all = ast.policyNames + ConfigProxiesEditorActivity.BUILTIN_POLICIES
            // With excluding null nothing is filtered. When editing, every occurrence of the
            // group's own name is dropped, so keeping the name unchanged is allowed.
            return all.filter { it != excluding }.distinct()
        }
    }

    /**
     * A null base is passed straight through. Otherwise the language wrapper is applied first and
     * the UI-scale wrapper is applied to its result.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
        } else {
            val wrappedBase = newBase.applyLanguageCompatible()
            super.attachBaseContext(wrappedBase.applyUiScaleCompatible())
        }
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the activity when the UI scale changed while it was in the background, so the
        // scale applied in attachBaseContext is current.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Theme and system-bar colours are set before setContentView so the first layout is drawn
        // with them.
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_config_groups_editor)
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        profileManager = ProfileManager.getInstance(this)

        val uuidStr = intent.getStringExtra("extra_profile_uuid")
        // A malformed UUID string makes UUID.fromString throw. The exception is logged and treated
        // the same as a missing extra.
        profileUuid = try {
            uuidStr?.let { UUID.fromString(it) }
        } catch (e: Exception) {
            Log.w("ConfigGroupsEditor", "Invalid profile uuid: $uuidStr", e)
            null
        }
        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            // finish() does not stop onCreate. The rest still runs, and loadGroups returns at once
            // because profileUuid is null.
            finish()
        }

        rootContainer = findViewById(R.id.groups_editor_root)
        backButton = findViewById(R.id.back_button)
        toolbarTitle = findViewById(R.id.toolbar_title)
        recyclerView = findViewById(R.id.groups_recycler_view)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingMessage = findViewById(R.id.loading_message)
        addButton = findViewById(R.id.btn_add_group)
        sortButton = findViewById(R.id.btn_sort)
        sortIcon = findViewById(R.id.icon_sort)

        // Pads the root by the system bar insets and consumes them, so child views do not apply
        // the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        rootContainer.requestApplyInsets()

        // A tap looks up the group map by entry.index, not by row position, because nameless
        // groups are skipped in the list. The map is passed through deepCopyValue before being
        // handed to the edit screen, together with the name lists it needs to offer choices and to
        // check for name clashes.
        adapter = ConfigRuleAdapter(
            1,
            { position: Int ->
                val entry = groups.getOrNull(position) ?: return@ConfigRuleAdapter
                val current = currentAst ?: return@ConfigRuleAdapter
                // The group is copied by a dump and re-parse, so the edit screen never shares
                // maps with currentAst.
                @Suppress("UNCHECKED_CAST")
                val groupMap =
                    (current.rawList("proxy-groups", create = false).getOrNull(entry.index) as? Map<*, *>)
                        ?.let { ConfigAst.parseProxyBlock(current.dumpListItem(it)) as LinkedHashMap<String, Any?>? }
                    ?: return@ConfigRuleAdapter

                val intent = ConfigGroupEditActivity.createIntent(
                    context = this,
                    groupIndex = entry.index,
                    groupMap = groupMap,
                    proxyNames = current.namesOf("proxies"),
                    groupNames = current.namesOf("proxy-groups").distinct(),
                    providerNames = current.getProviderNames("proxy-providers"),
                    takenNames = takenNames(current, entry.name)
                )
                startActivityForResult(intent, REQUEST_EDIT_GROUP)
            },
            { holder: RecyclerView.ViewHolder -> itemTouchHelper.startDrag(holder) }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Paint, icon and sizes for the red delete background are built once here rather than on
        // every onChildDraw frame.
        val deleteBackgroundColor = ContextCompat.getColor(this, R.color.fly_status_stopped)
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_delete)?.apply {
            setTint(ContextCompat.getColor(this@ConfigGroupsEditorActivity, android.R.color.white))
        }
        // 16 dp in pixels. For example, at density 2.0 this gives 32 px of gap between the icon
        // and the row's right edge.
        val iconMargin = (16 * resources.displayMetrics.density).toInt()
        val leftCornerRadius = resources.getDimension(R.dimen.list_item_corner_radius)
        val leftPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = deleteBackgroundColor
        }
        // The flags given to the constructor are overridden by getMovementFlags, which picks them
        // from isSortMode on every gesture.
        val callback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Sort mode allows only vertical drags; normal mode allows only a left swipe, so
                // one gesture can never both move and delete a row.
                val dragFlags = if (isSortMode) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
                val swipeFlags = if (isSortMode) 0 else ItemTouchHelper.LEFT
                return makeMovementFlags(dragFlags, swipeFlags)
            }

            // Moves the row only in memory. The file is written once, from clearView, when the
            // drag ends.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (!isSortMode) return false
                val fromPos = viewHolder.bindingAdapterPosition
                val toPos = target.bindingAdapterPosition
                if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false
                if (fromPos < 0 || fromPos >= groups.size || toPos < 0 || toPos >= groups.size) return false

                // Remove then insert at the target. For example, [A,B,C] moved from 0 to 2 becomes
                // [B,C] and then [B,C,A]. adapter.items gets the same move so the two lists stay
                // parallel.
                groups.add(toPos, groups.removeAt(fromPos))
                val items = adapter.items
                if (fromPos in items.indices && toPos in items.indices) {
                    items.add(toPos, items.removeAt(fromPos))
                    adapter.notifyItemMoved(fromPos, toPos)
                }
                pendingOrderSave = true
                return true
            }

            // Swiping only opens a dialog, so the row is redrawn in place by the posted
            // notifyItemChanged. Both dialog choices delete the group; the positive one also
            // removes references to it.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (isSortMode) {
                    val pos = viewHolder.bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        recyclerView.post { adapter.notifyItemChanged(pos) }
                    }
                    return
                }
                val pos = viewHolder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return
                recyclerView.post { adapter.notifyItemChanged(pos) }
                // The entry is captured now, so the dialog acts on the group's slot and name as
                // they were when the swipe happened.
                val entry = groups.getOrNull(pos) ?: return

                LanBackupDialogStyler.show(
                    context = this@ConfigGroupsEditorActivity,
                    title = getString(R.string.config_group_delete_title),
                    message = getString(
                        R.string.config_group_delete_message,
                        entry.name.ifEmpty { getString(R.string.config_group_delete_title) }
                    ),
                    onConfirm = {
                        val uuid = profileUuid ?: return@show
                        commitChange(uuid) { ast ->
                            SharedFlagCallback(entry, true, 2).invoke(ast)
                        }
                    },
                    positiveText = getString(R.string.config_delete_and_cleanup),
                    onCancel = {
                        val uuid = profileUuid ?: return@show
                        commitChange(uuid) { ast ->
                            SharedFlagCallback(entry, false, 2).invoke(ast)
                        }
                    },
                    negativeText = getString(R.string.config_delete_only)
                )
            }

            // Lifts the dragged row with a short scale, alpha and elevation animation; clearView
            // animates it back.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.animate()
                        .scaleX(1.03f).scaleY(1.03f).alpha(0.92f).translationZ(16f)
                        .setDuration(150).start()
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.animate()
                    .scaleX(1.0f).scaleY(1.0f).alpha(1.0f).translationZ(0f)
                    .setDuration(200).start()
                // For example, slots 0..3 with slot 1 nameless give usedSlots [0,2,3]. A drag that
                // leaves groups as [3,0,2] turns order from [0,1,2,3] into [3,1,0,2], and slot 1
                // keeps its place.
                if (pendingOrderSave) {
                    pendingOrderSave = false
                    // This return leaves clearView without saving when there is no profile or
                    // parsed config.
                    val uuid = profileUuid ?: return
                    val current = currentAst ?: return
                    // Listed groups fill the slots they occupied before, in their new order;
                    // unlisted slots keep their original group.
                    val order = (0 until current.rawList("proxy-groups", create = false).size).toMutableList()
                    val usedSlots = groups.map { it.index }.sorted()
                    for (i in groups.indices) {
                        val targetSlot = usedSlots.getOrNull(i) ?: continue
                        if (targetSlot in order.indices) {
                            order[targetSlot] = groups[i].index
                        }
                    }
                    commitChange(uuid) { ast -> ast.reorder("proxy-groups", order) }
                }
            }

            // Draws the red rounded background only over the uncovered strip from the row's right
            // edge leftward by |dX|. The icon is centred vertically and sits iconMargin from the
            // right edge.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                if (!isSortMode && dX < 0) {
                    val rect = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRoundRect(rect, leftCornerRadius, leftCornerRadius, leftPaint)
                    deleteIcon?.let { icon ->
                        val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
                        val iconLeft = itemView.right - iconMargin - icon.intrinsicWidth
                        val iconRight = itemView.right - iconMargin
                        val iconBottom = iconTop + icon.intrinsicHeight
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                        icon.draw(c)
                    }
                }
                // Called after the background is drawn, so the translated row is painted on top of
                // it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        backButton.setOnClickListener { finish() }

        // Builds a default name that does not clash with any taken name, then opens the edit
        // screen with slot -1 to mark a new group.
        addButton.setOnClickListener {
            val current = currentAst ?: return@setOnClickListener
            val takenNames = takenNames(current, excluding = null)
            // Counting starts at the listed group count plus one. For example, with 3 groups the
            // name formatted with 4 is tried first, then 5, and so on while the name is taken.
            var counter = groups.size + 1
            var defaultName = getString(R.string.config_group_new_default, counter)
            while (takenNames.contains(defaultName)) {
                counter++
                defaultName = getString(R.string.config_group_new_default, counter)
            }
            // Default shape: a select group with just DIRECT.
            val newGroupMap = linkedMapOf<String, Any?>(
                "name" to defaultName,
                "type" to "select",
                "proxies" to mutableListOf("DIRECT")
            )
            val intent = ConfigGroupEditActivity.createIntent(
                context = this,
                groupIndex = -1,
                groupMap = newGroupMap,
                proxyNames = current.namesOf("proxies"),
                groupNames = current.namesOf("proxy-groups").distinct(),
                providerNames = current.getProviderNames("proxy-providers"),
                takenNames = takenNames
            )
            startActivityForResult(intent, REQUEST_EDIT_GROUP)
        }

        // Flips sort mode. The adapter is redrawn only when its flag actually changes, and adding
        // is disabled while sorting.
        sortButton.setOnClickListener {
            isSortMode = !isSortMode
            if (adapter.sortMode != isSortMode) {
                adapter.sortMode = isSortMode
                adapter.notifyDataSetChanged()
            }
            addButton.isEnabled = !isSortMode
            addButton.alpha = if (isSortMode) 0.5f else 1.0f
            sortIcon.setImageResource(if (isSortMode) R.drawable.ic_baseline_check else R.drawable.ic_baseline_sort)
            sortIcon.contentDescription = getString(if (isSortMode) R.string.finish_sorting else R.string.sort)
        }

        // Fills the list once the views, adapter and touch helper are ready.
        loadGroups()
    }

    /**
     * The edit screen returns the group as a text block plus its slot. The block is parsed back
     * into a map and its name is trimmed and required before any write.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT_GROUP && resultCode == Activity.RESULT_OK && data != null) {
            val uuid = profileUuid ?: return
            val groupIndex = data.getIntExtra("extra_group_index", -1)
            val groupBlock = data.getStringExtra("extra_group_block") ?: return
            val newGroupMap = ConfigAst.parseProxyBlock(groupBlock)
            if (newGroupMap == null) {
                // A block that cannot be parsed shows the generic save failure with an empty
                // detail.
                Toast.makeText(this, getString(R.string.config_group_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                return
            }
            val newName = newGroupMap["name"]?.toString()?.trim().orEmpty()
            if (newName.isEmpty()) {
                Toast.makeText(this, R.string.config_name_required, Toast.LENGTH_SHORT).show()
                return
            }
            newGroupMap["name"] = newName
            // The slot is matched against the current list. -1 never matches, so a slot that is
            // not listed is saved as a new group.
            val entry = groups.firstOrNull { it.index == groupIndex }

            // No matching entry means a new group.
            commitChange(uuid) { ast ->
                if (entry == null) {
                    ast.addGroup(newGroupMap)
                } else {
                    // Passes both the old and the new name to updateGroup, so a rename can be told
                    // apart from an edit that keeps the name.
                    ast.updateGroup(entry.index, entry.name, newName, newGroupMap)
                }
            }
        }
    }

    /** Shows a parse or validation error in a themed error dialog. */
    private fun showYamlErrorDialog(e: Exception) {
        // No dialog is shown once the activity is going away.
        if (isFinishing || isDestroyed) return
        UiStore(this)
        // The dialog context gets an explicit light or dark theme taken from the current mode.
        val themeRes = if (ThemeManager.getCurrentIsDarkMode(this)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
        val wrappedContext = ContextThemeWrapper(this, themeRes)
        LanBackupDialogStyler.showError(
            wrappedContext,
            getString(R.string.config_editor_yaml_error_title),
            getString(
                R.string.config_editor_yaml_error_message,
                e.message ?: ""
            ),
            e.toString()
        )
    }

    /** Warns when rules point at policies that no longer exist. */
    private fun warnDanglingRules(ast: ConfigAst) {
        // Built-in policies count as known targets, so only rule targets missing from both the
        // config and the built-ins are reported.
        val dangling = ast.danglingRuleTargets(ConfigProxiesEditorActivity.BUILTIN_POLICIES)
        if (dangling.isNotEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.config_rules_dangling_targets, dangling.joinToString("、")),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Does nothing without a parsed config. The mutation and serialization run on the Default
     * dispatcher against currentAst itself. The finally block reloads from storage whether the
     * write succeeded, failed or threw, so the in-memory AST never outlives a save.
     */
    private fun commitChange(uuid: UUID, mutate: (ConfigAst) -> Unit) {
        val baseAst = currentAst ?: return
        showLoading(getString(R.string.config_editor_saving), true)
        lifecycleScope.launch {
            try {
                val newContent = withContext(Dispatchers.Default) {
                    mutate(baseAst)
                    baseAst.toYamlString()
                }
                // Receives currentProfile from the last load. A false result is shown as a save
                // failure rather than thrown.
                val ok = profileManager.write(uuid, currentProfile, newContent)
                showLoading("", false)
                if (ok) {
                    Toast.makeText(this@ConfigGroupsEditorActivity, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                    warnDanglingRules(baseAst)
                    // Tells the caller which profile changed. This runs only after a successful
                    // write.
                    setResult(Activity.RESULT_OK, Intent().putExtra("extra_profile_uuid", uuid.toString()))
                } else {
                    Toast.makeText(this@ConfigGroupsEditorActivity, getString(R.string.config_group_edit_save_failed, ""), Toast.LENGTH_LONG).show()
                }
            } catch (e: VisualConfigWriter.InvalidConfigException) {
                showLoading("", false)
                showYamlErrorDialog(e)
            } catch (e: Exception) {
                showLoading("", false)
                Log.e("ConfigGroupsEditor", "Failed to save proxy groups", e)
                Toast.makeText(
                    this@ConfigGroupsEditorActivity,
                    if (e is IllegalArgumentException && e.message != null) e.message else getString(R.string.config_group_edit_save_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                loadGroups()
            }
        }
    }

    /**
     * Shows the loading overlay, then on the IO dispatcher reads the profile and its content and
     * parses it. A null content is parsed as an empty string, and a null parse result becomes an
     * IllegalStateException.
     */
    private fun loadGroups() {
        val uuid = profileUuid ?: return
        showLoading(getString(R.string.config_editor_loading), true)
        lifecycleScope.launch {
            try {
                // Reads and parses the profile off the main thread.
                val (profile, _, ast) = withContext(Dispatchers.IO) {
                    val p = profileManager.getProfile(uuid)
                    val content = profileManager.readProfileContent(uuid) ?: ""
                    Triple(p, content, ConfigAst.parse(content) ?: throw IllegalStateException("Invalid YAML"))
                }

                currentProfile = profile
                currentAst = ast
                toolbarTitle.text = profile?.name ?: getString(R.string.config_groups_editor_title)

                // groupMaps yields each group with its slot. Groups with a blank name are left
                // out, which is why row positions and slots can differ.
                val newList = ast.groupMaps.mapNotNull { (index, group) ->
                    val name = group["name"]?.toString()?.trim().orEmpty()
                    if (name.isEmpty()) return@mapNotNull null  // groups without a name are not listed
                    GroupEntry(
                        index = index,
                        proxiesCount = (group["proxies"] as? List<*>)?.size ?: 0,
                        useCount = (group["use"] as? List<*>)?.size ?: 0,
                        name = name,
                        type = group["type"]?.toString() ?: ""
                    )
                }

                // Copied into an ArrayList so onMove can reorder it in place.
                groups = ArrayList(newList)

                adapter.items.clear()
                adapter.items.addAll(groups.map { entry ->
                    ConfigGroupAdapter.GroupItem(
                        name = entry.name,
                        proxiesCount = entry.proxiesCount,
                        useCount = entry.useCount,
                        type = entry.type
                    )
                })
                adapter.notifyDataSetChanged()
                // Re-applies sort mode to the adapter in case it changed while the load was
                // running.
                if (adapter.sortMode != isSortMode) {
                    adapter.sortMode = isSortMode
                    adapter.notifyDataSetChanged()
                }
                showLoading("", false)
            } catch (e: Exception) {
                // A cancelled load, such as when the lifecycle scope ends, is only logged. Other
                // failures show the error dialog.
                if (e !is CancellationException) {
                    Log.e("ConfigGroupsEditor", "Failed to load proxy groups", e)
                    showYamlErrorDialog(e)
                } else {
                    Log.d("ConfigGroupsEditor", "Groups load cancelled", e)
                }
                // Clearing the config blocks editing, adding and saving until a later load
                // succeeds.
                currentAst = null
                showLoading("", false)
            }
        }
    }

    /** Appends a new group at the end of proxy-groups. */
    private fun ConfigAst.addGroup(group: Map<*, *>) {
        rawList("proxy-groups", create = true).add(group)
    }

    /** Replaces the group at [index]; a rename is carried into every reference to the old name. */
    private fun ConfigAst.updateGroup(index: Int, oldName: String, newName: String, group: Map<*, *>) {
        val list = rawList("proxy-groups", create = false)
        if (index in list.indices) list[index] = group
        if (oldName != newName) renamePolicyReferences(oldName, newName)
    }

    /**
     * The message is replaced on every call, including with an empty string when the overlay is
     * hidden.
     */
    private fun showLoading(message: String, isLoading: Boolean) {
        loadingMessage.text = message
        loadingOverlay.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
