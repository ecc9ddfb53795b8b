/*
 * Runs the "add widget" bottom sheet, which shows three panels inside one sheet: a grid gallery of
 * available cards, a detail panel with size-variant previews, and a colour page for editing a
 * gradient or solid card theme. onViewCreated wires all the views once; tapping a gallery tile
 * fills the shared state (detailWidget, detailSizes, draftTheme) that the detail and colour panels
 * then read. crossFade swaps panels, and navigateBack undoes one level at a time, from colour page
 * to detail to gallery. Every preview is built by createSizedPreview, which reads draftTheme, so
 * the draft colours show up in the detail pages and the colour preview. Pressing add passes the
 * card, the chosen variant and the draft theme to the listener, then plays the slide-out animation
 * before dismissing.
 */
package com.belnovo.diodos.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.forEachIndexed
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.TraceMerged
import androidx.viewpager2.widget.ViewPager2
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.CardOrderManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.cards.base.CardFactory
import com.belnovo.diodos.view.cards.base.CardTheme
import com.belnovo.diodos.view.cards.base.CardThemePresets
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.math.max
import kotlin.math.min

/**
 * 添加小部件的底部弹出页。
 *
 * 同一个 sheet 内切换：小部件列表 ⇄ 尺寸预览详情 ⇄ 配色页。
 *
 * @see WidgetSelectorBottomSheet.onWidgetSelectedListener 点"添加小部件"时回调。
 */
class WidgetSelectorBottomSheet : BottomSheetDialogFragment() {

    /**
     * Created in onViewCreated, which is also where it supplies the list of cards the gallery
     * shows.
     */
    private lateinit var cardOrderManager: CardOrderManager
    /**
     * The gallery grid; its width also sets the preview width on the other panels (width minus
     * 40dp).
     */
    private lateinit var listView: RecyclerView
    /**
     * The detail panel, a sibling of listView and paletteScroll; its visibility decides where back
     * navigation and the back key go.
     */
    private lateinit var detailScroll: NestedScrollView
    private lateinit var paletteScroll: NestedScrollView
    /**
     * Colour picker on the colour page; its callback writes into draftTheme.
     */
    private lateinit var palettePicker: HsvColorPickerView
    private lateinit var titleText: TextView
    /**
     * Back and add buttons are shown only while a card is selected; navigateBack hides them again
     * on the way back to the gallery.
     */
    private lateinit var backButton: View
    private lateinit var addButton: View

    /** 详情页当前展示的卡片 */
    private var detailWidget: DashboardCard? = null
    /** 当前卡片的尺寸变体 */
    private var detailSizes: List<Int> = listOf(0)
    /**
     * Receives the card, the size variant from currentVariant() and the draft theme, which is null
     * when default colours are kept.
     */
    private var onWidgetSelectedListener: ((DashboardCard, Int, CardTheme?) -> Unit)? = null
    /**
     * The callback last registered on the detail pager, kept so it can be unregistered before the
     * next card registers its own.
     */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Built on first use, because requireContext() only works once the fragment is attached.
     */
    private val uiStore: com.belnovo.diodos.store.UiStore by lazy { com.belnovo.diodos.store.UiStore(requireContext()) }

    /** 配色页：当前草稿色板（null = 默认配色） */
    private var draftTheme: CardTheme? = null
    /** 当前正在编辑的色标（true = 起点，false = 终点） */
    private var editingStart = true
    /** 预览 wrapper，配色改动时重算背景 */
    private var palettePreview: FrameLayout? = null

    /**
     * Should be set before the add button is pressed; with no listener the sheet still dismisses
     * without reporting anything.
     */
    fun setOnWidgetSelectedListener(listener: (DashboardCard, Int, CardTheme?) -> Unit) {
        this.onWidgetSelectedListener = listener
    }

    /** 当前选中的尺寸索引变体（双页 ViewPager 的当前页） */
    private fun currentVariant(): Int {
        // With no view the variant is 0; with one size variant the pager is not used and the
        // result is also 0.
        val pager = view?.findViewById<ViewPager2>(R.id.detail_pager) ?: return 0
        // The page index maps through detailSizes, so page 1 of [0, 1] gives variant 1.
        return if (detailSizes.size > 1) detailSizes[pager.currentItem] else 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_widget_selector, container, false)

    /**
     * Gives the dialog its bottom sheet style.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * Set in onStart, when the dialog and its behavior exist, so the sheet opens fully expanded
     * and never rests collapsed.
     */
    override fun onStart() {
        super.onStart()
        val d = dialog
        if (d is BottomSheetDialog) {
            // behavior is read with a safe call, so a missing behavior skips these settings.
            d.behavior?.let { b ->
                b.skipCollapsed = true
                b.state = BottomSheetBehavior.STATE_EXPANDED
                // 关闭 BottomSheetBehavior 自身的拖拽：下滑手势由标题栏驱动 content_container
                b.setDraggable(false)
            }
        }
    }

