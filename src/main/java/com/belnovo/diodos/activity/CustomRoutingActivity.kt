/*
 * Shows a screen for building a routing spec: a tab bar over service categories, regions and
 * strategy switches, a fixed lower area of custom rules and advanced switches, and a summary
 * header. All state lives in the CustomRoutingSpec held in spec. Every user action builds a copied
 * spec and passes it to updateSpec, which saves it as JSON in shared preferences and then either
 * rebuilds the views or refreshes rows, headers, summary and tabs in place. The view helpers
 * append to whichever LinearLayout target points at, so builders must set target before calling
 * addHeader or addCard. Icons load in coroutines and are kept in iconCache under prefixed keys,
 * and views get their own mutated copy of a cached drawable where one can be made.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat

import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.converter.CustomRoutingSpec
import com.belnovo.diodos.converter.CustomRule
import com.belnovo.diodos.converter.RoutingCategory
import com.belnovo.diodos.dialog.DiodosInputDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.RoutingIcons
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.RoutingIconStackView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup

import kotlinx.coroutines.launch

/**
 * 自定义分流配置页面.
 */
class CustomRoutingActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

	/**
	 * Holds the content of the selected tab; buildSections clears and refills it on every tab
	 * switch or full rebuild.
	 */
	lateinit var sectionsContainer: LinearLayout
	/**
	 * Holds the custom rules and advanced cards, which stay the same whatever tab is selected;
	 * only buildBottomSections fills it.
	 */
	lateinit var bottomSections: LinearLayout

	/**
	 * Child i of this bar is the label for tabs[i]; refreshTabs finds labels by that index, so the
	 * bar must be filled in the same order as tabs.
	 */
	lateinit var tabBar: LinearLayout
	lateinit var tabScroll: HorizontalScrollView

	/**
	 * One tab per routing category, plus the fixed Regions and Strategy tabs; the when blocks over
	 * Tab are exhaustive, so a new subtype must be handled in each of them.
	 */
	sealed class Tab {
		data class Category(val category: RoutingCategory) : Tab()
		object Regions : Tab()
		object Strategy : Tab()
	}

	/**
	 * Categories come first in enum declaration order, then Regions, then Strategy. This order
	 * fixes both the tab bar's child order and the index lookups in refreshTabs.
	 */
	val tabs: List<Tab> by lazy {
		RoutingCategory.values().map { Tab.Category(it) } + listOf(Tab.Regions, Tab.Strategy)
	}
	/**
	 * Starts on the AI category; Category is a data class, so the equality check in refreshTabs
	 * matches this against the list entry by value.
	 */
	var currentTab: Tab = Tab.Category(RoutingCategory.AI)
	/**
	 * Set from loadSpec in onCreate before any tab or section is built, and replaced only through
	 * updateSpec.
	 */
	lateinit var spec: CustomRoutingSpec
	lateinit var summaryCount: TextView
	lateinit var summaryDetail: TextView
	lateinit var summaryIcons: RoutingIconStackView
	/** icon cache keyed by icon key → drawable. */
	val iconCache = LinkedHashMap<String, Drawable>()
	/** service id → switch row, for incremental toggling. */
	val serviceRows = LinkedHashMap<String, View>()
	/**
	 * Counter label of the header of the shown category; cleared by buildSections and filled by
	 * buildServiceTab, so it has at most one entry at a time.
	 */
	val categoryCounters = LinkedHashMap<RoutingCategory, TextView>()
	/**
	 * Select-all / select-none label of the shown category's header; it has the same lifecycle as
	 * categoryCounters.
	 */
	val categoryActions = LinkedHashMap<RoutingCategory, TextView>()
	/**
	 * Accent color used for the active tab, counters, badges and chips; set once in onCreate
	 * before any view is styled.
	 */
	var primaryColor = 0
	/**
	 * Icon source shared by the rule rows' exit sheet and the add-rule flow, always cached under
	 * the key "rules".
	 */
	val rulesIcon = "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/Filter.png"

	override fun attachBaseContext(newBase: Context?) {
		// Both calls are null-safe chains, so a null base context is passed to the super call
		// unchanged.
		super.attachBaseContext(newBase?.applyLanguage()?.applyUiScaleCompatible())
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Theme and system-bar setup comes before setContentView, so the layout inflates under the
		// theme that has already been set.
		ThemeManager.initializeTheme(this)
		setAllowForceDarkCompat(window)
		setSystemBarsTranslucentCompat(window)
		window.statusBarColor = Color.TRANSPARENT
		window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
		ThemeManager.updateSystemBars(
			this@CustomRoutingActivity, ThemeManager.resourcesAreDark(this)
		)

		// Every findViewById below depends on this layout, so nothing that touches views may run
		// before it.
		setContentView(R.layout.activity_custom_routing)

		// Reads the saved theme color id. A missing or unknown id falls back to BLUE. CUSTOM uses
		// the stored custom light color, defaulting to CUSTOM's own light color. Any exception in
		// the block gives the fly_primary resource instead. Only the light variant is ever used,
		// whatever the dark mode.
		primaryColor = runCatching {
		    // 直接读取已保存的主题色.
		    try {
		        ThemeManager.getCurrentIsDarkMode(this)
		    } catch (ignored: Exception) {
		    }
		    val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
		    val id = prefs.getString("theme_color_id", null)
		    val themeColor = id?.let { wanted ->
		        ThemeColorManager.ThemeColor.values().firstOrNull { it.id == wanted }
		    } ?: ThemeColorManager.ThemeColor.BLUE
		    if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
		        prefs.getInt("theme_color_custom_light", themeColor.lightColor)
		    } else {
		        themeColor.lightColor
		    }
	    }.getOrElse { ContextCompat.getColor(this, R.color.fly_primary) }
		// Lookups happen before any builder runs, because refreshTabs, buildSections and
		// refreshSummary all dereference these lateinit fields.
		sectionsContainer = findViewById(R.id.sections)
		bottomSections = findViewById(R.id.bottom_sections)
		// addHeader and addCard write into target, so it must point at the main container before
		// the first buildSections call.
		target = sectionsContainer
		tabBar = findViewById(R.id.tab_bar)
		tabScroll = findViewById(R.id.tab_scroll)
		summaryCount = findViewById(R.id.summary_count)
		summaryDetail = findViewById(R.id.summary_detail)
		summaryIcons = findViewById(R.id.summary_icons)
		summaryCount.setTextColor(primaryColor)

		findViewById<View>(R.id.back_button).setOnClickListener {
			finish()
		}
		findViewById<TextView>(R.id.reset_button).apply {
			setTextColor(primaryColor)
			// Resetting passes an empty spec with rebuild=true; if the spec is already empty,
			// updateSpec returns early and nothing is redrawn.
			setOnClickListener { updateSpec(CustomRoutingSpec.empty(), true) }
		}

		// The spec must be loaded before the tab labels are built, because refreshTabs counts
		// selections from it.
		spec = PathMotionMerged.loadSpec(this)
		tabBar.removeAllViews()
		// Creates one label per tab. Only margins and the click handler are set here; text, colors
		// and background come from refreshTabs.
		for ((i, tab) in tabs.withIndex()) {
			val label = TextView(this).apply {
				textSize = 13.5f
				gravity = Gravity.CENTER
				minHeight = dp(34)
				setPadding(dp(14), 0, dp(14), 0)
				// A tab click only changes which view tree is shown; the spec is untouched, so
				// nothing is saved.
				setOnClickListener {
					currentTab = tab
					refreshTabs()
					buildSections()
				}
			}
			tabBar.addView(
				label,
				LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				).apply {
					// Gives every label except the first an 8dp gap before it.
					if (i > 0) marginStart = dp(8)
				})
		}
		// The order matters: tab labels, then the current tab's section, then the bottom cards,
		// then the summary, which reads iconCache for services that are already cached.
		refreshTabs()
		buildSections()
		buildBottomSections()
		refreshSummary()

		// 后台预取所有服务图标.
		for (service in CustomRoutingCatalog.services) {
			// Skips services whose icon is already cached under the raw service id, the same key
			// bindIcon uses for service rows.
			if (service.id in iconCache) continue
			// Launches one coroutine per service. A null result leaves no cache entry, so bindIcon
			// tries again when the row is drawn.
			lifecycleScope.launch {
				val loaded = RoutingIcons.load(this@CustomRoutingActivity, service.name, service.icon)
				if (loaded != null) iconCache[service.id] = loaded
			}
		}

		applyToActivity(this)
	}

	override fun onPause() {
		super.onPause()
		// The theme listener is registered only while resumed; onResume adds it back, so each add
		// is paired with this remove.
		ThemeManager.removeThemeChangeListener(this)
	}

	override fun onResume() {
		super.onResume()
		ThemeManager.addThemeChangeListener(this)
	}

	override fun onStart() {
		super.onStart()
		// Runs on every start, so a scale change made while the screen was in the background
		// rebuilds the activity before it is shown.
		if (shouldRecreateForScaleChange()) recreate()
	}

	/** ── tabs ──────────────────────────────────────────────────────── */

	fun refreshTabs() {
		// Labels whose child at index i is missing or not a TextView are skipped.
		for ((i, tab) in tabs.withIndex()) {
			val label = tabBar.getChildAt(i) as? TextView ?: continue
			val active = tab == currentTab
			// The count appended to each title is the number of enabled services in a category,
			// the number of selected regions, or the number of the four strategy flags that are
			// on. For example, autoSelect and lowRate on gives 2.
			val count = when (tab) {
				is Tab.Category -> CustomRoutingCatalog.services.count { it.category == tab.category && it.id in spec.services }
				Tab.Regions -> spec.regions.size
				Tab.Strategy -> listOf(
					spec.autoSelect,
					spec.fallback,
					spec.loadBalance,
					spec.lowRate
				).count { it }
			}
			val title = when (tab) {
				is Tab.Category -> getString(categoryTitle(tab.category))
				Tab.Regions -> getString(R.string.custom_routing_section_regions)
				Tab.Strategy -> getString(R.string.custom_routing_section_strategy)
			}
			// With count 3, the text becomes the title, two spaces and "3", with only the "3"
			// colored. With count 0, no suffix is added at all.
			label.text = SpannableStringBuilder(title).apply {
				if (count > 0) {
					append("  ")
					val start = length
					append(count.toString())
					// Exclusive-exclusive span covers exactly the digits appended after start;
					// text appended later would not inherit the color.
					setSpan(
						ForegroundColorSpan(
							if (active) 0xCCFFFFFF.toInt()
							else ContextCompat.getColor(this@CustomRoutingActivity, R.color.settings_item_subtitle)
						),
						start,
						length,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
					)
				}
			}
			label.setTextColor(
				if (active) 0xFFFFFFFF.toInt()
				else ContextCompat.getColor(this, R.color.settings_item_text)
			)
			label.paint.isFakeBoldText = active
			// The active tab gets a pill filled with primaryColor and white text; the others use
			// the card background and normal text color.
			label.background = GradientDrawable().apply {
				cornerRadius = dp(17).toFloat()
				setColor(
					if (active) primaryColor
					else ContextCompat.getColor(this@CustomRoutingActivity, R.color.settings_card_background)
				)
			}
			label.invalidate()
		}
	}

	/** ── sections ──────────────────────────────────────────────────── */

	fun buildSections() {
		// Row and header lookup maps are cleared together with the views, so the refresh methods
		// never touch rows that have been removed.
		sectionsContainer.removeAllViews()
		serviceRows.clear()
		categoryCounters.clear()
		categoryActions.clear()
		when (val tab = currentTab) {
			is Tab.Category -> buildServiceTab(tab.category)
			Tab.Regions -> buildRegionsSection()
			Tab.Strategy -> buildStrategySection()
		}
		// Switches get their checked state before they are drawn, so this settles them without the
		// toggle animation once the new views are laid out.
		settleSwitches(sectionsContainer)
	}

	private fun buildServiceTab(category: RoutingCategory) {
		// Keeps catalog order, which fixes both the row order and the counter's total.
		val tabServices =
			CustomRoutingCatalog.services.filter { it.category == category }
		val header = addHeader(getString(categoryTitle(category)), showActions = true)
		// These tagged views exist only because the header is built with showActions=true.
		categoryCounters[category] = header.findViewWithTag<TextView>("counter")
		categoryActions[category] = header.findViewWithTag<TextView>("action")
		categoryActions[category]?.setOnClickListener {
			// If every service in the category is on, all are removed. Otherwise only the missing
			// ones are appended. For example, with 2 of 5 on, a tap adds the other 3 at the end of
			// the list and keeps the existing order.
			val allOn = tabServices.all { it.id in spec.services }
			val _next = ArrayList(spec.services)
			if (allOn) {
				for (s in tabServices) _next.remove(s.id)
			} else {
				for (s in tabServices) if (s.id !in _next) _next.add(s.id)
			}
			// Uses rebuild=true, so the section is rebuilt and the toggles come out in the new
			// state.
			updateSpec(spec.copy(services = _next.toCollection(LinkedHashSet())), true)
		}
		val card = addCard()
		for ((i, service) in tabServices.withIndex()) {
			if (i > 0) addDivider(card)
			val row =
				layoutInflater.inflate(R.layout.item_routing_row, card, false)
			// Registered by service id so refreshServiceRows can update this row's toggle, badge
			// and dimming without a rebuild.
			serviceRows[service.id] = row
			bindIcon(row, service.name, service.icon, service.id)
			row.findViewById<TextView>(R.id.title).text = service.name
			row.findViewById<TextView>(R.id.subtitle).maxLines = 1
			// Shows the second comma-separated field of each matcher, with duplicates removed,
			// joined by " · ". Each matcher is expected to hold at least one comma.
			row.findViewById<TextView>(R.id.subtitle).text =
				service.matchers.map { it.split(",")[1] }.distinct()
					.joinToString(" · ")
			val toggle = row.findViewById<Switch>(R.id.toggle)
			// The listener is attached before refreshServiceRows sets the initial state. That echo
			// reaches toggleService with an unchanged list, and updateSpec returns early because
			// the specs are equal.
			toggle.setOnCheckedChangeListener { _, on -> toggleService(service.id, on) }
			row.setOnClickListener {
				// Tapping a row that is off turns its switch on, which goes through the listener.
				// Tapping a row that is on opens the exit picker instead.
				if (!toggle.isChecked) {
					toggle.isChecked = true
				} else {
					// Uses the stored exit, or the service default if none is stored. The
					// service's excluded regions are passed as unavailable keys. Service exits are
					// left out (false) so a service cannot route through another service.
					showExitSheet(
						service.name,
						service.name,
						service.icon,
						service.id,
						spec.exits[service.id] ?: service.defaultExit,
						service.excludedRegions.toSet(),
						false
					) { key ->
						updateSpec(spec.copy(exits = spec.exits + (service.id to key)), false)
					}
				}
			}
			card.addView(row)
		}
		// Sets toggles, badges and dimming from spec once all rows are registered, then fills the
		// header counter and action label.
		refreshServiceRows()
		refreshCategoryHeaders()
	}

	private fun buildRegionsSection() {
		// This header has no counter or action, so its returned row is not used.
		addHeader(getString(R.string.custom_routing_section_regions), showActions = false)
		val card = addCard()
		// region chips
		val flow =
			ChipGroup(this, null).apply {
                // The ChipGroup only lays out and wraps the chips; the chips are plain TextViews
                // styled by styleRegionChip, not Material chips.
                chipSpacingHorizontal = dp(8);
                chipSpacingVertical = dp(8)
				setPadding(dp(16), dp(16), dp(16), dp(14))
			}
		for (region in CustomRoutingCatalog.regions) {
			val chip = TextView(this).apply {
				text = region.name
				compoundDrawablePadding = dp(6)
			}
			// Flags are cached under a "flag:" prefix so they cannot clash with service ids in the
			// shared iconCache.
			val iconKey = "flag:" + region.id
			val cachedFlag = iconCache[iconKey]
			if (cachedFlag != null) {
				applyChipFlag(chip, cachedFlag)
			} else {
				// If the flag loads after the chip is built, it is applied to the captured chip. A
				// null result leaves the chip with text only.
				lifecycleScope.launch {
					val loaded = RoutingIcons.load(this@CustomRoutingActivity, CustomRoutingCatalog.regionGroupName(region), region.icon)
					if (loaded != null) {
						iconCache[iconKey] = loaded
						applyChipFlag(chip, loaded)
					}
				}
			}
			chip.textSize = 14f
			chip.gravity = Gravity.CENTER
			chip.minHeight = dp(36)
			chip.setPadding(dp(14), 0, dp(16), 0)
			chip.isClickable = true
			chip.isFocusable = true
			// The chip's look starts from the saved selection and is restyled directly after each
			// tap.
			styleRegionChip(chip, region.id in spec.regions)
			chip.setOnClickListener {
				// Toggles the region id in a copied list. Without a rebuild, the chip restyles
				// itself below while badges and tab counts refresh through updateSpec.
				val _list = spec.regions.toMutableList()
				if (region.id in spec.regions
				) _list.remove(region.id) else _list.add(region.id)
				updateSpec(spec.copy(regions = _list), false)
				// Reads spec after updateSpec has replaced it, so the style matches the stored
				// state.
				styleRegionChip(chip, region.id in spec.regions)
			}
			flow.addView(chip)
		}
		card.addView(flow)
		addDivider(card)
		// The switch row gets its icon cache key "opt:region_auto" from addSwitchRow.
		addSwitchRow(card,
			iconName = "region_auto",
			iconUrl = CustomRoutingCatalog.ICON_AUTO,
			title = getString(R.string.custom_routing_region_autotest),
			subtitle = getString(R.string.custom_routing_region_autotest_desc),
			checked = spec.regionAutoTest,
			onChange = { updateSpec(spec.copy(regionAutoTest = it), false) })
		addDivider(card)
		// This literal serves as the icon name and, through the "opt:" prefix, as the cache key.
		addSwitchRow(card,
			iconName = "其他地区",
			iconUrl = CustomRoutingCatalog.ICON_OTHER_REGION,
			title = getString(R.string.custom_routing_other_region),
			subtitle = getString(R.string.custom_routing_other_region_desc),
			checked = spec.otherRegion,
			onChange = { updateSpec(spec.copy(otherRegion = it), false) })
	}

	/**
	 * Each strategy row uses the same literal for icon name and title. Rows are separated by
	 * dividers added before every row except the first, and all use rebuild=false.
	 */
	private fun buildStrategySection() {
		addHeader(getString(R.string.custom_routing_section_strategy), showActions = false)
		val card = addCard()
		val autoIcon = "自动选择"
		addSwitchRow(card,
			iconName = autoIcon,
			iconUrl = CustomRoutingCatalog.ICON_AUTO,
			title = autoIcon,
			subtitle = getString(R.string.custom_routing_auto_select_desc),
			checked = spec.autoSelect,
			onChange = { updateSpec(spec.copy(autoSelect = it), false) })

		val fallIcon = "故障转移"
		addDivider(card)
		addSwitchRow(card,
			iconName = fallIcon,
			iconUrl = CustomRoutingCatalog.ICON_FALLBACK,
			title = fallIcon,
			subtitle = getString(R.string.custom_routing_fallback_desc),
			checked = spec.fallback,
			onChange = { updateSpec(spec.copy(fallback = it), false) })

		val lbIcon = "负载均衡"
		addDivider(card)
		addSwitchRow(card,
			iconName = lbIcon,
			iconUrl = CustomRoutingCatalog.ICON_BALANCE,
			title = lbIcon,
			subtitle = getString(R.string.custom_routing_load_balance_desc),
			checked = spec.loadBalance,
			onChange = { updateSpec(spec.copy(loadBalance = it), false) })

		val lrIcon = "低倍率节点"
		addDivider(card)
		addSwitchRow(card,
			iconName = lrIcon,
			iconUrl = CustomRoutingCatalog.ICON_LOW_RATE,
			title = lrIcon,
			subtitle = getString(R.string.custom_routing_low_rate_desc),
			checked = spec.lowRate,
			onChange = { updateSpec(spec.copy(lowRate = it), false) })
	}

	/** ── bottom sections ────────────────────────────────────────── */

	fun buildBottomSections() {
		// Rebuilds the lower area from scratch and points target at it, so the helpers below
		// append there.
		bottomSections.removeAllViews()
		target = bottomSections

		// custom rules
		val header = addHeader(getString(R.string.custom_routing_tab_rules), showActions = true)
		// The counter stays blank when there are no rules; otherwise it shows the formatted rule
		// count.
		header.findViewWithTag<TextView>("counter").text =
			if (spec.customRules.isEmpty()
			) "" else getString(R.string.custom_routing_rules_count, spec.customRules.size)
		header.findViewWithTag<TextView>("action").apply {
			setText(R.string.custom_routing_rules_add)
			setOnClickListener { addRules() }
		}
		val card = addCard()
		// With no rules, a hint text is shown instead of rows, and the inline add row still
		// follows.
		if (spec.customRules.isEmpty()) {
			val empty = TextView(this).apply {
				setText(R.string.custom_routing_rules_empty)
				textSize = 13f
                setLineSpacing(dp(3).toFloat(), 1f)
				setTextColor(
					ContextCompat.getColor(
						this@CustomRoutingActivity,
						R.color.settings_item_subtitle
					)
				)
				setPadding(dp(16), dp(16), dp(16), dp(12))
			}
			card.addView(empty)
		}
		// Each rule reuses the service row layout: a colored monogram badge instead of an image,
		// no switch, and an exit badge.
		for ((i, rule) in spec.customRules.withIndex()) {
			if (i > 0) addDivider(card)
			val row =
				layoutInflater.inflate(R.layout.item_routing_row, card, false)
			// The three domain types get their own badge text and color. Any other type, including
			// unexpected values, is shown as "IP".
			val (label, color) = when (rule.type) {
				"DOMAIN" -> getString(R.string.custom_routing_rule_badge_domain) to 0xFF5E5CE6.toInt()
				"DOMAIN-SUFFIX" -> getString(R.string.custom_routing_rule_badge_suffix) to 0xFF0A84FF.toInt()
				"DOMAIN-KEYWORD" -> getString(R.string.custom_routing_rule_badge_keyword) to 0xFFFF9F0A.toInt()
				else -> "IP" to 0xFF30B0C7.toInt()
			}
			row.findViewById<TextView>(R.id.icon_monogram).apply {
				text = label;
                textSize = 11f;
                visibility = View.VISIBLE
			}
			// INVISIBLE rather than GONE, so the icon box keeps its size and the monogram sits
			// where the image would be.
			row.findViewById<View>(R.id.icon_image).visibility = View.INVISIBLE
			row.findViewById<View>(R.id.icon_box).background = GradientDrawable().apply {
				cornerRadius = dp(10).toFloat(); setColor(color)
			}
			row.findViewById<TextView>(R.id.title).text = rule.value
			row.findViewById<TextView>(R.id.subtitle).apply {
				maxLines = 1
				setText(
					when (rule.type) {
						"DOMAIN" -> R.string.custom_routing_rule_type_domain
						"DOMAIN-SUFFIX" -> R.string.custom_routing_rule_type_suffix
						"DOMAIN-KEYWORD" -> R.string.custom_routing_rule_type_keyword
						else -> R.string.custom_routing_rule_type_ip
					}
				)
			}
			row.findViewById<View>(R.id.toggle).visibility = View.GONE
			row.findViewById<TextView>(R.id.exit_badge).apply {
				visibility = View.VISIBLE
				val exit = rule.exit
				// Direct and reject get fixed colors. "svc:<id>" shows the service name only while
				// that service is enabled. A plain value is treated as a region id and named only
				// while that region is selected. Anything else shows the proxy label in the
				// subtitle color, so "svc:x" with x disabled reads as proxy.
				val (text, color) = when {
					exit == "direct" -> getString(R.string.custom_routing_exit_direct) to 0xFF34C759.toInt()
					exit == "reject" -> getString(R.string.custom_routing_exit_reject) to 0xFFFF3B30.toInt()
					exit.startsWith("svc:") -> {
						val _svc = CustomRoutingCatalog.servicesById[exit.removePrefix("svc:")]
						if (_svc != null && _svc.id in spec.services)
							_svc.name to primaryColor
						else getString(R.string.custom_routing_exit_proxy) to ContextCompat.getColor(
						    this@CustomRoutingActivity,
						    R.color.settings_item_subtitle
					    )
					}
					// A literal "proxy" exit is shown with the accent color, unlike the fallback
					// proxy label above, which uses the muted subtitle color.
					exit == "proxy" -> getString(R.string.custom_routing_exit_proxy) to primaryColor
					else -> {
						val _region = CustomRoutingCatalog.regionsById[exit]
						if (_region != null && _region.id in spec.regions)
							_region.name to primaryColor
						else getString(R.string.custom_routing_exit_proxy) to ContextCompat.getColor(
						    this@CustomRoutingActivity,
						    R.color.settings_item_subtitle
					    )
					}
				}
				styleBadge(this, text to color)
			}
			row.setOnClickListener {
				// Reads the rule by its index when tapped; the list is rebuilt after every rule
				// change, so index i still matches this row.
				val current = spec.customRules[i]
				// Rules may target other services (true) and no region is blocked. The picker icon
				// comes from rulesIcon under the shared "rules" key.
				showExitSheet(
					current.value,
					"规则出口",
					rulesIcon,
					"rules",
					current.exit,
					emptySet(),
					true
				) { key ->
					val newList = spec.customRules.toMutableList()
					// Replaces only the exit of rule i in a copied list; the value and type are
					// kept.
					newList[i] = current.copy(exit = key)
					// Uses rebuild=true because rule rows live in the bottom area, which the
					// in-place refresh methods do not touch.
					updateSpec(spec.copy(customRules = newList), true)
				}
			}
			card.addView(row)
		}
		// inline add row
		addDivider(card)
		// The inline add row starts the same flow as the header action, so both paths add rules
		// the same way.
		card.addView(TextView(this).apply {
			text = "＋  " + getString(R.string.custom_routing_rules_add_row)
			textSize = 15f
			setTextColor(primaryColor)
			gravity = Gravity.CENTER_VERTICAL
			minHeight = dp(52)
			setPadding(dp(18), 0, dp(16), 0)
			val _tv = TypedValue()
			// Resolves the theme's selectable background so the row shows standard touch feedback.
			context.theme.resolveAttribute(
				android.R.attr.selectableItemBackground,
				_tv,
				true
			)
			setBackgroundResource(_tv.resourceId)
			setOnClickListener { addRules() }
		})

		// advanced toggles
		addHeader(getString(R.string.custom_routing_section_advanced), showActions = false)
		val adv = addCard()
		// All advanced switches save with rebuild=true, so both sections and the activity styling
		// are redone after each change.
		addSwitchRow(adv,
			iconName = "block_quic",
			iconUrl = "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/Reject.png",
			title = getString(R.string.custom_routing_block_quic),
			subtitle = getString(R.string.custom_routing_block_quic_desc),
			checked = spec.blockQuic,
			onChange = { updateSpec(spec.copy(blockQuic = it), true) })
		addDivider(adv)
		addSwitchRow(adv,
			iconName = "hide_info",
			iconUrl = "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/Filter.png",
			title = getString(R.string.custom_routing_hide_info),
			subtitle = getString(R.string.custom_routing_hide_info_desc),
			checked = spec.hideInfoNodes,
			onChange = { updateSpec(spec.copy(hideInfoNodes = it), true) })
		addDivider(adv)
		addSwitchRow(adv,
			iconName = "国内服务",
			iconUrl = CustomRoutingCatalog.ICON_CHINA,
			title = getString(R.string.custom_routing_china_group),
			subtitle = getString(R.string.custom_routing_china_group_desc),
			checked = spec.chinaGroup,
			onChange = { updateSpec(spec.copy(chinaGroup = it), true) })
		addDivider(adv)
		addSwitchRow(adv,
			iconName = "ipv6",
			iconUrl = "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/Global.png",
			title = getString(R.string.custom_routing_ipv6),
			subtitle = getString(R.string.custom_routing_ipv6_desc),
			checked = spec.ipv6,
			onChange = { updateSpec(spec.copy(ipv6 = it), true) })
		// Target is restored to the main container, so a later buildSections or addHeader does not
		// write into the bottom area.
		target = sectionsContainer
		// Settles only the bottom area's switches; buildSections settles the main container on its
		// own.
		settleSwitches(bottomSections)
	}

	/** target for addHeader / addCard — swapped between main and bottom sections */
	lateinit var target: LinearLayout

	/** ── state + summary ────────────────────────────────────────── */

	fun updateSpec(
		newSpec: CustomRoutingSpec, rebuild: Boolean
	) {
		// The equality check is what stops feedback loops: when a refresh sets a switch to the
		// value it already has in spec, the listener calls back with an identical copy and the
		// method returns here.
		if (spec == newSpec) return
		spec = newSpec
		// Each real change is written to preferences at once as JSON under "custom_routing_spec";
		// apply() does the write without blocking the UI thread.
		getSharedPreferences("converter_settings", MODE_PRIVATE).edit().putString(
			"custom_routing_spec",
			newSpec.toJson().toString()
		).apply()
		// A rebuild replaces both view trees and runs applyToActivity again. Otherwise only
		// service rows and category headers are refreshed, which is enough when the changed views
		// already restyle themselves.
		if (rebuild) {
			buildSections()
			buildBottomSections()
			applyToActivity(this)
		} else {
			refreshServiceRows()
			refreshCategoryHeaders()
		}
		// The summary and tab counts are refreshed on both paths, since every field of the spec
		// can change them.
		refreshSummary()
		refreshTabs()
	}

	private fun toggleService(id: String, on: Boolean) {
		// Copies the list before editing, so spec is never changed in place. Turning on an id that
		// is already present, or off one that is absent, gives an equal spec and no save.
		val list = ArrayList(spec.services)
		if (on) {
			if (id !in list
			) list.add(id)
		} else list.remove(id)
		updateSpec(spec.copy(services = list.toCollection(LinkedHashSet())), false)
	}

	fun refreshServiceRows() {
		for ((id, row) in serviceRows) {
			// Rows whose id is missing from the catalog are skipped.
			val service = CustomRoutingCatalog.servicesById[id] ?: continue
			val on = id in spec.services
			val toggle = row.findViewById<Switch>(R.id.toggle)
			// Only writes when the value differs, which avoids firing the change listener for rows
			// that are already right.
			if (toggle.isChecked != on) toggle.isChecked = on
			val badge = row.findViewById<TextView>(R.id.exit_badge)
			if (on) {
				badge.visibility = View.VISIBLE
				val _sub = ContextCompat.getColor(this, R.color.settings_item_subtitle)
				// The stored exit wins; without one the service's defaultExit is used.
				val exit = spec.exits[service.id] ?: service.defaultExit
				val (text, color) = when (exit) {
					"proxy" -> getString(R.string.custom_routing_exit_proxy) to primaryColor
					"direct" -> getString(R.string.custom_routing_exit_direct) to 0xFF34C759.toInt()
					"reject" -> getString(R.string.custom_routing_exit_reject) to 0xFFFF3B30.toInt()
					else -> {
						val _region = CustomRoutingCatalog.regionsById[exit]
						// region exit not enabled or excluded → fall back to proxy
						if (_region != null && _region.id in spec.regions && _region.id !in service.excludedRegions
						)
							_region.name to primaryColor
						else getString(R.string.custom_routing_exit_proxy) to _sub
					}
				}
				styleBadge(badge, text to color)
			} else {
				badge.visibility = View.GONE
			}
			// Disabled services are dimmed: the icon box to 45% opacity and the title to 60%.
			row.findViewById<View>(R.id.icon_box).alpha = if (on) 1f else 0.45f
			row.findViewById<TextView>(R.id.title).alpha = if (on) 1f else 0.6f
		}
	}

	fun refreshCategoryHeaders() {
		for ((category, counter) in categoryCounters) {
			val tabServices = CustomRoutingCatalog.services.filter { it.category == category }
			val selected = tabServices.count { it.id in spec.services }
			// Shows selected/total for the category, for example "3/7"; an empty category shows
			// "0/0".
			counter.text = "$selected/${tabServices.size}"
			val action = categoryActions[category]
			// The action offers select-none only when every service is selected. An empty category
			// counts as fully selected (0 == 0) and so also shows select-none.
			action?.setText(
				if (selected == tabServices.size) R.string.custom_routing_select_none else R.string.custom_routing_select_all
			)
		}
	}

	fun refreshSummary() {
		// The count, the number of enabled services and regions, and the icon stack are all
		// derived from the current spec.
		summaryCount.text = spec.estimatedGroupCount().toString()
		val services = spec.enabledServices();
		val regions = spec.enabledRegions()
		summaryDetail.text =
			getString(R.string.custom_routing_summary_detail, services.size, regions.size)
		// Icons not cached yet are passed as null; the stack is updated with them only on a later
		// refreshSummary.
		summaryIcons.setItems(services.map { RoutingIconStackView.Item(it.name, iconCache[it.id]) })
	}

	fun styleBadge(badge: TextView, pair: Pair<String, Int>) {
		val (text, color) = pair
		badge.text = text
		badge.setTextColor(color)
		badge.background = GradientDrawable().apply {
			cornerRadius = dp(13).toFloat()
			// The background is the text color at alpha 31 out of 255, so each badge gets a faint
			// tint of its own color.
			setColor(ColorUtils.setAlphaComponent(color, 31))
		}
        // mutate() gives this badge its own chevron state, so tinting it does not recolor other
        // uses of the same resource.
        val _d = ContextCompat.getDrawable(this, R.drawable.ic_baseline_chevron_right)?.mutate()
		// setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set or the
		// chevron would not show at the intended size.
		_d?.setBounds(0, 0, dp(14), dp(14));
		_d?.setTint(color)
		badge.setCompoundDrawablesRelative(null, null, _d, null)
	}

	/** sets a copy of the flag drawable as the chip's start compound drawable. */
	internal fun applyChipFlag(chip: TextView, flagDrawable: Drawable) {
        // A new drawable from the constant state, mutated, gives the chip its own bounds. Without
        // a constant state, the cached instance itself is used.
        val flagTint = flagDrawable.constantState?.newDrawable(resources)?.mutate() ?: flagDrawable
		flagTint.setBounds(0, 0, dp(18), dp(18))
		chip.setCompoundDrawablesRelative(flagTint, null, null, null)
	}

	fun styleRegionChip(chip: TextView, selected: Boolean) {
		chip.background = GradientDrawable().apply {
			// Selected chips get the accent color at alpha 38 as fill and at alpha 102 as a 1dp
			// stroke. Unselected chips use the divider color with no stroke.
			cornerRadius = dp(18).toFloat()
			setColor(
				if (selected) ColorUtils.setAlphaComponent(primaryColor, 38)
				else ContextCompat.getColor(
					this@CustomRoutingActivity,
					R.color.settings_divider
				)
			)
			if (selected) setStroke(dp(1), ColorUtils.setAlphaComponent(primaryColor, 102))
		}
		chip.setTextColor(
			if (selected) primaryColor
			else ContextCompat.getColor(this, R.color.settings_item_text)
		)
		chip.paint.isFakeBoldText = selected
		// The selected state is also set on the view, so the view's own state matches the styling.
		chip.isSelected = selected
	}

	/** ── icon loading ───────────────────────────────────────────── */

	fun bindIcon(row: View, name: String, url: String, key: String) {
		// Shows an image for key from iconCache if present. Otherwise it shows a blank box and
		// loads the icon for name and url. On success it caches and shows
		// the image; on failure it shows the name's uppercased first letter, or "?" for an empty
		// name.
		val box = row.findViewById<FrameLayout>(R.id.icon_box)
		val mono = row.findViewById<TextView>(R.id.icon_monogram)
		val image = row.findViewById<ImageView>(R.id.icon_image)
		val bg = ContextCompat.getColor(this, R.color.settings_divider)

		// The local helper shows the image, hides the monogram and redraws the box background with
		// the divider color.
		fun showImage(drawable: Drawable) {
			image.setImageDrawable(drawable)
			image.visibility = View.VISIBLE
			mono.visibility = View.INVISIBLE
			box.background = GradientDrawable().apply {
				cornerRadius = dp(10).toFloat(); setColor(bg)
			}
		}

		val cached = iconCache[key]
		if (cached != null) {
            // The view gets its own mutable copy where the drawable supports one, so bounds or
            // state changes on it do not affect the cached original or other rows.
            val cachedDrawable = cached.constantState?.newDrawable(resources)?.mutate() ?: cached
			showImage(cachedDrawable)
			return
		}
		// Clears any monogram left in the row and shows an empty colored box while the load is
		// running.
		mono.text = ""
		mono.visibility = View.INVISIBLE
		image.visibility = View.INVISIBLE
		box.background =
			GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(bg) }
		lifecycleScope.launch {
			val loaded = RoutingIcons.load(this@CustomRoutingActivity, name, url)
			if (loaded != null) {
				// Stores the original and displays a copy of it, the same split used for cache
				// hits.
				iconCache[key] = loaded
				showImage(loaded.constantState?.newDrawable(resources)?.mutate() ?: loaded)
			} else {
				image.setImageDrawable(null)
				image.visibility = View.INVISIBLE
				mono.text =
					name.firstOrNull()?.toString()?.uppercase() ?: "?"
				mono.visibility = View.VISIBLE
			}
		}
	}

	/** ── sheets + inputs ────────────────────────────────────────── */

	fun showExitSheet(
		title: String,
		iconName: String,
		iconUrl: String,
		iconKey: String,
		currentKey: String,
		unavailableKeys: Set<String>,
		includeServiceExit: Boolean,
		onSelected: (String) -> Unit
	) {
		// The sheet inflates with a theme matching the current dark mode rather than the
		// activity's context.
		val themeRes = if (ThemeManager.getCurrentIsDarkMode(this)) R.style.DiodosTheme_Dark else R.style.DiodosTheme
		val themedContext = ContextThemeWrapper(this, themeRes)
		val dialog = BottomSheetDialog(themedContext, R.style.BottomSheetDialogTheme)
		val sheet =
			LayoutInflater.from(themedContext).inflate(R.layout.dialog_routing_exit, null)
		// The header icon goes through bindIcon under iconKey, so the sheet shares cache entries
		// with rows that use the same key.
		bindIcon(sheet, iconName, iconUrl, iconKey)
		sheet.findViewById<TextView>(R.id.title).text = title
		val list = sheet.findViewById<LinearLayout>(R.id.options)

		// Options are listed in this order: proxy, each enabled region, enabled services except
		// "adblock" (only when includeServiceExit is set), then direct and reject. Only regions
		// can be disabled, and only when their id is in unavailableKeys.
		val options = buildList {
			add(ExitSheetOption("proxy", "节点选择", "节点选择", CustomRoutingCatalog.ICON_SELECT, true))
			for (region in spec.enabledRegions()) {
				// The label literal also serves as the icon name, which forms the "exit:" cache
				// key below.
				val regionLabel = region.name + "节点"
				add(ExitSheetOption(region.id, regionLabel, regionLabel, region.icon, region.id !in unavailableKeys))
			}
			if (includeServiceExit) for (svc in spec.enabledServices().filter { it.id != "adblock" })
				add(ExitSheetOption("svc:" + svc.id, svc.name, svc.name, svc.icon, true))
			add(ExitSheetOption("direct", getString(R.string.custom_routing_exit_direct), "DIRECT", CustomRoutingCatalog.ICON_DIRECT, true))
			add(ExitSheetOption("reject", getString(R.string.custom_routing_exit_reject), "REJECT", CustomRoutingCatalog.ICON_REJECT, true))
		}
		// The check mark goes on currentKey only if it is offered and enabled; otherwise it goes
		// on proxy. For example, a service routed to a region it excludes opens with proxy
		// checked.
		val selectable =
			if (options.any { it.key == currentKey && it.enabled }
			) currentKey else "proxy"

		for (opt in options) {
			val row = LayoutInflater.from(themedContext)
				.inflate(R.layout.item_routing_exit_option, list, false)
			row.findViewById<TextView>(R.id.label).text = opt.label
			val flag = row.findViewById<TextView>(R.id.flag)
			flag.text = ""
			flag.background = GradientDrawable().apply {
				cornerRadius = dp(8).toFloat(); setColor(
				    ContextCompat.getColor(themedContext, R.color.settings_divider)
			    )
			}
			val image = row.findViewById<ImageView>(R.id.option_icon)
			// Exit icons are cached under "exit:" plus the icon name, separate from the row keys
			// used elsewhere.
			val cacheKey = "exit:" + opt.iconName
			val cached = iconCache[cacheKey]
			if (cached != null) {
                val cachedDrawable = cached.constantState?.newDrawable(resources)?.mutate() ?: cached
				image.setImageDrawable(cachedDrawable)
				image.visibility = View.VISIBLE
				flag.visibility = View.INVISIBLE
			} else {
				// A failed load keeps the empty flag box visible in place of the icon.
				lifecycleScope.launch {
					val loaded = RoutingIcons.load(this@CustomRoutingActivity, opt.iconName, opt.iconUrl)
					if (loaded != null) {
						iconCache[cacheKey] = loaded
						image.setImageDrawable(loaded.constantState?.newDrawable(resources)?.mutate() ?: loaded)
						image.visibility = View.VISIBLE
						flag.visibility = View.INVISIBLE
					}
				}
			}
			// The note is shown only on disabled options.
			row.findViewById<TextView>(R.id.note).visibility =
				if (opt.enabled) View.GONE else View.VISIBLE
			row.findViewById<ImageView>(R.id.check).apply {
				visibility = if (opt.key == selectable) View.VISIBLE else View.INVISIBLE
				imageTintList = ColorStateList.valueOf(primaryColor)
			}
			// Disabled rows do not respond to clicks and are drawn at 40% opacity.
			row.isEnabled = opt.enabled
			row.alpha = if (opt.enabled) 1f else 0.4f
			// Selecting reports the key first, then closes the sheet; dismissing without a tap
			// reports nothing.
			row.setOnClickListener { onSelected(opt.key);dialog.dismiss() }
			list.addView(row)
		}
		// Opens the sheet fully expanded and sized to its content once shown, so long option lists
		// are not cut off at the peek height.
		dialog.setOnShowListener {
			val bottomSheet =
				dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).apply {
					state = BottomSheetBehavior.STATE_EXPANDED; isFitToContents = true
				}
			}
		}
		dialog.setContentView(sheet)
		dialog.show()
	}

	/** ── views + layout helpers ─────────────────────────────────── */

	fun addHeader(title: String, showActions: Boolean): LinearLayout {
		// A plain title row. With showActions, it also gets a "counter" TextView, a weighted
		// spacer that pushes an "action" TextView to the end, and the tags that callers look up
		// with findViewWithTag.
		val row = LinearLayout(this).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setPadding(dp(16), 0, dp(12), dp(8))
		}
		row.addView(TextView(this).apply {
			text = title
			textSize = 13f
			setTextColor(
				ContextCompat.getColor(
					this@CustomRoutingActivity,
					R.color.settings_section_text
				)
			)
		})
		if (showActions) {
			row.addView(TextView(this).apply {
				tag = "counter"
				textSize = 12f
				setPadding(dp(6), 0, 0, 0)
				setTextColor(
					ContextCompat.getColor(
						this@CustomRoutingActivity,
						R.color.settings_section_text
					)
				)
			})
			// A zero width with weight 1 makes this spacer take all the free width.
			row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
			row.addView(TextView(this).apply {
				tag = "action"
				textSize = 13f
				setTextColor(primaryColor)
				setPadding(dp(8), dp(4), dp(4), dp(4))
			})
		}
		// Appends to target, so the same helper serves both containers.
		target.addView(row)
		return row
	}

	fun addCard(): LinearLayout {
		// Builds a flat card with no elevation or stroke and returns the inner vertical layout,
		// which is where rows and dividers are added, not the card itself.
		val card = MaterialCardView(this, null).apply {
			setCardBackgroundColor(
				ContextCompat.getColor(
					this.context,
					R.color.settings_card_background
				)
			)
			radius =
                resources.getDimension(R.dimen.content_card_corner_radius)
			cardElevation = 0f;strokeWidth = 0
		}
		val inner = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
		card.addView(inner)
		val params = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		).apply { bottomMargin = dp(24) }
		// Each card has a 24dp bottom margin, which spaces it from the next header.
		target.addView(card, params)
		return inner
	}

	fun addDivider(inner: LinearLayout) {
		val div = View(this).apply {
			setBackgroundColor(
				ContextCompat.getColor(
					this.context,
					R.color.settings_divider
				)
			)
		}
		// The divider height is half a dp rounded down plus one pixel, never zero. Density 1 gives
		// 0 + 1 = 1 px; density 3 gives 3 / 2 + 1 = 2 px. The divider is inset 66dp from the
		// start.
		val params = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, dp(1) / 2 + 1
		).apply { marginStart = dp(66) }
		inner.addView(div, params)
	}

	fun addSwitchRow(
		card: LinearLayout,
		iconName: String,
		iconUrl: String,
		title: String,
		subtitle: String,
		checked: Boolean,
		onChange: (Boolean) -> Unit
	) {
		val row =
			layoutInflater.inflate(R.layout.item_routing_row, card, false)
		// Caches icons under "opt:" plus the icon name, so two rows that share a name also share
		// an icon.
		bindIcon(row, iconName, iconUrl, "opt:$iconName")
		row.findViewById<TextView>(R.id.title).text = title
		row.findViewById<TextView>(R.id.subtitle).text = subtitle
		val toggle = row.findViewById<Switch>(R.id.toggle)
		// The state is set before the listener is attached, so this first assignment does not call
		// onChange.
		toggle.isChecked = checked
		toggle.setOnCheckedChangeListener { _, on -> onChange(on) }
		// Tapping the row flips the switch, which calls onChange through the listener.
		row.setOnClickListener { toggle.isChecked = !toggle.isChecked }
		card.addView(row)
	}

	/**
	 * A two-step flow: the input dialog collects the text, then the exit sheet opens with proxy
	 * preselected and service exits offered. Whatever parseCustomRules returns for the text and
	 * chosen exit is appended to the existing rules. Dismissing the sheet adds nothing.
	 */
	fun addRules() {
		DiodosInputDialog(
			context = this,
			title = getString(R.string.custom_routing_rules_input_title),
			message = getString(R.string.custom_routing_rules_input_message),
			hint = getString(R.string.custom_routing_rules_input_hint),
			positiveText = getString(R.string.custom_routing_rules_next),
			negativeText = getString(android.R.string.cancel),
			onPositiveClick = { text: String ->
				showExitSheet(
					getString(R.string.custom_routing_rules_input_title),
					"规则出口",
					rulesIcon,
					"rules",
					"proxy",
					emptySet(),
					true
				) { exit ->
					updateSpec(spec.copy(customRules = spec.customRules + parseCustomRules(
						text,
						exit
					)), true)
				}
			}).show()
	}

	/** jumps every Switch under [root] to its current state once laid out. */
	fun settleSwitches(root: View) {
		// Posted so the walk runs after the current layout pass, when the newly added switches are
		// attached.
		root.post {
			// Recurses depth-first through every nested ViewGroup, so switches inside cards and
			// rows are reached too.
			fun walk(v: View) {
				if (v is Switch) {
					v.jumpDrawablesToCurrentState()
				}
				if (v is ViewGroup) {
					for (i in 0 until v.childCount) {
						walk(v.getChildAt(i))
					}
				}
			}
			walk(root)
		}
	}

	/**
	 * Truncates toward zero; with density 2.75, dp(1) = 2 and dp(14) = 38.
	 */
	fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

	companion object {
		// Maps each category to its title string resource. The when expression must cover every
		// enum value, so a new category fails to compile until a case is added here.
		fun categoryTitle(category: RoutingCategory) = when (category) {
		    RoutingCategory.AI -> R.string.custom_routing_cat_ai
		    RoutingCategory.STREAMING -> R.string.custom_routing_cat_streaming
		    RoutingCategory.SOCIAL -> R.string.custom_routing_cat_social
		    RoutingCategory.GAMING -> R.string.custom_routing_cat_gaming
		    RoutingCategory.DEVELOPER -> R.string.custom_routing_cat_developer
		    RoutingCategory.OFFICE -> R.string.custom_routing_cat_office
		    RoutingCategory.EDUCATION -> R.string.custom_routing_cat_education
		    RoutingCategory.FINANCE -> R.string.custom_routing_cat_finance
		    RoutingCategory.UTILITY -> R.string.custom_routing_cat_utility
		    RoutingCategory.PLATFORM -> R.string.custom_routing_cat_platform
		}

		/**
		 * One rule per line. "TYPE,value" keeps its type; a bare value is typed by its shape: an
		 * IPv4 address or CIDR becomes IP-CIDR, a dotted domain DOMAIN-SUFFIX and a single word
		 * DOMAIN-KEYWORD. Lines of any other shape are skipped.
		 */
		fun parseCustomRules(text: String, exit: String): List<CustomRule> =
			text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull { line ->
				if (line.contains(',')) {
					val type = line.substringBefore(',').trim().uppercase()
					val value = line.substringAfter(',').substringBefore(',').trim()
					if (type.isEmpty() || value.isEmpty()) null else CustomRule(type, value, exit)
				} else {
					val value = line.lowercase()
					when {
						CustomRule.ipv4.matches(value) -> CustomRule("IP-CIDR", if (value.contains('/')) value else "$value/32", exit)
						CustomRule.domain.matches(value) -> CustomRule("DOMAIN-SUFFIX", value, exit)
						CustomRule.keyword.matches(value) -> CustomRule("DOMAIN-KEYWORD", value, exit)
						else -> null
					}
				}
			}
	}
}
