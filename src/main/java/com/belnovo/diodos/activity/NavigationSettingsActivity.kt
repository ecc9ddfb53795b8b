/*
 * Provides a settings screen for choosing which navigation items appear, in what order, and how
 * the bottom bar looks. The items come from NavigationItemManager into navigationItems, a single
 * list that the adapter, the drag helper and the live preview all share. A reset, toggle or drag
 * changes that list in place and then calls autoSaveConfiguration to persist enabled ids and
 * order, and updatePreview to rebuild previewController. Three switches are stored as booleans in
 * "app_settings". The master switch gates the other rows through updateSettingsEnabledState and
 * updateMaterialEffectSettingEnabled. Every change is reported either to the hosting MainActivity,
 * when embedded, or through the activity result code.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.dialog.DiodosDisclaimerDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.navigation.NavigationItem
import com.belnovo.diodos.navigation.NavigationItemManager
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.snackbar.Snackbar

import java.util.Collections

class NavigationSettingsActivity : AppCompatActivity() {

    lateinit var navigationItemManager: NavigationItemManager
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: STUNServerAdapter
    lateinit var previewController: ModernBottomNavigationController
    /**
     * Working copy of every navigation item; list position is the user's order. The adapter
     * receives this same instance, so in-place edits only need a notify call, never a new list.
     */
    val navigationItems = ArrayList<NavigationItem>()
    lateinit var enableModernNavigationSwitch: android.widget.Switch
    lateinit var navigationTextSwitch: android.widget.Switch
    lateinit var navigationMaterialSwitch: android.widget.Switch
    lateinit var navigationMaterialEffectSummary: TextView
    private var layoutChangeReported = false

    /**
     * Returns silently when the container is absent or its first child is not a FrameLayout, so a
     * layout change cannot crash the screen.
     */
    private fun tintFirstIconContainer(activity: NavigationSettingsActivity, tint: ColorStateList, containerId: Int) {
        val container = activity.findViewById<LinearLayout>(containerId) ?: return
        val iconBox = container.getChildAt(0) as? FrameLayout ?: return
        ViewCompat.setBackgroundTintList(iconBox, tint)
    }

    /**
     * A null base is passed straight to super. Otherwise the language wrapper is applied first and
     * the UI-scale wrapper wraps its result.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }

        var wrapped = newBase
        wrapped = wrapped.applyLanguageCompatible()
        wrapped = wrapped.applyUiScaleCompatible()
        super.attachBaseContext(wrapped)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getBooleanExtra("show_bottom_nav", false)

        // Ensure theme is applied
        ThemeManager.initializeTheme(this)

        PathMotionMerged.setAllowForceDarkCompat(window)

        // Ensure system bars follow theme
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // The dark flag is read from the resources after the theme is initialized, so the system
        // bar styling matches the applied theme.
        val dark = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, dark)

        setContentView(R.layout.activity_navigation_settings)

        // Setup back button
        findViewById<FrameLayout>(R.id.back_button).setOnClickListener {
            finish()
        }

        // Long-pressing the title resets the configuration. This listener only runs after onCreate
        // has returned, by which time navigationItemManager, adapter and recyclerView are
        // assigned. Both stored keys are removed, so only the four default ids end up enabled;
        // autoSaveConfiguration then writes that state back.
        findViewById<TextView>(R.id.title_text).setOnLongClickListener {
            navigationItemManager.prefs.edit()
                .remove("enabled_navigation_items_v2")
                .remove("navigation_item_order_v2")
                .apply()

            navigationItems.clear()
            navigationItems.addAll(navigationItemManager.getAllAvailableItems())
            val defaultIds = setOf("dashboard", "config", "proxy", "settings")
            navigationItems.forEach { it.isEnabled = defaultIds.contains(it.id) }
            adapter.notifyDataSetChanged()
            updatePreview()
            Snackbar.make(recyclerView, "已重置为默认设置", Snackbar.LENGTH_SHORT).show()
            autoSaveConfiguration()
            true
        }

        // Must be created before the list is loaded below and before the adapter and preview,
        // which both receive it.
        navigationItemManager = NavigationItemManager(this)
        
        // 加载所有可用项（而不是仅启用项），以便显示所有选项
        val allAvailableItems = navigationItemManager.getAllAvailableItems()
        val enabledItems = navigationItemManager.getAllAvailableItems()
        
        // When items exist, they are loaded sorted by their stored order field. Otherwise the full
        // set is loaded with only the four default ids enabled.
        if (enabledItems.isNotEmpty()) {
            // 已有导航项时按顺序加载
            navigationItems.addAll(enabledItems.sortedBy { it.order })
        } else {
            // 否则使用默认启用项
            navigationItems.addAll(allAvailableItems)
            val defaultEnabledIds = setOf("dashboard", "config", "proxy", "settings")
            navigationItems.forEach { item ->
                item.isEnabled = defaultEnabledIds.contains(item.id)
            }
        }

        // 主开关
        enableModernNavigationSwitch = findViewById(R.id.enable_modern_navigation_switch)
        // Defaults to true, so the modern navigation is on until the user switches it off. Calling
        // updateSettingsEnabledState here runs before recyclerView and navigationMaterialSwitch
        // are assigned; its isInitialized guards cover that.
        val appPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val enabled = appPrefs.getBoolean("use_modern_navigation", true)
        enableModernNavigationSwitch.isChecked = enabled
        updateSettingsEnabledState(enabled)

        val enableModernNavigationContainer = findViewById<LinearLayout>(R.id.enable_modern_navigation_setting)
        enableModernNavigationContainer.setOnClickListener {
            val newState = !enableModernNavigationSwitch.isChecked
            enableModernNavigationSwitch.isChecked = newState
            appPrefs.edit().putBoolean("use_modern_navigation", newState).apply()
            updateSettingsEnabledState(newState)
            // Passing true marks this as a layout change. An embedded host recreates itself;
            // otherwise the caller receives result code 100.
            notifyNavigationSettingsChanged(true)
        }

        navigationTextSwitch = findViewById(R.id.navigation_text_switch)
        val uiPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val showText = uiPrefs.getBoolean("show_navigation_text", true)
        navigationTextSwitch.isChecked = showText

        val navigationTextContainer = findViewById<LinearLayout>(R.id.navigation_text_setting)
        navigationTextContainer.setOnClickListener {
            // The master switch is rechecked in the handler, so the row does nothing while modern
            // navigation is off.
            if (enableModernNavigationSwitch.isChecked) {
                val oldState = navigationTextSwitch.isChecked
                val newState = !oldState
                navigationTextSwitch.isChecked = newState
                uiPrefs.edit().putBoolean("show_navigation_text", newState).apply()

                // Turning labels on caps the bar at five buttons; service_toggle is neither
                // counted nor disabled. Priority ids are kept first, then others in list order.
                // Example: seven active buttons including dashboard, config and settings keep
                // those three plus the first two others. Since the priority set holds four ids,
                // the take count is always at least one.
                if (newState) {
                    val activeItems = navigationItems.filter { it.isEnabled && it.id != "service_toggle" }
                    if (activeItems.size > 5) {
                        val prioritizedIds = setOf("dashboard", "config", "proxy", "settings")
                        val prioritized = activeItems.filter { prioritizedIds.contains(it.id) }
                        val others = activeItems.filter { !prioritizedIds.contains(it.id) }
                        val toKeep = (prioritized + others.take(5 - prioritized.size))
                                      .map { it.id }.toSet()
                        
                        navigationItems.forEach { item ->
                            if (item.isEnabled && item.id != "service_toggle" && !toKeep.contains(item.id)) {
                                item.isEnabled = false
                            }
                        }
                        // The notify is posted rather than called directly so it runs after the
                        // current click handling. When trimming happened, a second notify follows
                        // below.
                        recyclerView.post { adapter.notifyDataSetChanged() }
                        autoSaveConfiguration()
                        android.widget.Toast.makeText(
                            this, 
                            "显示文字时最多支持5个导航项，已自动调整",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                
                recyclerView.post { adapter.notifyDataSetChanged() }
                updatePreview()
                notifyNavigationSettingsChanged(false)
            }
        }

        navigationMaterialSwitch = findViewById(R.id.navigation_material_switch)
        val materialPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val advancedMaterialEnabled = materialPrefs.getBoolean("navigation_advanced_material", false)

        // The blur-style material option is only offered on API 31 (S) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            navigationMaterialSwitch.isChecked = advancedMaterialEnabled
            val navigationMaterialContainer = findViewById<LinearLayout>(R.id.navigation_material_setting)
            
            navigationMaterialContainer.setOnClickListener {
                if (enableModernNavigationSwitch.isChecked) {
                    val newState = !navigationMaterialSwitch.isChecked
                    navigationMaterialSwitch.isChecked = newState
                    materialPrefs.edit().putBoolean("navigation_advanced_material", newState).apply()
                    updatePreview()
                    updateMaterialEffectSettingEnabled()
                    notifyNavigationSettingsChanged(false)
                }
            }
            updateMaterialEffectSettingEnabled()
        } else {
            // On older versions the switch is forced off, and a stored true is overwritten with
            // false, so the preview and other readers never see the option as active.
            navigationMaterialSwitch.isChecked = false
            navigationMaterialSwitch.isEnabled = false
            if (advancedMaterialEnabled) {
                materialPrefs.edit().putBoolean("navigation_advanced_material", false).apply()
            }
            findViewById<LinearLayout>(R.id.navigation_material_setting).apply {
                isEnabled = false
                alpha = 0.4f
                setOnClickListener(null)
            }
            findViewById<LinearLayout>(R.id.navigation_material_effect_setting).apply {
                isEnabled = false
                alpha = 0.4f
            }
        }

        val navigationMaterialEffectContainer = findViewById<LinearLayout>(R.id.navigation_material_effect_setting)
        navigationMaterialEffectSummary = findViewById(R.id.navigation_material_effect_summary)
        val effectPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val currentEffect = effectPrefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
        // Any stored value other than "liquid", including the "gaussian" default, shows the
        // gaussian label.
        navigationMaterialEffectSummary.text = if (currentEffect == "liquid") {
            getString(R.string.navigation_material_effect_liquid)
        } else {
            getString(R.string.navigation_material_effect_gaussian)
        }

        navigationMaterialEffectContainer.setOnClickListener {
            // The effect picker requires both the master switch and the material switch. With only
            // the material switch off, a toast explains why nothing opens.
            if (!enableModernNavigationSwitch.isChecked) return@setOnClickListener
            if (!navigationMaterialSwitch.isChecked) {
                android.widget.Toast.makeText(
                    this,
                    getString(R.string.navigation_material_enable_first),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            val prefs = effectPrefs
            val prev = prefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
            // The callback reads the preference again instead of reusing prev, so the summary
            // shows whatever value is stored when the dialog calls back.
            DiodosDisclaimerDialog(this, prev, {
                val newEffect = prefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
                navigationMaterialEffectSummary.text = if (newEffect == "liquid") {
                    getString(R.string.navigation_material_effect_liquid)
                } else {
                    getString(R.string.navigation_material_effect_gaussian)
                }
            }, 1).show()
        }
        updateMaterialEffectSettingEnabled()
        
        // Setup RecyclerView for drag and drop
        recyclerView = findViewById(R.id.navigation_items_recycler)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(false)
        recyclerView.isNestedScrollingEnabled = false
        
        // The refresh lambda refers to adapter lazily. It is only invoked after this assignment
        // has completed, so the lateinit is set by then. A row's toggle calls it: the preview and
        // the host's bar follow the change.
        adapter = STUNServerAdapter(
            navigationItems,
            navigationItemManager,
            { adapter.notifyDataSetChanged(); updatePreview(); notifyNavigationSettingsChanged(false) },
            3
        )
        
        recyclerView.adapter = adapter
        
        // 添加ItemTouchHelper和拖拽监听器
        val itemTouchHelper = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // A negative adapterPosition means the holder is no longer bound to a position, so
                // the move is refused instead of swapping with an invalid index.
                if (from < 0 || to < 0) return false
                // Swapping the backing list before notifyItemMoved keeps the data and the visible
                // rows in the same order during the drag.
                Collections.swap(navigationItems, from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // Saving and rebuilding the preview happen here rather than in onMove. Prefs are
            // written once per drag, not once per position step.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Persist the new order once the drag ends
                autoSaveConfiguration()
                updatePreview()
            }
        }
        val touchHelper = ItemTouchHelper(itemTouchHelper)
        touchHelper.attachToRecyclerView(recyclerView)
        
        // Once the item views are laid out, apply the current enabled state to them
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateSettingsEnabledState(enableModernNavigationSwitch.isChecked)
            }
        })

        // Preview navigation bar
        val container = findViewById<LinearLayout>(R.id.navigation_container)
        val capsule = findViewById<LinearLayout>(R.id.navigation_capsule)
        findViewById<View>(R.id.selection_indicator)

        // The preview controller is given the real container, capsule and manager from this
        // layout. updatePreview later replaces its item list with the enabled items from
        // navigationItems.
        previewController = ModernBottomNavigationController(
            this,
            container,
            navigationItemManager,
            capsule
        )
        previewController.initialize(null, null)

        updatePreview()

        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }

        // Tint the icon container (first child) of each navigation setting
        try {
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedThemeId = prefs.getString("theme_color_id", null)
            // An unknown or missing theme id falls back to BLUE. CUSTOM reads the stored custom
            // light color, defaulting to the enum's own lightColor.
            val selectedTheme = savedThemeId?.let { id ->
                ThemeColorManager.ThemeColor.values().firstOrNull { it.id == id }
            } ?: ThemeColorManager.ThemeColor.BLUE

            val color = if (selectedTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", selectedTheme.lightColor)
            } else {
                selectedTheme.lightColor
            }

            val tint = ColorStateList.valueOf(color)
            tintFirstIconContainer(this, tint, R.id.enable_modern_navigation_setting)
            tintFirstIconContainer(this, tint, R.id.navigation_text_setting)
            tintFirstIconContainer(this, tint, R.id.navigation_material_setting)
        } catch (e: Exception) {
            android.util.Log.w("NavigationSettingsActivity", "Failed to apply theme color to navigation setting icons", e)
        }

        applyToActivity(this)

        // Run last so the stored master switch state also covers the preview and item cards after
        // all other setup has finished.
        updateSettingsEnabledState(getSharedPreferences("app_settings", MODE_PRIVATE).getBoolean("use_modern_navigation", true))
    }

    override fun onDestroy() {
        super.onDestroy()
        // previewController is assigned late in onCreate. The check keeps destroy from throwing
        // UninitializedPropertyAccessException when it was never assigned.
        if (::previewController.isInitialized) {
            previewController.destroy()
        }
    }

    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) {
            // Embedded screens skip recreate, so only a standalone screen rebuilds itself for a
            // changed UI scale.
            val embedded = intent.getBooleanExtra("diodos_tablet_settings_embedded", false)
            if (!embedded) {
                recreate()
            }
        }
    }
    
    /**
     * Persists the current list: order equals list position, plus the set of enabled ids. The
     * stored order contains every item, while the enabled set is capped.
     */
    fun autoSaveConfiguration() {
        // 更新order
        navigationItems.forEachIndexed { index, item -> item.order = index }
        
        val enabledItems = navigationItems.filter { it.isEnabled }
        // With nothing enabled, the first item is switched on and the method calls itself once.
        // The second pass finds one enabled item, so the recursion stops there.
        if (enabledItems.isEmpty()) {
            if (navigationItems.isNotEmpty()) {
                navigationItems[0].isEnabled = true
                adapter.notifyItemChanged(0)
                updatePreview()
                autoSaveConfiguration()
            }
            return
        }
        
        // Items whose id is in REQUIRED_NAVIGATION_IDS are rebuilt as new objects with a final
        // constructor argument of true. The objects in navigationItems, which the adapter shows,
        // are left unchanged.
        val forcedItems = navigationItems.map { item ->
            if (com.belnovo.diodos.navigation.NavigationItemManager.REQUIRED_NAVIGATION_IDS.contains(item.id)) {
                NavigationItem(id = item.id, titleRes = item.titleRes, iconRes = item.iconRes, fragmentClass = item.fragmentClass, isEnabled = true, order = item.order)
            } else {
                item
            }
        }
        
        val activeItems = forcedItems.filter { it.isEnabled }
        val toggleItem = activeItems.filter { it.id == "service_toggle" }
        val buttons = activeItems.filter { it.id != "service_toggle" }
        
        val forcedSet = com.belnovo.diodos.navigation.NavigationItemManager.REQUIRED_NAVIGATION_IDS
        // At most six buttons are stored, with required ids first, then others in list order.
        // Example: eight enabled buttons with two required keep those two plus the first four
        // others. service_toggle is added afterwards, outside the cap.
        val enabledIds = if (buttons.size > 6) {
            val forced = buttons.filter { forcedSet.contains(it.id) }
            val others = buttons.filter { !forcedSet.contains(it.id) }
            (forced + others.take(6 - forced.size)).map { it.id }.toSet()
        } else {
            buttons.map { it.id }.toSet()
        }
        
        val finalEnabledIds = enabledIds + toggleItem.map { it.id }.toSet()
        
        val prefs = navigationItemManager.prefs
        prefs.edit().putStringSet("enabled_navigation_items_v2", finalEnabledIds).apply()
        
        // Because order was just set to each item's index, sorting by order gives list order. The
        // ids are stored as a JSON array through the manager's Gson instance.
        val sortedItems = forcedItems.sortedBy { it.order }
        val orderJson = sortedItems.map { it.id }
        val gsonStr = navigationItemManager.gson.toJson(orderJson)
        prefs.edit().putString("navigation_item_order_v2", gsonStr).apply()
        
        finalEnabledIds.size
        finalEnabledIds.toList().toString()
        navigationItems.size
        enabledItems.size
        navigationItems.map { it.id + "(" + (if (it.isEnabled) "ON" else "OFF") + ")" }
        
        notifyNavigationSettingsChanged(false)
    }

    /**
     * Passing true means a layout-level change that needs a rebuild; false means only the items or
     * their style changed.
     */
    fun notifyNavigationSettingsChanged(appearanceOrLayoutChanged: Boolean) {
        val embedded = intent.getBooleanExtra("diodos_tablet_settings_embedded", false)
        if (embedded) {
            // The host is found first through parent, then through MainActivity.currentInstance.
            // If neither is available, the change is not forwarded at all.
            val mainActivity = this.parent as? com.belnovo.diodos.MainActivity
                ?: com.belnovo.diodos.MainActivity.currentInstance
            if (mainActivity != null) {
                if (appearanceOrLayoutChanged) {
                    // Recreate is posted to the host's decor view so it runs after the current
                    // event has finished instead of inside this click handler.
                    mainActivity.window.decorView.post { mainActivity.recreate() }
                } else {
                    if (mainActivity.useModernNavigation && mainActivity.modernDesign != null) {
                        mainActivity.refreshModernNavigation()
                    } else {
                        mainActivity.refreshBottomNavigation()
                    }
                }
            }
        } else {
            // A standalone screen reports through its result: 100 once a layout change has been
            // reported, RESULT_OK otherwise. The caller must tell these two codes apart.
            if (appearanceOrLayoutChanged) layoutChangeReported = true
            setResult(if (layoutChangeReported) 100 else Activity.RESULT_OK)
        }
    }
        
    /**
     * Rebuilds the preview from the enabled items, in list order. Their order fields are
     * renumbered 0..n-1 among enabled items only. autoSaveConfiguration renumbers all items by
     * position before storing, so these values are never persisted as they are.
     */
    fun updatePreview() {
        // Sync navigationItems to previewController
        val visibleItems = navigationItems.filter { it.isEnabled }.sortedBy { navigationItems.indexOf(it) }
        visibleItems.forEachIndexed { index, item -> item.order = index }
        // Keep current selection: match by item id instead of index
        val currentItemId = previewController.navigationItems.getOrNull(previewController.currentSelectedIndex)?.id
        // Only with labels shown and more than five items does the list go through
        // trimNavigationItems. Otherwise the preview gets every enabled item.
        previewController.navigationItems = if (previewController.isNavigationTextEnabled() && visibleItems.size > 5) {
            ModernBottomNavigationController.trimNavigationItems(visibleItems)
        } else {
            visibleItems
        }
        previewController.createNavigationViews()
        // Restore selection by id in the (possibly trimmed) list
        val newIndex = if (currentItemId != null) {
            // Selection follows the item id. If that item was dropped, indexOfFirst returns -1,
            // which is raised to 0 so the first button is selected.
            previewController.navigationItems.indexOfFirst { it.id == currentItemId }.coerceAtLeast(0)
        } else 0
        previewController.currentSelectedIndex = -1 // Reset to allow updateSelection to proceed
        previewController.updateSelection(newIndex, false)
        previewController.updateNavigationBarTheme() // Refresh preview theme
        previewController.updateServiceToggleAppearance()
        previewController.refreshNavigationTextVisibility() // Refresh preview text visibility
        
        // Adjust layout for 6 items: 使用权重自适应布局
        if (visibleItems.size == 6) {
            val nav = findViewById<LinearLayout>(R.id.navigation_container)
            val density = resources.displayMetrics.density
            nav.setPadding((4 * density).toInt(), nav.paddingTop, (4 * density).toInt(), nav.paddingBottom)
            val gap = (2 * density).toInt()
            for (i in 0 until nav.childCount) {
                val item = nav.getChildAt(i)
                val lp = item.layoutParams as LinearLayout.LayoutParams
                lp.weight = 1f
                lp.width = 0
                lp.marginStart = if (i > 0) gap else 0
                lp.marginEnd = if (i < nav.childCount - 1) gap else 0
                item.layoutParams = lp
            }
        }
    }

    /**
     * Dims the dependent rows, the preview and the item list to 40% opacity and disables them when
     * modern navigation is off. It runs from onCreate, from the layout listener and on each
     * master-switch change.
     */
    fun updateSettingsEnabledState(enabled: Boolean) {
        val alpha = if (enabled) 1.0f else 0.4f
        
        val textContainer = findViewById<LinearLayout>(R.id.navigation_text_setting)
        textContainer.isEnabled = enabled
        textContainer.alpha = alpha
        
        val materialContainer = findViewById<LinearLayout>(R.id.navigation_material_setting)
        val materialEnabled = enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        materialContainer.isEnabled = materialEnabled
        materialContainer.alpha = if (materialEnabled) 1.0f else 0.4f
        
        val advancedMaterialGroup = findViewById<LinearLayout>(R.id.navigation_material_effect_setting)
        advancedMaterialGroup.isEnabled = enabled
        advancedMaterialGroup.alpha = alpha
        
        findViewById<TextView>(R.id.preview_section_title).alpha = alpha
        findViewById<android.view.View>(R.id.preview_card).apply {
            isEnabled = enabled
            this.alpha = alpha
        }
        
        findViewById<TextView>(R.id.items_section_title).alpha = alpha
        findViewById<android.view.View>(R.id.items_card).apply {
            isEnabled = enabled
            this.alpha = alpha
        }
        
        // recyclerView is assigned after the first call from onCreate. Only rows currently
        // attached as children are updated; rows bound later are handled by the layout listener.
        if (::recyclerView.isInitialized) {
            recyclerView.isEnabled = enabled
            for (i in 0 until recyclerView.childCount) {
                recyclerView.getChildAt(i).isEnabled = enabled
            }
        }

        // At the first call navigationMaterialSwitch is not yet assigned, so the effect row is
        // left for the later explicit calls.
        if (::enableModernNavigationSwitch.isInitialized && ::navigationMaterialSwitch.isInitialized) {
            updateMaterialEffectSettingEnabled()
        }
    }

    /**
     * The effect row is active only when both the master switch and the material switch are
     * checked; otherwise it is disabled at 40% opacity. On versions below S the material switch is
     * forced off, so this keeps the row disabled.
     */
    fun updateMaterialEffectSettingEnabled() {
        val effectGroup = findViewById<LinearLayout>(R.id.navigation_material_effect_setting) ?: return
        val enabled = if (::enableModernNavigationSwitch.isInitialized && ::navigationMaterialSwitch.isInitialized) {
            enableModernNavigationSwitch.isChecked && navigationMaterialSwitch.isChecked
        } else {
            false
        }
        effectGroup.isEnabled = enabled
        effectGroup.alpha = if (enabled) 1.0f else 0.4f
    }
}