    /**
     * Every listener and panel is set up here, once per view; the gallery adapter's click handler
     * does most of the detail panel work.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cardOrderManager = CardOrderManager(requireContext())
        titleText = view.findViewById(R.id.title_text)
        backButton = view.findViewById(R.id.back_button)
        listView = view.findViewById(R.id.widget_list)
        detailScroll = view.findViewById(R.id.detail_scroll)
        addButton = view.findViewById(R.id.add_button)
        paletteScroll = view.findViewById(R.id.palette_scroll)
        palettePicker = view.findViewById(R.id.palette_picker)

        // sheet 高度 = 屏高 88%
        val content = view.findViewById<View>(R.id.content_container)
        // Fixed height of 88% of the screen height, e.g. 2400px gives (2400 * 0.88).toInt() =
        // 2112px.
        content.layoutParams.height = (resources.displayMetrics.heightPixels * 0.88f).toInt()

        // 系统栏沉浸：状态栏/小白条透明，内容延伸到窗口边缘
        dialog?.window?.let { window ->
            window.statusBarColor = Color.TRANSPARENT
            // FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars so the transparent
            // bars show the content behind them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = Color.TRANSPARENT
                @Suppress("DEPRECATION")
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
            }
            TraceMerged.apply(window, requireContext())
            // API 30+ uses setDecorFitsSystemWindows(false); older versions reach edge-to-edge
            // with the deprecated system UI flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
        // 小白条底部留位：取给定 inset 与 Activity 导航栏底 inset 的较大者（首帧可能 0，挂监听补齐）
        view.findViewById<View>(R.id.bottom_safe_area)?.let { safeArea ->
            fun applyBottomInset(inset: Int) {
                // Reads the navigation bar inset from the activity window, because the dialog
                // window can report 0 before its first insets pass.
                val navBottom = activity?.window?.decorView
                    ?.let { ViewCompat.getRootWindowInsets(it) }
                    ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
                // The larger value wins, e.g. inset 0 and nav bar 63 gives 63, so the spacer is
                // never shorter than the nav bar.
                val target = max(inset, navBottom)
                // Only writes and relayouts when the height really changes, so repeated inset
                // dispatches cost nothing.
                if (safeArea.layoutParams.height != target) {
                    safeArea.layoutParams.height = target
                    safeArea.requestLayout()
                }
            }
            // First call with 0 takes just the activity's nav bar inset; the listener corrects it
            // once real insets arrive.
            applyBottomInset(0)
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                applyBottomInset(insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
                // Returns the insets unconsumed, so child views still receive them.
                insets
            }
        }

        // Cancel plays the slide-out animation first; dismiss runs from the animation's end
        // callback.
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { animateOut { dismiss() } }

        // 返回：从详情页退回列表
        backButton.setOnClickListener { navigateBack() }

        // 添加：回传结果，连同配色草稿
        addButton.setOnClickListener {
            // Does nothing while no card is selected.
            detailWidget?.let { card ->
                addButton.isEnabled = false
                onWidgetSelectedListener?.invoke(card, currentVariant(), draftTheme)
                // Dismisses only after the listener has run, so the caller gets the result before
                // the sheet closes.
                animateOut { dismiss() }
            }
        }

        // 配色页入口（调色板按钮）
        val paletteButton = view.findViewById<View>(R.id.palette_button)
        // An oval background with alpha 20 of 255 over the primary text colour gives a faint round
        // button.
        paletteButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ColorUtils.setAlphaComponent(
                ContextCompat.getColor(requireContext(), R.color.fly_text_primary), 20))
        }
        paletteButton.setOnClickListener {
            // The colour page needs a selected card; a tap with none is ignored.
            val card = detailWidget ?: return@setOnClickListener
            titleText.text = getString(R.string.card_theme_title)
            // Opening the colour page always starts on the start stop.
            editingStart = true
            // 简易配色（纯色强调）下不显示双色标
            view.findViewById<View>(R.id.palette_stops)?.visibility =
                if (uiStore.dashboardSimpleThemeEnabled) View.GONE else View.VISIBLE
            // Preview is built before the controls refresh, so palettePreview exists when the
            // picker starts reporting colours.
            rebuildPalettePreview(card)
            refreshPaletteControls(syncPicker = true)
            // Resets scroll, so a page scrolled earlier opens at the top again.
            paletteScroll.scrollTo(0, 0)
            crossFade(detailScroll, paletteScroll, forward = true)
        }

        // 恢复默认
        view.findViewById<View>(R.id.palette_reset).setOnClickListener {
            // Clearing draftTheme brings back the card's default colours in the preview, and
            // refreshPaletteControls then disables this button.
            val card = detailWidget ?: return@setOnClickListener
            draftTheme = null
            rebuildPalettePreview(card)
            refreshPaletteControls(syncPicker = true)
        }

        // 起点/终点色标切换
        view.findViewById<View>(R.id.palette_stop_start).setOnClickListener {
            editingStart = true
            refreshPaletteControls(syncPicker = true)
        }
        view.findViewById<View>(R.id.palette_stop_end).setOnClickListener {
            editingStart = false
            refreshPaletteControls(syncPicker = true)
        }

        // HSV 取色
        palettePicker.setOnColorChanged { color ->
            val card = detailWidget ?: return@setOnColorChanged
            // 简易配色：一键纯色（起终点同色强调）；双色：改当前编辑的色标
            val theme = if (uiStore.dashboardSimpleThemeEnabled) {
                // In simple mode start and end are the same colour, so the accent is one solid
                // colour.
                CardTheme(color, color)
            } else {
                // Fallback chain for the colour that is not being edited: draft, then the card's
                // default theme, then the first preset.
                val base = draftTheme
                    ?: DashboardThemeHelper.defaultThemeOf(requireContext(), card)
                    ?: CardThemePresets.all.first().theme
                // Only the stop being edited changes, e.g. base (A, B) while editing the end with
                // colour C gives (A, C).
                if (editingStart) CardTheme(color, base.end) else CardTheme(base.start, color)
            }
            draftTheme = theme
            // Applies the theme to the existing preview instead of rebuilding it, since this fires
            // on every picker drag.
            palettePreview?.let {
                DashboardThemeHelper.applyCardTheme(
                    it, card, uiStore.dashboardSimpleThemeEnabled, theme
                )
            }
            // syncPicker = false, because pushing the colour back into the picker while the user
            // drags it would feed the change back in.
            refreshPaletteControls(syncPicker = false)
        }

        // 预设色板：每行 6 个色块
        val presetsLayout = view.findViewById<LinearLayout>(R.id.palette_presets)
        // Each swatch view is paired with its theme and stored in presetSwatches, so
        // refreshPaletteControls can outline the matching one.
        val swatches = mutableListOf<Pair<View, CardTheme>>()
        // Presets are laid out in rows of six, one horizontal LinearLayout per chunk.
        CardThemePresets.all.chunked(6).forEach { chunk ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            chunk.forEach { preset ->
                val swatch = FrameLayout(requireContext()).apply {
                    // With 4dp padding inside a 38dp swatch, the coloured dot is 30dp; the padding
                    // leaves room for the selection ring drawn as the swatch background.
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    contentDescription = getString(preset.nameRes)
                    setOnClickListener {
                        val card = detailWidget ?: return@setOnClickListener
                        // Picking a preset replaces the whole draft, so the preview is rebuilt and
                        // the picker moves to the new colour.
                        draftTheme = preset.theme
                        rebuildPalettePreview(card)
                        refreshPaletteControls(syncPicker = true)
                    }
                }
                val dot = View(requireContext()).apply {
                    background = preset.theme.toDrawable()
                }
                swatch.addView(dot)
                // 外层格子均分行宽，色块 38dp 居中
                val cell = FrameLayout(requireContext()).apply {
                    addView(swatch, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
                }
                // Zero width with weight 1 splits the row width evenly among the cells in that
                // row; each row is 42dp tall.
                row.addView(cell, LinearLayout.LayoutParams(0, dp(42), 1f))
                swatches.add(swatch to preset.theme)
            }
            presetsLayout.addView(row)
        }
        // Must be set before any colour page opens, since refreshPaletteControls walks this list.
        presetSwatches = swatches

        // 卡片去重（按 id），再重排：半宽卡两两配成一行，夹在中间的全宽卡顺延到这一对之后。
        val available = cardOrderManager.getAllAvailableCards().distinctBy { it.id }
        val ordered = mutableListOf<DashboardCard>()
        val halfPending = mutableListOf<DashboardCard>()
        for (card in available) {
            when {
                !isHalfWidth(card, 0) -> {
                    // A full-width card that comes while a half-width card is waiting is held
                    // back, so it follows the pair and no gap is left beside the lone half card.
                    if (halfPending.isEmpty()) ordered.add(card) else halfPending.add(card)
                }
                // The first half-width card waits for a partner.
                halfPending.isEmpty() -> halfPending.add(card)
                else -> {
                    // The pair comes first, then the held full-width cards, e.g. H1, F1, H2
                    // becomes H1, H2, F1.
                    ordered.add(halfPending[0]); ordered.add(card); ordered.addAll(halfPending.subList(1, halfPending.size))
                    halfPending.clear()
                }
            }
        }
        // A half-width card with no partner, and any full cards held after it, go at the end
        // unchanged.
        ordered.addAll(halfPending)
        val galleryCards = ordered

        // 网格：半宽并排一行、全宽独占一行
        val spanCount = 2
        val grid = GridLayoutManager(requireContext(), spanCount)
        // Half-width cards take 1 of the 2 spans and full-width cards take both, which matches the
        // pairing order built above.
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (isHalfWidth(galleryCards[position], 0)) 1 else spanCount
        }
        listView.layoutManager = grid
        // The click handler builds the whole detail panel for the tapped card.
        listView.adapter = WidgetGalleryAdapter(galleryCards) { card ->
            if (this@WidgetSelectorBottomSheet.view == null) return@WidgetGalleryAdapter
            detailWidget = card
            // 切卡清空上一张的配色草稿
            draftTheme = null
            titleText.text = card.title
            backButton.visibility = View.VISIBLE
            addButton.visibility = View.VISIBLE

            // 详情页头部说明：每张卡一句能力描述
            view.findViewById<TextView>(R.id.detail_description).apply {
                text = getString(
                    when (card.type) {
                        DashboardCard.CardType.USAGE -> R.string.widget_desc_usage
                        DashboardCard.CardType.NETWORK_STATS -> R.string.widget_desc_network_stats
                        DashboardCard.CardType.ACTIVITY_RANKING -> R.string.widget_desc_activity_ranking
                        DashboardCard.CardType.IP_ADDRESS -> R.string.widget_desc_ip_address
                        DashboardCard.CardType.MEMORY_USAGE -> R.string.widget_desc_memory_usage
                        DashboardCard.CardType.TRAFFIC_CHART -> R.string.widget_desc_traffic_chart
                        DashboardCard.CardType.UPTIME -> R.string.widget_desc_uptime
                        DashboardCard.CardType.SUBSCRIPTION_INFO -> R.string.widget_desc_subscription_info
                        DashboardCard.CardType.MEDIA_TEST -> R.string.widget_desc_media_test
                        DashboardCard.CardType.CONNECTIVITY_CHECK -> R.string.widget_desc_connectivity_check
                        DashboardCard.CardType.PHOTO -> R.string.widget_desc_photo
                        DashboardCard.CardType.ROUTE_TRACE -> R.string.widget_desc_route_trace
                        DashboardCard.CardType.OUTBOUND_MODE -> R.string.widget_desc_outbound_mode
                        DashboardCard.CardType.NETWORK_DETAIL -> R.string.widget_desc_network_detail
                    }
                )

                // 流量用量卡隐藏说明文案
                visibility = if (card.type == DashboardCard.CardType.USAGE) View.GONE else View.VISIBLE
            }
            // Variants run 0 until sizeVariantCount, e.g. a count of 2 gives [0, 1].
            detailSizes = (0 until CardFactory.getCard(card.type).sizeVariantCount()).toList()
            val singleContainer = view.findViewById<FrameLayout>(R.id.detail_single)
            val pager = view.findViewById<ViewPager2>(R.id.detail_pager)
            val dots = view.findViewById<LinearLayout>(R.id.size_dots)
            val hint = view.findViewById<TextView>(R.id.size_hint)
            val sizeLabel = view.findViewById<TextView>(R.id.size_label)
            // The old single preview is removed before the measuring pass below.
            singleContainer.removeAllViews()

            // Preview width is the gallery width minus 40dp.
            val pageWidth = listView.width - dp(40)
            val simple = uiStore.dashboardSimpleThemeEnabled
            // 所有变体预览里最高者定容器高度
            val scalePx = dp(240)
            // Every variant is built and measured at the page width just to find the tallest;
            // these measured previews are never attached.
            val maxPreviewHeight = detailSizes.maxOf { variant ->
                createSizedPreview(singleContainer, card, variant, pageWidth, simple, scalePx).apply {
                    measure(
                        View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                }.layoutParams.height
            }

            // 单尺寸直接放预览；多尺寸用 ViewPager2 + 圆点指示
            if (detailSizes.size == 1) {
                singleContainer.visibility = View.VISIBLE
                pager.visibility = View.GONE
                dots.visibility = View.GONE
                hint.visibility = View.GONE
                val preview = createSizedPreview(singleContainer, card, 0, pageWidth, simple, scalePx)
                singleContainer.addView(preview, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    preview.layoutParams.height).apply { gravity = Gravity.CENTER })
                sizeLabel.text = sizeLabelOf(card, 0)
            } else {
                singleContainer.visibility = View.GONE
                pager.visibility = View.VISIBLE
                dots.visibility = View.VISIBLE
                hint.visibility = View.VISIBLE
                hint.setText(if (card.type == DashboardCard.CardType.USAGE) R.string.widget_usage_swipe_hint
                    else R.string.widget_size_hint)
                // Pages are built with the same width, mode and 240dp cap used in the measuring
                // pass, so they fit in the measured height.
                pager.adapter = SizePageAdapter(card, detailSizes, pageWidth, simple)
                val count = detailSizes.size
                dots.removeAllViews()
                val dotSize = dp(7)
                val dotColor = ContextCompat.getColor(requireContext(), R.color.fly_text_primary)
                // Each dot after the first gets an 8dp start margin.
                repeat(count) { i ->
                    dots.addView(View(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                            if (i > 0) marginStart = dp(8)
                        }
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(dotColor)
                        }
                    })
                }
                // 随翻页更新下方 size 标签与圆点指示
                val onPage: (Int) -> Unit = { pos ->
                    sizeLabel.text = sizeLabelOf(card, detailSizes.getOrElse(pos) { detailSizes[0] })
                    dots.forEachIndexed { i, dotView ->
                        (dotView.background as GradientDrawable).setColor(
                            if (i == pos) dotColor
                            else ColorUtils.setAlphaComponent(dotColor, 70)
                        )
                        dotView.scaleX = if (i == pos) 1.4f else 1f
                        dotView.scaleY = if (i == pos) 1.4f else 1f
                    }
                }
                // Removing the previous card's callback keeps old callbacks from piling up on the
                // same pager and updating labels for a card that is no longer shown.
                pageCallback?.let { old -> pager.unregisterOnPageChangeCallback(old) }
                val stored = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) = onPage(position)
                }
                pager.registerOnPageChangeCallback(stored)
                pageCallback = stored
                // Jumps to page 0 without animation, and onPage(0) is called directly because
                // staying on page 0 may not report a page change.
                pager.setCurrentItem(0, false)
                onPage(0)
            }

            // 可见容器高度 = 所有尺寸预览的最大高度
            val sizedContainer: ViewGroup = if (detailSizes.size == 1) singleContainer else pager
            // The shown container is fixed to the tallest variant, so swiping between sizes does
            // not change the panel height.
            sizedContainer.layoutParams.height = maxPreviewHeight
            sizedContainer.requestLayout()

            // 布局后再确认一次容器高度并回到顶部
            detailScroll.post {
                if (sizedContainer.layoutParams.height != maxPreviewHeight) {
                    sizedContainer.layoutParams.height = maxPreviewHeight
                    sizedContainer.requestLayout()
                }
                detailScroll.scrollTo(0, 0)
            }
            // Also scrolls to the top at once, so the panel does not appear at the old offset for
            // one frame.
            detailScroll.scrollTo(0, 0)
            // 卡片过渡：列表淡出；详情从右滑入 + 淡入（220ms）
            crossFade(listView, detailScroll, forward = true)
        }

        // 拖动标题栏下滑关闭：超过 1/4 高度或快速下甩即关闭，否则回弹
        val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
        // These are shared between the drag handle and the header bar through one listener, so a
        // drag can only use one of them at a time.
        var downY = 0f
        var dragging = false
        var velocityTracker: VelocityTracker? = null
        val dragListener = View.OnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // rawY is in screen coordinates, so moving content does not change the
                    // reference point under the finger.
                    downY = event.rawY
                    dragging = false
                    // Recycles any tracker left from a gesture that never ended before a new one
                    // is obtained.
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                    // Stops a bounce-back still running, so the drag starts from where the panel
                    // is now.
                    content.animate().cancel()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addMovement(event)
                    val dy = event.rawY - downY
                    // The drag starts only after moving down past the touch slop; the parent is
                    // then told not to intercept the rest of the gesture.
                    if (!dragging && dy > touchSlop) {
                        dragging = true
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    // Upward movement is clamped to 0, so the panel never goes above its resting
                    // place.
                    if (dragging) content.translationY = dy.coerceAtLeast(0f)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    velocityTracker?.addMovement(event)
                    // Units of 1000 give pixels per second.
                    velocityTracker?.computeCurrentVelocity(1000)
                    val velocityY = velocityTracker?.yVelocity ?: 0f
                    velocityTracker?.recycle()
                    velocityTracker = null
                    if (dragging) {
                        dragging = false
                        // Closes after dragging past a quarter of the panel height (e.g. 500px on
                        // a 2000px panel) or a downward fling faster than 1500px/s; otherwise it
                        // springs back with a slight overshoot.
                        if (content.translationY > content.height / 4f || velocityY > 1500f) {
                            // Finishes the slide down and dismisses from the end action, the same
                            // way as animateOut but starting from the current offset.
                            content.animate().translationY(content.height.toFloat()).alpha(0.6f)
                                .setDuration(200)
                                .setInterpolator(DecelerateInterpolator())
                                .withEndAction { dismiss() }.start()
                        } else {
                            content.animate().translationY(0f).setDuration(220)
                                .setInterpolator(OvershootInterpolator(0.8f)).start()
                        }
                    }
                    // UP and CANCEL are always consumed, even when no drag happened.
                    true
                }
                else -> false
            }
        }
        // Only the drag handle area and header bar take this gesture, so scrolling inside the
        // panels is not affected.
        view.findViewById<View>(R.id.drag_handle_area).setOnTouchListener(dragListener)
        view.findViewById<View>(R.id.header_bar).setOnTouchListener(dragListener)

        // 系统返回键：详情/配色页时先逐级退回
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
                (detailScroll.visibility == View.VISIBLE || paletteScroll.visibility == View.VISIBLE)
            ) {
                // Back releases are consumed while the detail or colour panel is visible; in the
                // gallery, false leaves the key to the dialog.
                navigateBack()
                true
            } else {
                false
            }
        }

        // 入场：面板从底部滑入
        this.view?.findViewById<View>(R.id.content_container)?.let { panel ->
            panel.post {
                panel.translationY = panel.height.toFloat()
                panel.animate().translationY(0f).setDuration(280)
                    .setInterpolator(DecelerateInterpolator()).start()
            }
        }
    }

    /** 关闭动画：面板主体下滑 + 淡出，结束后回调；无面板时直接回调。 */
    private fun animateOut(onEnd: () -> Unit) {
        // Animates content_container, not the dialog window.
        val target = view?.findViewById<View>(R.id.content_container)
        // With no view there is nothing to animate, so onEnd runs at once and dismissal still
        // happens.
        if (target == null) {
            onEnd()
            return
        }
        // Slides from 0 to the panel's own height while fading from 1 to 0; both share the 280ms
        // duration and the decelerate interpolator.
        val disappear = ObjectAnimator.ofFloat(
            target, "translationY", 0f, target.height.toFloat()
        )
        val fade = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f)
        AnimatorSet().apply {
            playTogether(disappear, fade)
            duration = 280
            interpolator = DecelerateInterpolator()
            // onEnd runs from the animator's end callback, so the caller's dismiss waits for the
            // animation.
            doOnEnd { onEnd() }
            start()
        }
    }

    /** 两个同级面板的横向淡入淡出切换。 */
    private fun crossFade(out: View, `in`: View, forward: Boolean) {
        // Cancelling first matters: a ViewPropertyAnimator end action only runs when its animation
        // ends normally, so a fade-out still running on in cannot later set it to GONE.
        out.animate().cancel()
        `in`.animate().cancel()
        `in`.alpha = 0f
        `in`.visibility = View.VISIBLE
        // Forward enters from 24dp to the right, backward from 24dp to the left, sliding to 0
        // while fading in over 220ms.
        `in`.translationX = if (forward) dp(24).toFloat() else -dp(24).toFloat()
        `in`.animate().alpha(1f).translationX(0f).setDuration(220)
            .setInterpolator(DecelerateInterpolator()).start()
        // out fades faster (150ms) and is set to GONE only at the end, so the two panels briefly
        // overlap.
        out.animate().alpha(0f).setDuration(150).withEndAction { out.visibility = View.GONE }.start()
    }

    /**
     * Truncates toward zero, e.g. 24dp at density 2.75 gives 66px.
     */
    private fun dp(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    /** 返回列表 / 退出配色页（title bar 返回键 + 系统返回键共用）。 */
    private fun navigateBack() {
        // The colour page is checked first, so back always goes one level at a time: colour page
        // to detail, then detail to gallery.
        if (paletteScroll.visibility == View.VISIBLE) {
            // 配色页 → 详情页：重建预览反映新背景
            titleText.text = detailWidget?.title
            // Dropped so a later picker callback cannot write into a preview that is no longer on
            // screen.
            palettePreview = null
            view?.let { root ->
                val card = detailWidget
                if (card != null) {
                    val single = root.findViewById<FrameLayout>(R.id.detail_single)
                    // The single preview is rebuilt so it picks up draftTheme; with several sizes,
                    // notifyDataSetChanged rebinds the pages, which rebuild through
                    // createSizedPreview with the draft.
                    if (detailSizes.size == 1) {
                        single.removeAllViews()
                        val pw = listView.width - dp(40)
                        val preview = createSizedPreview(single, card, 0, pw, uiStore.dashboardSimpleThemeEnabled, dp(240))
                        single.addView(preview, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            preview.layoutParams.height).apply { gravity = Gravity.CENTER })
                    } else {
                        root.findViewById<ViewPager2>(R.id.detail_pager).adapter?.notifyDataSetChanged()
                    }
                }
            }
            crossFade(paletteScroll, detailScroll, forward = false)
        } else {
            // 详情页 → 列表页
            detailWidget = null
            draftTheme = null
            titleText.text = getString(R.string.add_widget_title)
            backButton.visibility = View.GONE
            addButton.visibility = View.GONE
            crossFade(detailScroll, listView, forward = false)
        }
    }

    // ======== 配色 ========

    /** 重建配色页预览。 */
    private fun rebuildPalettePreview(card: DashboardCard) {
        // Skips when there is no view or the preview container cannot be found.
        val root = view ?: return
        val container = root.findViewById<FrameLayout>(R.id.palette_preview) ?: return
        container.removeAllViews()
        val simple = uiStore.dashboardSimpleThemeEnabled
        // The preview shows the size variant currently selected in the detail pager.
        val variant = currentVariant()
        val pw = listView.width - dp(40)
        // 预览高度上限 124dp，超出时等比缩小
        val preview = createSizedPreview(container, card, variant, pw, simple, dp(124))
        container.addView(preview)
        // Kept so picker changes can repaint it in place.
        palettePreview = preview
    }

    /**
     * 刷新配色页：按当前模式（纯色/双色）同步取色器与色标；预设高亮/描边；恢复默认启停；
     * 浅色时的可读性提示。
     *
     * @param syncPicker true 时把取色器颜色对齐当前选中色；false（取色器自驱）只刷 UI
     */
    private fun refreshPaletteControls(syncPicker: Boolean) {
        // Needs both a view and a selected card; the shown theme is the draft or, without one, the
        // same default chain the picker callback uses.
        val root = view ?: return
        val card = detailWidget ?: return
        val theme = draftTheme
            ?: DashboardThemeHelper.defaultThemeOf(requireContext(), card)
            ?: CardThemePresets.all.first().theme
        val simple = uiStore.dashboardSimpleThemeEnabled

        if (simple) {
            // 简易配色：取色器对齐当前强调色
            if (syncPicker) {
                // The simple-mode accent depends on dark mode, so the picker is set to what the
                // card really shows, not to theme.start.
                val isDark = com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(requireContext())
                palettePicker.setColor(DashboardThemeHelper.simpleAccentOf(requireContext(), theme, isDark))
            }
        } else {
            val a = theme.start
            val b = theme.end
            if (syncPicker) palettePicker.setColor(if (editingStart) a else b)
            // 色标：色点 + 文字徽章
            bindStopChip(root.findViewById(R.id.palette_stop_start), a, active = editingStart)
            bindStopChip(root.findViewById(R.id.palette_stop_end), b, active = !editingStart)
        }

        // 预设：与当前草稿一致者高亮
        val ring = ContextCompat.getColor(requireContext(), R.color.fly_text_primary)
        presetSwatches.forEach { (swatch, preset) ->
            val selected = preset == draftTheme
            swatch.background = if (selected) GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(2), ring)
            } else null
            swatch.isSelected = selected
        }

        // 恢复默认：有草稿才可点
        val reset = root.findViewById<View>(R.id.palette_reset)
        // Reset is disabled and dimmed to 40% opacity unless a draft exists.
        reset.isEnabled = (draftTheme != null)
        reset.alpha = if (draftTheme != null) 1f else 0.4f

        // 草稿配色偏浅（与白字对比度低）时给个轻提示
        val hint = root.findViewById<TextView>(R.id.palette_hint)
        // The hint shows only for a two-colour draft where the weaker of the two contrasts against
        // white is below 1.6; with no draft the MAX_VALUE fallback keeps it hidden.
        val text = when {
            simple -> null   // 简易配色不提示
            (draftTheme?.let {
                min(
                    ColorUtils.calculateContrast(Color.WHITE, it.start),
                    ColorUtils.calculateContrast(Color.WHITE, it.end)
                )
            } ?: Double.MAX_VALUE) < 1.6 -> getString(R.string.card_theme_hint_light)
            else -> null
        }
        hint.text = text
        hint.visibility = if (text != null) View.VISIBLE else View.GONE
    }

    /** 色标徽章：左侧色点，激活态描边。 */
    private fun bindStopChip(chip: TextView, color: Int, active: Boolean) {
        // Active chips get a fill of alpha 28 of 255 plus a 1dp stroke; inactive ones only alpha
        // 12, fully rounded by the 20dp radius.
        val tint = ContextCompat.getColor(requireContext(), R.color.fly_text_primary)
        chip.background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            // 底色：激活态稍实，未激活极淡
            setColor(ColorUtils.setAlphaComponent(tint, if (active) 28 else 12))
            if (active) setStroke(dp(1), ContextCompat.getColor(requireContext(), R.color.card_theme_stop_stroke))
        }
        // 左侧色点：显示该色标的颜色
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                setSize(dp(16), dp(16))
            }, null, null, null
        )
    }

    /**
     * Filled once in onViewCreated; empty until then, so the highlight loop does nothing before it
     * is filled.
     */
    private var presetSwatches: List<Pair<View, CardTheme>> = emptyList()

    /** 某尺寸变体的徽章文案（"变体名 · 宽度"，单尺寸时只有宽度）。 */
    private fun sizeLabelOf(card: DashboardCard, variant: Int): String {
        // A single-size card gets only the width text; with several sizes the card's variant name
        // comes first, or large/compact for variant 0/other when it has none.
        val vp = CardFactory.getCard(card.type)
        val v = if (detailSizes.size == 1) null
        else vp.sizeVariantName(requireContext(), variant)
            ?: getString(if (variant == 0) R.string.widget_size_large else R.string.widget_size_compact)
        val width = getString(if (isHalfWidth(card, variant))
            R.string.widget_width_half else R.string.widget_width_full)
        // e.g. a named variant on a half-width card reads "name · half width".
        return if (v != null) "$v · $width" else width
    }

    /** 按给定变体创建预览，超过 maxHeight 时等比缩小。 */
    private fun createSizedPreview(
        container: FrameLayout, card: DashboardCard, variant: Int, controlsRowWidth: Int, simple: Boolean, maxHeight: Int
    ): FrameLayout {
        // Reads draftTheme, so every preview built here shows the current colour draft.
        val preview = WidgetPreview.create(container, card, variant, simple, draftTheme)
        // 半宽卡占半宽（减间距），全宽占满
        val full = if (isHalfWidth(card, variant)) (controlsRowWidth - resources.getDimensionPixelSize(R.dimen.spacing_small)) / 2 else controlsRowWidth
        // Height is measured unconstrained to get the card's natural height at that width.
        preview.measure(
            View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val naturalHeight = preview.measuredHeight
        // 高了等比缩进 maxHeight；矮了不拉伸（scale 1:1），保留自然尺寸
        val scale = if (naturalHeight > maxHeight) maxHeight.toFloat() / naturalHeight else 1f
        preview.scaleX = scale
        preview.scaleY = scale
        // wrapper：高度 = 缩放后高度，卡片居中
        val wrapper = FrameLayout(preview.context)
        // The preview keeps its natural layout size and is scaled visually around its centre, so
        // its contents do not reflow.
        wrapper.addView(preview, FrameLayout.LayoutParams(full, naturalHeight).apply {
            gravity = Gravity.CENTER
        })
        // The wrapper takes the scaled height (600 * 0.8 = 480), so the space around the shrunken
        // card is not left empty.
        wrapper.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (naturalHeight * scale).toInt()
        )
        return wrapper
    }

    /** 该尺寸变体下卡片是否半宽（用于决定是否成对）。 */
    private fun isHalfWidth(card: DashboardCard, variant: Int): Boolean =
        CardFactory.getCard(card.type).cardSizeFor(variant, card.size) == DashboardCard.CardSize.HALF_WIDTH

    /** ViewPager2 尺寸页：每页渲染一张变体预览 */
    private inner class SizePageAdapter(
        private val widget: DashboardCard, private val sizes: List<Int>, private val pageWidth: Int, private val simple: Boolean
    ) : RecyclerView.Adapter<SizePageAdapter.PageHolder>() {
        /**
         * Each page is a plain FrameLayout filling the pager.
         */
        inner class PageHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
        override fun getItemCount() = sizes.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(
            FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        )
        /**
         * Each bind clears and rebuilds the preview, so notifyDataSetChanged from navigateBack
         * repaints pages with the current draft.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.container.removeAllViews()
            val pv = createSizedPreview(holder.container, widget, sizes[position], pageWidth, simple, dp(240))
            holder.container.addView(pv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                pv.layoutParams.height
            ).apply { gravity = Gravity.CENTER })
        }
    }

    /** 小部件图库：预览卡网格，点击进入详情页 */
    inner class WidgetGalleryAdapter(
        private val widgets: List<DashboardCard>,
        val onClick: (DashboardCard) -> Unit
    ) : RecyclerView.Adapter<WidgetGalleryAdapter.TileHolder>() {

        /**
         * Read once when the adapter is built, so gallery tiles keep the mode that was current
         * when the sheet opened.
         */
        private val simple: Boolean = uiStore.dashboardSimpleThemeEnabled
        inner class TileHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: FrameLayout = view.findViewById(R.id.preview_container)
            val clickCatcher: View = view.findViewById(R.id.click_catcher)
            val caption: TextView = view.findViewById(R.id.preview_caption)
        }

        override fun getItemCount(): Int = widgets.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_widget_preview_tile, parent, false)
            return TileHolder(view)
        }

        /**
         * Tiles always show variant 0 with a null theme, i.e. default colours, whatever draft
         * exists.
         */
        override fun onBindViewHolder(holder: TileHolder, position: Int) {
            val card = widgets[position]
            holder.container.removeAllViews()
            val preview = WidgetPreview.create(holder.container, card, 0, simple, null)
            holder.container.addView(preview, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))
            // 预览下方只显示名称
            holder.caption.text = card.title

            // The click goes to a separate catcher view on top of the preview, so touches never
            // reach the interactive preview content.
            holder.clickCatcher.setOnClickListener { onClick(card) }
        }
    }
}
