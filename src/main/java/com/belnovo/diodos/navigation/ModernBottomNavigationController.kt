/*
 * Builds and runs a bottom navigation bar. It inflates one tab view per enabled item, sizes the
 * capsule that holds them, tints the icons and labels, and moves a pill indicator that serves as
 * the container background. Every selection goes through updateSelection, whether it comes from a
 * tap, from finishBubbleDrag after a horizontal drag, or from setSelectedItem and initialize.
 * updateSelection moves the pill either with a plain animator or, when the liquid material is on,
 * by driving a NavigationBubbleDragger. Pending source and target ids let a later selection first
 * jump to one tab and then animate to another. Touch, bubble and contrast state are shared fields
 * that createNavigationViews, onThemeChanged and destroy reset together, and initialize must run
 * first because it loads the items and registers the theme listener that destroy removes.
 */
package com.belnovo.diodos.navigation

import okhttp3.ConnectionPoolMerged
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.BlurredFrameLayout
import com.belnovo.diodos.view.CapsuleShadowDrawable
import com.belnovo.diodos.view.LiquidNavigationBubbleView
import kotlin.math.roundToInt
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.view.animation.PathInterpolatorCompat
import kotlin.math.min

/**
 * Registered as a theme listener so onThemeChanged can end gestures and recolor. capsuleContainer
 * is optional, and every sizing and background step skips it when it is null.
 */
class ModernBottomNavigationController(
    val context: AppCompatActivity,
    val navigationContainer: LinearLayout,
    val navigationItemManager: NavigationItemManager,
    val capsuleContainer: LinearLayout? = null
) : ThemeManager.OnThemeChangeListener {

    // 导航栏监听器
    var onItemSelectedListener: ((NavigationItem, Int) -> Unit)? = null
    /**
     * Receives the inverse of isServiceRunning when the service toggle tab is clicked. That tab
     * never becomes the selected item.
     */
    var onServiceToggleListener: ((Boolean) -> Unit)? = null

    // 服务状态
    var isServiceRunning: Boolean = false
    /**
     * Read only by updateServiceToggleAppearance, which shows the progress bar instead of the icon
     * while this is true. That method must be called again after either flag changes.
     */
    var isServiceStarting: Boolean = false

    // 滑块指示器
    var pillDrawable: PillIndicatorDrawable? = null

    // 导航项和视图
    var navigationItems: List<NavigationItem> = emptyList()
    /**
     * Index-aligned with navigationItems. createNavigationViews rebuilds both together, and every
     * loop here pairs a view with its item by index.
     */
    var navigationViews: List<View> = emptyList()

    // 当前选中的索引
    var currentSelectedIndex: Int = -1

    // 初始化时待执行交接动画的目标 tab，见 initialize / setSelectedItem
    var pendingHandoffTargetItemId: String? = null

    // 为 true 时 updateSelection() 不消费待处理的交接动画
    var suppressHandoffConsumption: Boolean = false

    /**
     * Cached by findBlurContainer after it walks up the parents. destroy uses it to drop the
     * luminance callback.
     */
    var blurContainer: View? = null
    /**
     * Created once in updateNavigationBarTheme and installed as the navigation root background. A
     * layout listener on the blur host keeps its bounds in step with the host.
     */
    internal var capsuleShadowDrawable: CapsuleShadowDrawable? = null
    /**
     * Non-null once the layout listener is attached, which stops updateNavigationBarTheme from
     * adding another listener on every refresh.
     */
    var capsuleShadowLayoutListener: View.OnLayoutChangeListener? = null
    /**
     * Cached by findNavigationRoot. clearBubbleEffect clears its render effect, and destroy
     * removes the bubble view from its overlay.
     */
    var navigationRoot: ViewGroup? = null

    // --- 胶囊液态交互 ---
    internal var bubbleView: LiquidNavigationBubbleView? = null
    /**
     * Created lazily by ensureDragger and set to null only in destroy, so later calls build a
     * fresh one.
     */
    var bubbleDragger: NavigationBubbleDragger? = null
    /**
     * Guards clearBubbleEffect so its reset work runs once per applied effect.
     */
    var bubbleEffectApplied: Boolean = false
    /**
     * Incremented by cancelPendingBubbleHandoff. A callback that saved an older value can compare
     * it to see that it has been superseded.
     */
    var bubbleGeneration: Int = 0
    /**
     * Rebuilt by updateNavigationBarTheme when the liquid material is on, and null otherwise.
     */
    var liquidSurface: GradientDrawable? = null

    // 已应用的导航签名（内容+设置）
    var lastNavigationSignature: String? = null

    // 背景对比度调节
    var contrastAnimator: ValueAnimator? = null
    /**
     * Blend factor from 0 to 1, used by liquidSurfaceColor, unselectedIconColor and unselected
     * label tinting. resetBackdropContrast returns it to 0 together with contrastTarget.
     */
    var contrastProgress: Float = 0f
    var contrastTarget: Boolean = false

    // 拖拽状态
    var dragActivated: Boolean = false
    /**
     * Stays true from the touch-slop crossing until the gesture ends. The touch listener returns
     * it, so a finished drag does not also count as a click on the tab.
     */
    var dragConsuming: Boolean = false
    /**
     * The tab index, as a float, that a drag starts from; the finger offset in tabs is added to
     * it.
     */
    var dragAnchorTabs: Float = 0f
    /**
     * Screen coordinates recorded at ACTION_DOWN. Both the slop test and the tab offset are
     * measured from them.
     */
    var dragPointerDownX: Float = 0f
    var dragPointerDownY: Float = 0f
    /**
     * Id of the finger being followed. Other fingers are ignored, and INVALID_POINTER_ID means no
     * gesture is being tracked.
     */
    var dragPointerId: Int = MotionEvent.INVALID_POINTER_ID

    // 计算用临时缓冲
    val containerLocation = IntArray(2)
    val rootLocation = IntArray(2)
    val bubbleRect = RectF()

    /**
     * Text mode uses a wrap-content icon height and no label top margin, while icon-only mode
     * fixes the icon container at 40dp and adds a 1dp label margin. Layout params are reassigned
     * only when a value actually changes, so repeated calls do not request layout.
     */
    fun applyTextModeLayout(navLabel: TextView?, iconContainer: View?, showNavigationText: Boolean) {
        navLabel?.layoutParams?.let { lp ->
            if (lp is ViewGroup.MarginLayoutParams) {
                // dpToPx rounds to the nearest pixel, so at density 3 the 1dp margin becomes 3px,
                // because 3 + 0.5 truncates to 3.
                val targetMargin = if (showNavigationText) 0 else dpToPx(1f)
                if (lp.topMargin != targetMargin) {
                    lp.topMargin = targetMargin
                    navLabel.layoutParams = lp
                }
            }
        }

        iconContainer?.layoutParams?.let { lp ->
            if (lp is LinearLayout.LayoutParams) {
                val targetHeight = if (showNavigationText) LinearLayout.LayoutParams.WRAP_CONTENT else dpToPx(40f)
                if (lp.height != targetHeight) {
                    lp.height = targetHeight
                    iconContainer.layoutParams = lp
                }
            }
        }

        // Only text mode clears the icon background here. The selection methods clear it in both
        // modes.
        if (showNavigationText) {
            iconContainer?.background = null
        }
    }

    /**
     * NATIVE_ITEM_IDS is read by finishBubbleDrag: when the activity is MainActivity and the
     * target is in this set, the drag commit does not record handoff ids.
     */
    companion object {
        // 由 MainActivity 原生处理的导航项 ID
        @JvmField
        val NATIVE_ITEM_IDS = setOf(
            "dashboard", "config", "proxy", "settings",
            "streaming_detection", "connections", "javascript_override", "ai_agent"
        )

        // 返回指定指针的屏幕 X 坐标；找不到该指针时退回主指针的 rawX。
        @JvmStatic
        fun pointerRawX(event: MotionEvent, pointerId: Int): Float {
            // findPointerIndex returns -1 when the id is absent from this event, and the next line
            // then falls back to the primary pointer.
            val idx = event.findPointerIndex(pointerId)
            if (idx < 0) return event.rawX
            // Before API 29 only the primary pointer has a raw coordinate, so the tracked
            // pointer's offset is added to it. For example, rawX 300 with primary local x 100 and
            // tracked local x 180 gives 380.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                event.getRawX(idx)
            } else {
                // 旧版：把局部 X 平移到绝对 X
                event.rawX + (event.getX(idx) - event.x)
            }
        }

        /**
         * Clamps t: at or below 0 it returns a unchanged, at or above 1 it returns b, and
         * otherwise it interpolates each ARGB channel with a new evaluator on each call.
         */
        @JvmStatic
        fun blend(a: Int, t: Float, b: Int): Int {
            if (t <= 0f) return a
            if (t >= 1f) return b
            return ArgbEvaluator().evaluate(t, a, b) as Int
        }

        /**
         * Example: seven items that include dashboard, config and settings keep those three plus
         * the first two other items, five in all, in their original order. Lists of five or fewer
         * are returned as they are, and remaining is clamped at 0 so take never receives a
         * negative count.
         */
        @JvmStatic
        fun trimNavigationItems(items: List<NavigationItem>): List<NavigationItem> {
            if (items.size <= 5) return items
            val pinnedIds = setOf("dashboard", "config", "proxy", "settings")
            val pinned = items.filter { it.id in pinnedIds }
            val others = items.filterNot { it.id in pinnedIds }
            val remaining = (5 - pinned.size).let { if (it < 0) 0 else it }
            val allowed = (pinned + others.take(remaining)).toSet()
            return items.filter { it in allowed } // 保持原始排序
        }
    }

    /**
     * Set when a tap starts the liquid bubble animation in updateSelection. A later non-animated
     * selection checks it to tear the bubble down.
     */
    var liquidTapInProgress = false

    // 按下阶段的长按计时任务
    var longPressRunnable: Runnable? = null

    /**
     * Long-press runnables are posted on navigationContainer, so removing them from that view is
     * what cancels them.
     */
    fun cancelLongPressTimer() {
        longPressRunnable?.let { navigationContainer.removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * Has two modes. Text mode stretches the capsule to the available width and gives every tab an
     * equal weight. Icon mode sizes the capsule from a per-item width capped by the available
     * width. With more than seven items it returns early and changes no layout params.
     */
    fun adjustNavigationWidth() {
        val itemCount = navigationItems.size
        val density = context.resources.displayMetrics.density
        val showNavigationText = isNavigationTextEnabled()

        if (itemCount > 7) {
            Log.w("ModernNavigation", "Too many navigation items: $itemCount, maximum is 7")
            return
        }

        val navContainer = navigationContainer
        val capsule = capsuleContainer

        // Text mode ignores the per-item widths, so the capsule takes the whole available width
        // whatever the item count.
        if (showNavigationText) {
            val screenWidth = context.resources.displayMetrics.widthPixels
            val horizontalPadding = dpToPx(32f)
            val maxWidth = screenWidth - horizontalPadding

            if (capsule != null) {
                val capsuleLp = capsule.layoutParams
                val margins = (capsuleLp as? ViewGroup.MarginLayoutParams)
                val marginHorizontal = (margins?.marginStart ?: 0) + (margins?.marginEnd ?: 0)
                val parentView = (capsule.parent as? View)
                val parentWidth = parentView?.width ?: 0
                val parentRegularWidth = parentView?.layoutParams
                // The parent's measured width is used only when it has been laid out and is not
                // wrap-content, and here only when the capsule also has zero side margins.
                // Otherwise the bound is the screen width minus 32dp.
                val hasZeroMargins = margins != null && margins.marginStart == 0 && margins.marginEnd == 0
                val hasConstrainedParent = parentWidth > 0 && parentRegularWidth?.width != ViewGroup.LayoutParams.WRAP_CONTENT
                val availableWidth = if (hasZeroMargins && hasConstrainedParent) {
                    val parentPadding = (parentView as? ViewGroup)?.let { it.paddingLeft + it.paddingRight } ?: 0
                    (parentWidth - parentPadding - marginHorizontal).coerceAtLeast(0)
                } else {
                    (maxWidth - marginHorizontal).coerceAtLeast(0)
                }

                if (margins != null) {
                    margins.width = availableWidth
                    capsule.layoutParams = margins
                } else {
                    capsule.layoutParams.width = availableWidth
                }
                capsule.requestLayout()
            }

            navContainer.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            navigationViews.forEachIndexed { index, view ->
                (view.layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0
                    weight = 1f
                    // Inner tabs get a 2dp gap on each side, which is dropped when the liquid
                    // material is on. The first and last tabs never get an outer margin.
                    val itemMargin = if (isLiquidSwitchEnabled()) 0 else dpToPx(2f)
                    marginStart = if (index > 0) itemMargin else 0
                    marginEnd = if (index < navigationViews.size - 1) itemMargin else 0
                    view.layoutParams = this
                }
            }
            return
        }

        // 每个item目标宽度：4项60dp，5项56dp，6项52dp，7项46dp
        val baseWidthDp = when {
            itemCount <= 4 -> 60f
            itemCount == 5 -> 56f
            itemCount == 6 -> 52f
            else -> 46f
        }

        // 内边距（左右各10dp）
        val paddingPx = (10f * 2 * density).toInt()
        // Example at density 2 with five items: padding is 40px and each item is 112px, so
        // totalContentWidth is 40 + 560 = 600px.
        val itemWidthPx = (baseWidthDp * density).toInt()
        val totalContentWidth = paddingPx + (itemWidthPx * itemCount)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val horizontalPadding = dpToPx(32f) // 两侧各 16dp
        val maxWidth = (screenWidth - horizontalPadding).coerceAtLeast(0)

        if (capsule != null) {
            val capsuleLp = capsule.layoutParams
            val margins = (capsuleLp as? ViewGroup.MarginLayoutParams)
            val marginHorizontal = (margins?.marginStart ?: 0) + (margins?.marginEnd ?: 0)
            val parentView = (capsule.parent as? View)
            val parentWidth = parentView?.width ?: 0
            val parentRegularWidth = parentView?.layoutParams
            // Unlike text mode, any laid-out parent that is not wrap-content is trusted here,
            // whatever the capsule's margins.
            val widthResolved = parentWidth > 0 && parentRegularWidth?.width != ViewGroup.LayoutParams.WRAP_CONTENT
            val availableWidth = if (widthResolved) {
                val parentPadding = (parentView as? ViewGroup)?.let { it.paddingLeft + it.paddingRight } ?: 0
                (parentWidth - parentPadding - marginHorizontal).coerceAtLeast(0)
            } else {
                // If the parent has not been measured yet but the capsule is attached, the method
                // posts itself to run again and uses the screen-based fallback for now. The retry
                // stops once the parent width is positive.
                if (parentWidth <= 0 && capsule.isAttachedToWindow) {
                    capsule.post { adjustNavigationWidth() }
                }
                (maxWidth - marginHorizontal).coerceAtLeast(0)
            }
            val effectiveAvailableWidth = availableWidth.coerceAtLeast(0)
            // Takes the smaller of the content width and the available width, and an available
            // width of 0 falls back to the content width. For example, content 600 with available
            // 560 gives 560.
            var targetWidth = minOf(totalContentWidth, if (effectiveAvailableWidth > 0) effectiveAvailableWidth else totalContentWidth)

            // Six items replace the result with 52dp × 6 + 32dp, which is 624 + 64 = 688px at
            // density 2. This is capped by the available width when margins are zero, and
            // otherwise by the screen width minus 32dp.
            if (itemCount == 6) {
                val screenWidth = context.resources.displayMetrics.widthPixels
                val hasZeroMargins = margins != null && margins.marginStart == 0 && margins.marginEnd == 0
                val sidePadding = if (hasZeroMargins) 0 else dpToPx(32f)
                val availableForLimit = screenWidth - sidePadding
                val visualTargetWidth = (52f * density).toInt() * 6 + (32f * density).toInt()
                val effectiveMaxWidth = if (effectiveAvailableWidth > 0) effectiveAvailableWidth else maxWidth
                targetWidth = minOf(visualTargetWidth, if (hasZeroMargins) effectiveMaxWidth else availableForLimit)
            }

            if (margins != null) {
                margins.width = targetWidth
                capsule.layoutParams = margins
            } else {
                capsule.layoutParams.width = targetWidth
            }
            capsule.requestLayout()
        }

        navContainer.gravity = Gravity.CENTER_VERTICAL
        navigationViews.forEachIndexed { index, view ->
            (view.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 1f
                // The 4dp gap is split between neighbours. At density 2.5 this gives 10 / 2 = 5px
                // per side, so adjacent tabs sit 10px apart.
                val itemMargin = (4f * density).toInt() / 2
                marginStart = if (index > 0) itemMargin else 0
                marginEnd = if (index < navigationViews.size - 1) itemMargin else 0
                view.layoutParams = this
            }
        }
    }

    /**
     * Incrementing the generation and dropping the blur container's backdrop-ready callback stops
     * a queued bubble handoff from running after this point.
     */
    fun cancelPendingBubbleHandoff() {
        bubbleGeneration++
        (findBlurContainer() as? BlurredFrameLayout)?.cancelBackdropReadyCallback()
    }

    /**
     * Always cancels a pending handoff, even when no effect is applied. The rest of the reset runs
     * only once after an effect was applied.
     */
    fun clearBubbleEffect() {
        cancelPendingBubbleHandoff()
        if (!bubbleEffectApplied) return
        bubbleEffectApplied = false

        bubbleView?.let { bv ->
            bv.active = false
            // Releases the bar's backdrop consumer only while it still points at this bubble, so a
            // different consumer is left in place.
            if (bv.bar?.backdropConsumer === bv) bv.bar?.backdropConsumer = null
            bv.invalidate()
        }

        findBlurContainer()?.apply {
            scaleX = 1f
            scaleY = 1f
        }
        // Gated at API 33, the same level that isLiquidSwitchEnabled requires before any bubble
        // effect can exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 清除导航根上的 RenderEffect
            navigationRoot?.setRenderEffect(null)
        }

        navigationViews.forEach { view ->
            if (view.scaleX != 1f || view.scaleY != 1f) {
                view.scaleX = 1f
                view.scaleY = 1f
            }
        }
    }

    // 重建导航项视图
    fun createNavigationViews() {
        // Ends the gesture, the dragger motion and the bubble before removing the views, so no
        // state tied to the old tabs survives the rebuild.
        cancelLongPressTimer()
        dragActivated = false
        dragConsuming = false
        dragPointerId = MotionEvent.INVALID_POINTER_ID
        bubbleDragger?.finish()
        pillDrawable?.endDrag()
        clearBubbleEffect()
        liquidTapInProgress = false
        navigationContainer.removeAllViews()
        // Records the item ids plus the text and advanced-material settings these views were built
        // with, so callers can compare signatures to decide whether a rebuild is needed.
        lastNavigationSignature = navigationSignatureOf(navigationItems)

        navigationViews = navigationItems.map { item ->
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_modern_navigation, navigationContainer, false)

            val icon = itemView.findViewById<ImageView>(R.id.nav_icon)
            val label = itemView.findViewById<TextView>(R.id.nav_label)

            // A bad icon resource falls back to a generic icon. The service toggle always starts
            // with its off icon, and updateServiceToggleAppearance corrects it in the posted
            // refresh.
            try {
                if (item.id == "service_toggle") {
                    icon.setImageResource(R.drawable.ic_service_toggle_off)
                } else {
                    icon.setImageResource(item.iconRes)
                }
            } catch (e: Exception) {
                Log.e("ModernNavigation", "Failed to set icon resource ${item.iconRes} for item ${item.id}", e)
                icon.setImageResource(R.drawable.ic_baseline_apps)
            }

            // A missing title resource leaves the raw item id as the label.
            try {
                label.setText(item.titleRes)
            } catch (e: Exception) {
                Log.e("ModernNavigation", "Failed to set title resource ${item.titleRes} for item ${item.id}", e)
                label.text = item.id
            }

            updateNavigationTextVisibility(label)
            applyTextModeLayout(label, itemView.findViewById(R.id.nav_icon_container), isNavigationTextEnabled())

            if (item.id == "service_toggle") {
                // The tag is how updateServiceToggleAppearance finds this tab later.
                itemView.tag = "service_toggle"
            }

            itemView
        }

        navigationViews.forEachIndexed { index, view ->
            navigationContainer.addView(view)
            // Looks the item up by index when the click happens, so a shorter item list is guarded
            // by getOrNull. Clicking the selected tab again does nothing, and the listener fires
            // only after the selection has been updated.
            view.setOnClickListener {
                val item = navigationItems.getOrNull(index) ?: return@setOnClickListener
                if (item.id == "service_toggle") {
                    onServiceToggleListener?.invoke(!isServiceRunning)
                    return@setOnClickListener
                }
                if (index == currentSelectedIndex) return@setOnClickListener
                updateSelection(index, true)
                onItemSelectedListener?.invoke(item, index)
            }
        }

        // touch listener：超过 touchSlop 后转为胶囊液态拖拽，否则交给 click listener
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // With splitting off, a second finger's events stay with the tab that took the first
        // finger, so ACTION_POINTER_UP reaches the listener that tracks the drag.
        navigationContainer.isMotionEventSplittingEnabled = false
        navigationViews.forEachIndexed { index, view ->
            view.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    // Returns false so the view still gets its pressed state and click. The drag
                    // anchor is the current selection, with -1 clamped to 0.
                    MotionEvent.ACTION_DOWN -> {
                        dragPointerDownX = event.rawX
                        dragPointerDownY = event.rawY
                        dragPointerId = event.getPointerId(0)
                        dragAnchorTabs = currentSelectedIndex.coerceAtLeast(0).toFloat()
                        dragActivated = false
                        dragConsuming = false
                        cancelLongPressTimer()
                        false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Only the finger captured at ACTION_DOWN moves the drag. Events without
                        // it keep returning whatever dragConsuming already is.
                        val pid = dragPointerId
                        // 非跟踪指（例如第二指落下）不处理
                        if (pid == MotionEvent.INVALID_POINTER_ID || event.findPointerIndex(pid) < 0) {
                            return@setOnTouchListener dragConsuming
                        }
                        // 服务启停项不支持液态拖拽
                        if (navigationItems.getOrNull(index)?.id == "service_toggle") {
                            return@setOnTouchListener false
                        }
                        val rawX = pointerRawX(event, pid)
                        if (!dragActivated) {
                            val dx = rawX - dragPointerDownX
                            val dy = event.rawY - dragPointerDownY
                            // Compares squared distances to avoid a square root. For example, with
                            // slop 24 a move of (15, 20) gives 625 > 576, so the drag activates.
                            if (dx * dx + dy * dy <= touchSlop.toFloat() * touchSlop.toFloat()) {
                                return@setOnTouchListener false
                            }
                            dragActivated = true
                            dragConsuming = true
                            cancelLongPressTimer()
                            v.isPressed = false
                            // Stops ancestors from intercepting so a scrolling parent cannot take
                            // the gesture once a drag has begun.
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        // 手指位移换算为 tab 偏移，喂给 dragger
                        val count = navigationItems.size
                        val containerWidth = navigationContainer.width
                        if (count > 0 && containerWidth > 0) {
                            val d = ensureDragger()
                            d.itemCount = count
                            // Converts finger travel into tabs by scaling by item count over
                            // container width. For example, anchor 1, 150px to the right, five
                            // items and a 750px container give 1 + 150 × 5 / 750 = 2.0, clamped to
                            // the range 0 to count − 1.
                            d.target = (dragAnchorTabs + (rawX - dragPointerDownX) * count / containerWidth)
                                .coerceIn(0f, (count - 1).toFloat())
                            d.schedule()
                        }
                        true
                    }
                    // Returns whether a drag consumed the gesture; when it is false the tab's
                    // click listener runs. finishBubbleDrag commits only if the drag actually
                    // activated.
                    MotionEvent.ACTION_UP -> {
                        cancelLongPressTimer()
                        val consumed = dragConsuming
                        if (consumed) v.isPressed = false
                        finishBubbleDrag(commit = true)
                        dragPointerId = MotionEvent.INVALID_POINTER_ID
                        dragConsuming = false
                        consumed
                    }
                    // A cancelled gesture never commits; the dragger settles back to the current
                    // selection.
                    MotionEvent.ACTION_CANCEL -> {
                        cancelLongPressTimer()
                        val consumed = dragConsuming
                        v.isPressed = false
                        finishBubbleDrag(commit = false)
                        dragPointerId = MotionEvent.INVALID_POINTER_ID
                        dragConsuming = false
                        consumed
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        // 需要判断抬起的是否为当前跟踪手指。
                        val pid = dragPointerId
                        if (pid == MotionEvent.INVALID_POINTER_ID) return@setOnTouchListener dragConsuming
                        // Extracts the index of the lifting pointer from the action bits so its id
                        // can be compared with the tracked one.
                        val upIdx = (event.action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT
                        if (event.getPointerId(upIdx) != pid) {
                            // 非跟踪手指抬起：让跟踪手指继续控制。
                            return@setOnTouchListener dragConsuming
                        }
                        // 跟踪手指抬起：结束拖拽。
                        cancelLongPressTimer()
                        val consumed = dragConsuming
                        v.isPressed = false
                        finishBubbleDrag(commit = true)
                        dragPointerId = MotionEvent.INVALID_POINTER_ID
                        dragConsuming = false
                        consumed
                    }
                    else -> dragConsuming
                }
            }
        }

        // Width is set now and again after the capsule's posted pass, when the parent width may be
        // known. Theme colors and the toggle icon are also deferred to a posted task.
        adjustNavigationWidth()

        setupPillDrawable()

        navigationContainer.post {
            updateNavigationBarTheme()
            updateServiceToggleAppearance()
        }
        capsuleContainer?.post { adjustNavigationWidth() }
    }

    // 销毁：清理定时与监听，避免泄漏。
    fun destroy() {
        // Unregisters the listener that initialize added, then stops the pill animation, the
        // gesture, the dragger and the contrast animator.
        ThemeManager.removeThemeChangeListener(this)
        pillDrawable?.animator?.cancel()
        cancelLongPressTimer()
        dragActivated = false
        dragConsuming = false
        dragPointerId = MotionEvent.INVALID_POINTER_ID
        bubbleDragger?.finish()
        bubbleDragger = null
        clearBubbleEffect()
        // Detaches the bubble from the navigation root's overlay before dropping the reference.
        bubbleView?.let { bv -> (navigationRoot?.overlay)?.remove(bv) }
        bubbleView = null
        liquidTapInProgress = false
        contrastAnimator?.cancel()
        // 移除背景采样回调以避免泄漏
        (blurContainer as? BlurredFrameLayout)?.onBackdropLuminance = null
        capsuleShadowLayoutListener?.let { blurContainer?.removeOnLayoutChangeListener(it) }
        capsuleShadowLayoutListener = null
    }

    /** dp → px。 */
    fun dpToPx(dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Reuses one dragger until destroy. Its frame callbacks (ConnectionPoolMerged.onDragFrame) place
     * the bubble and invalidate both the pill and the bubble so they redraw together on each step.
     */
    fun ensureDragger(): NavigationBubbleDragger =
        bubbleDragger ?: NavigationBubbleDragger(ConnectionPoolMerged(this)).also { bubbleDragger = it }

    /**
     * Walks up from the container's parent to the first ancestor with the blur container id. A
     * found view is cached, but a miss is not, so later calls search again.
     */
    fun findBlurContainer(): View? {
        blurContainer?.let { return it }
        var vg: ViewParent? = navigationContainer.parent
        while (vg is ViewGroup) {
            if (vg.id == R.id.navigation_blur_container) {
                blurContainer = vg
                return vg
            }
            vg = vg.parent
        }
        return null
    }

    /**
     * Same upward walk for the root. It also turns off child and padding clipping on the root and
     * on the root's parent before caching the root.
     */
    fun findNavigationRoot(): ViewGroup? {
        navigationRoot?.let { return it }
        var vg: ViewParent? = navigationContainer.parent
        while (vg is ViewGroup) {
            if (vg.id == R.id.navigation_root) {
                vg.clipChildren = false
                vg.clipToPadding = false
                (vg.parent as? ViewGroup)?.let { parent ->
                    parent.clipChildren = false
                    parent.clipToPadding = false
                }
                navigationRoot = vg
                return vg
            }
            vg = vg.parent
        }
        return null
    }

    /**
     * Does nothing unless the drag passed the slop. On commit it rounds the dragger target to the
     * nearest tab, so 2.4 gives 2 and 2.5 gives 3.
     */
    fun finishBubbleDrag(commit: Boolean) {
        if (!dragActivated) return
        dragActivated = false
        // Hands interception back to the parents now that the drag is over.
        navigationViews.forEach { it.parent?.requestDisallowInterceptTouchEvent(false) }
        val d = bubbleDragger ?: return
        if (commit) {
            var index = d.target.roundToInt().coerceIn(0, d.itemCount - 1)
            // 服务启停项不能作为选中项：就近寻找其它项
            if (navigationItems.getOrNull(index)?.id == "service_toggle") {
                // Searches outward, checking the tab before and then the tab after at each
                // distance. For example, a toggle at index 2 tries 1 first and then 3.
                for (offset in 1 until navigationItems.size) {
                    val before = index - offset
                    val after = index + offset
                    if (before >= 0 && navigationItems.getOrNull(before)?.id != "service_toggle") {
                        index = before
                        break
                    }
                    if (after < navigationItems.size && navigationItems.getOrNull(after)?.id != "service_toggle") {
                        index = after
                        break
                    }
                }
            }
            d.settleTo(index)
            val item = navigationItems.getOrNull(index)
            if (item == null) {
                Log.w("ModernNavigation", "commitDragSelection: no item at $index")
            } else if (index != currentSelectedIndex) {
                val id = item.id
                if (id != "service_toggle") {
                    try {
                        val previousIndex = currentSelectedIndex
                        // For a MainActivity native item the pending ids are left untouched and
                        // suppression stays off. Otherwise the source and target are recorded so a
                        // later non-animated setSelectedItem can play the handoff.
                        val useHandoff = !(context is MainActivity && id in NATIVE_ITEM_IDS)
                        if (useHandoff) {
                            val sourceId = navigationItems.getOrNull(previousIndex)?.id
                            if (!sourceId.isNullOrEmpty() && sourceId != id) {
                                pendingSourceItemId = sourceId
                                pendingTargetItemId = id
                            } else {
                                pendingSourceItemId = null
                                pendingTargetItemId = null
                            }
                        }
                        // While this is set, updateSelection does not consume the ids just stored.
                        // The finally block clears it even if updateSelection throws.
                        suppressHandoffConsumption = useHandoff
                        try {
                            updateSelection(index, false)
                        } finally {
                            suppressHandoffConsumption = false
                        }
                        // Called after the selection is applied. Exceptions from either step are
                        // logged and not rethrown.
                        onItemSelectedListener?.invoke(item, index)
                    } catch (e: Exception) {
                        Log.e("ModernNavigation", "Error committing drag selection", e)
                    }
                }
            }
        } else {
            // A cancel snaps the dragger back to the current selection, with -1 treated as 0.
            d.settleTo(currentSelectedIndex.coerceAtLeast(0))
        }
    }

    /**
     * Loads the enabled items, trims them in text mode, rebuilds the views and selects without
     * animation. A null or unknown initial id selects index 0.
     */
    fun initialize(initialSelectedId: String? = null, pendingTargetId: String? = null) {
        try {
            navigationItems = navigationItemManager.getEnabledNavigationItems()
            // 文字模式最多显示 5 个导航项：优先保留 dashboard/config/proxy/settings，其余按顺序补足
            if (isNavigationTextEnabled() && navigationItems.size > 5) {
                navigationItems = trimNavigationItems(navigationItems)
            }
            createNavigationViews()

            val preferredIndex = initialSelectedId
                ?.let { id -> navigationItems.indexOfFirst { it.id == id } }
                ?.takeIf { it >= 0 }

            val initialIndex = preferredIndex ?: 0
            updateSelection(initialIndex, animated = false)

            // Keeps a handoff target only when the initial id was found, differs from the target
            // and the target exists. That target is then selected with animation in a posted task.
            pendingHandoffTargetItemId = if (pendingTargetId != null
                && preferredIndex != null
                && pendingTargetId != initialSelectedId
                && navigationItems.any { it.id == pendingTargetId }
            ) pendingTargetId else null

            if (pendingHandoffTargetItemId != null) {
                navigationContainer.post {
                    // The posted setSelectedItem clears pendingHandoffTargetItemId and re-enters
                    // itself with animated set to true.
                    pendingHandoffTargetItemId?.let { setSelectedItem(it, animated = true) }
                }
            }
            updateNavigationBarTheme()
            updateServiceToggleAppearance()
            ThemeManager.addThemeChangeListener(this)
            navigationContainer.post { adjustNavigationWidth() }
        } catch (e: Exception) {
            Log.e("ModernNavigation", "Error initializing navigation controller", e)
            try {
                navigationItems = emptyList()
                navigationViews = emptyList()
                ThemeManager.addThemeChangeListener(this)
            } catch (e2: Exception) {
                Log.e("ModernNavigation", "Fallback initialization also failed", e2)
            }
        }
    }

    // 液态材质仅在 API 33+ 且启用高级材质、效果为 liquid 时生效
    fun isLiquidSwitchEnabled(): Boolean {
        // Reads preferences on every call. Below API 33 it is false whatever the settings, and
        // because the effect defaults to gaussian, liquid must be chosen explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("navigation_advanced_material", false)) return false
        return prefs.getString("navigation_material_effect", "gaussian") == "liquid"
    }

    /**
     * Defaults to true, so labels show unless the preference is stored as false.
     */
    fun isNavigationTextEnabled(): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("show_navigation_text", true)

    /**
     * At contrastProgress 0 this returns the current mode's base color, and at 1 the color the
     * other mode uses as its base, with a blend in between.
     */
    fun liquidSurfaceColor(): Int {
        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        val contrastColor = if (!isDark) 0x40121212 else 0x33FAFAFA
        return blend(if (isDark) 0x40121212 else 0x33FAFAFA, contrastProgress, contrastColor)
    }

    /**
     * Example: items dashboard and proxy, text on and advanced material off give
     * "dashboard|proxy:text=true:adv=false". The material effect choice is not part of the
     * signature.
     */
    fun navigationSignatureOf(items: List<NavigationItem>): String {
        return items.joinToString("|") { it.id }.let { base ->
            "$base:text=${isNavigationTextEnabled()}:adv=${context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("navigation_advanced_material", false)}"
        }
    }

    // 主题切换：结束进行中的拖拽与气泡效果，复位滑块并重新着色
    override fun onThemeChanged(isDark: Boolean) {
        // Ends the drag and the bubble before snapping the pill to the selected tab, with -1
        // treated as 0. Contrast is reset before recoloring so the new colors are computed at
        // progress 0.
        cancelLongPressTimer()
        dragActivated = false
        dragConsuming = false
        dragPointerId = MotionEvent.INVALID_POINTER_ID
        bubbleDragger?.finish()
        liquidTapInProgress = false
        pillDrawable?.endDrag()
        clearBubbleEffect()
        pillDrawable?.setPositionImmediate(currentSelectedIndex.coerceAtLeast(0).toFloat())
        resetBackdropContrast()
        updateNavigationBarTheme()
    }

    /**
     * Reapplies the text setting to the existing views without rebuilding them. The items are not
     * trimmed again, so switching text mode on here keeps more than five tabs.
     */
    fun refreshNavigationTextVisibility() {
        val showNavigationText = isNavigationTextEnabled()

        navigationViews.forEachIndexed { index, view ->
            val label = view.findViewById<TextView>(R.id.nav_label)
            val icon = view.findViewById<ImageView>(R.id.nav_icon)
            val iconContainer = view.findViewById<View>(R.id.nav_icon_container)
            updateNavigationTextVisibility(label)
            applyTextModeLayout(label, iconContainer, showNavigationText)
            val isSelected = index == currentSelectedIndex
            view.background = null
            iconContainer?.background = null
            // Icon-only mode marks the selected tab with a 1.08 scale, the same resting value the
            // selection animation ends at.
            if (!showNavigationText && isSelected) {
                icon?.scaleX = 1.08f
                icon?.scaleY = 1.08f
            } else {
                icon?.scaleX = 1.0f
                icon?.scaleY = 1.0f
            }
        }

        adjustNavigationWidth()
        // setupPillDrawable installs a new pill, which is then placed on the selected tab at once.
        setupPillDrawable()

        pillDrawable?.setPositionImmediate(currentSelectedIndex.coerceAtLeast(0).toFloat())
    }

    /**
     * Cancels and drops the animator, zeroes the progress and target, and empties the blur
     * container's lumaRect.
     */
    fun resetBackdropContrast() {
        contrastAnimator?.cancel(); contrastAnimator = null
        contrastTarget = false; contrastProgress = 0f
        (blurContainer as? BlurredFrameLayout)?.lumaRect?.setEmpty()
    }

    /**
     * Animates contrastProgress toward 1 (target on) or 0 (off) from where it stands, recoloring
     * the liquid surface, the unselected tabs and the pill on every frame.
     */
    fun applyContrastTarget(target: Boolean) {
        contrastAnimator?.cancel()
        contrastAnimator = ValueAnimator.ofFloat(contrastProgress, if (target) 1f else 0f).apply {
            duration = 240L
            addUpdateListener { animator ->
                contrastProgress = animator.animatedValue as Float
                liquidSurface?.setColor(liquidSurfaceColor())
                val isDark = ThemeManager.getCurrentIsDarkMode(context)
                navigationViews.forEachIndexed { index, view ->
                    if (index == currentSelectedIndex) return@forEachIndexed
                    view.findViewById<ImageView>(R.id.nav_icon)?.setColorFilter(unselectedIconColor())
                    view.findViewById<TextView>(R.id.nav_label)?.setTextColor(blend(ContextCompat.getColor(context, R.color.modern_nav_text_unselected), contrastProgress,
                        if (isDark) 0xE01C1C1E.toInt() else 0xF2FFFFFF.toInt()))
                }
                pillDrawable?.updateColors()
            }
            start()
        }
    }

    /**
     * Unknown ids are ignored. A matching handoff target, or a non-animated call for a pending
     * source and target pair, becomes an animated two-step change.
     */
    fun setSelectedItem(itemId: String, animated: Boolean = true) {
        // 命中待执行的交接目标时，清除标记并以动画切换
        if (pendingHandoffTargetItemId == itemId) {
            // Clearing the field before the recursive call stops the recursion from matching this
            // branch again.
            val saved = pendingHandoffTargetItemId ?: return
            pendingHandoffTargetItemId = null
            setSelectedItem(saved, animated = true)
            return
        }
        // The pending ids are cleared whether or not the handoff starts. If startHandoffAnimation
        // returns false, execution falls through to a plain non-animated selection.
        if (!animated) {
            // 存在指向该项的待处理交接时，改走交接动画
            val src = pendingSourceItemId
            val tgt = pendingTargetItemId
            val source = if (!src.isNullOrEmpty() && tgt == itemId
                && src != itemId) src else null
            if (source != null) {
                pendingSourceItemId = null
                pendingTargetItemId = null
                if (startHandoffAnimation(source, itemId)) return
            }
        }
        navigationItems.indexOfFirst { it.id == itemId }.takeIf { it >= 0 }?.let {
            updateSelection(it, animated)
        }
    }

    /**
     * Replaces the pill on every call and cancels the old pill's animator. The index is read and
     * applied in a posted task.
     */
    fun setupPillDrawable() {
        pillDrawable?.animator?.cancel()
        val drawable = PillIndicatorDrawable()
        pillDrawable = drawable
        drawable.updateColors()
        navigationContainer.background = drawable
        navigationContainer.post {
            val index = currentSelectedIndex.coerceAtLeast(0)
            drawable.setPositionImmediate(index.toFloat())
        }
    }

    // 先无动画跳到源项，再以动画切换到目标项
    fun startHandoffAnimation(sourceId: String, targetId: String): Boolean {
        // Returns false without touching the selection when either id is missing or both map to
        // the same tab. The first, non-animated step also clears a leftover bubble through
        // updateSelection.
        val fromIdx = navigationItems.indexOfFirst { it.id == sourceId }.takeIf { it >= 0 } ?: return false
        val toIdx = navigationItems.indexOfFirst { it.id == targetId }.takeIf { it >= 0 } ?: return false
        if (fromIdx == toIdx) return false
        updateSelection(fromIdx, animated = false)
        updateSelection(toIdx, animated = true)
        return true
    }

    /** 视图中心 x（容器坐标系）；视图不存在时返回 0f。 */
    fun tabCenterOf(index: Int): Float {
        // Uses left and right from the last layout pass, so before layout both are 0. For example,
        // left 100 and right 220 give 160.
        val view = navigationViews.getOrNull(index) ?: return 0f
        return (view.left + view.right) / 2f
    }

    /**
     * Blends the resource color toward a dark-mode or light-mode color as contrastProgress rises
     * from 0 to 1.
     */
    fun unselectedIconColor(): Int {
        val base = ContextCompat.getColor(context, R.color.modern_nav_icon_unselected)
        return blend(base, contrastProgress,
            if (ThemeManager.getCurrentIsDarkMode(context)) 0xE01C1C1E.toInt() else 0xF2FFFFFF.toInt())
    }

    // 刷新胶囊背景、阴影与各导航项着色
    fun updateNavigationBarTheme() {
        // In liquid mode the capsule gets a new rounded drawable with 32dp corners filled with
        // liquidSurfaceColor. Otherwise the liquid surface is dropped, contrast is reset and
        // STUNClient.applyTo styles the capsule.
        capsuleContainer?.let { capsule ->
            if (isLiquidSwitchEnabled()) {
                val drawable = GradientDrawable().apply {
                    cornerRadius = context.resources.displayMetrics.density * 32f
                    setColor(liquidSurfaceColor())
                }
                liquidSurface = drawable
                capsule.background = drawable
            } else {
                liquidSurface = null
                resetBackdropContrast()
                STUNClient.applyTo(capsule)
            }
        }

        // Liquid mode uses 4dp of horizontal padding and the other modes use 6dp.
        val horizontalPadding = dpToPx(if (isLiquidSwitchEnabled()) 4f else 6f)
        navigationContainer.setPaddingRelative(
            horizontalPadding,
            0,
            horizontalPadding,
            0
        )

        findNavigationRoot()?.let { root ->
            findBlurContainer()?.let { host ->
                val advancedMaterial = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getBoolean("navigation_advanced_material", false)
                // The shadow drawable is created once, and it is reinstalled if something else has
                // replaced the root background since.
                val shadow = capsuleShadowDrawable ?: CapsuleShadowDrawable(context.resources.displayMetrics.density).also {
                    capsuleShadowDrawable = it
                    root.background = it
                }
                if (root.background !== shadow) root.background = shadow
                if (capsuleShadowLayoutListener == null) {
                    // The listener reads the advanced-material setting and dark mode on every
                    // layout, and it passes the host's new bounds to the shadow.
                    val listener = View.OnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
                        val advancedNow = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            .getBoolean("navigation_advanced_material", false)
                        capsuleShadowDrawable?.update(RectF(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat()), ThemeManager.getCurrentIsDarkMode(context), !advancedNow)
                    }
                    capsuleShadowLayoutListener = listener
                    host.addOnLayoutChangeListener(listener)
                }
                // Updates the shadow from the host's current bounds at once, without waiting for
                // the next layout.
                shadow.update(RectF(host.left.toFloat(), host.top.toFloat(), host.right.toFloat(), host.bottom.toFloat()), ThemeManager.getCurrentIsDarkMode(context), !advancedMaterial)
            }
        }

        navigationViews.forEachIndexed { index, view ->
            val icon = view.findViewById<ImageView>(R.id.nav_icon)
            val label = view.findViewById<TextView>(R.id.nav_label)
            val selected = index == currentSelectedIndex
            // The selected tab uses the saved theme color. A missing or unknown id falls back to
            // BLUE, and CUSTOM reads its stored light value. Unselected tabs get null and fall
            // back to the resource colors.
            val color: Int? = if (selected) {
                try { ThemeManager.getCurrentIsDarkMode(context) } catch (e: Exception) { }
                val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val savedId = prefs.getString("theme_color_id", null)
                val saved = savedId?.let { id ->
                    ThemeColorManager.ThemeColor.values().find { it.id == id }
                } ?: ThemeColorManager.ThemeColor.BLUE
                if (saved === ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", saved.lightColor)
                } else {
                    saved.lightColor
                }
            } else null
            val iconColor = color ?: if (selected) ContextCompat.getColor(context, R.color.modern_nav_icon_selected) else unselectedIconColor()
            val labelColor = color ?: if (selected) ContextCompat.getColor(context, R.color.modern_nav_text_selected)
                else blend(ContextCompat.getColor(context, R.color.modern_nav_text_unselected), contrastProgress,
                    if (ThemeManager.getCurrentIsDarkMode(context)) 0xE01C1C1E.toInt() else 0xF2FFFFFF.toInt())
            icon?.setColorFilter(iconColor)
            label?.setTextColor(labelColor)
        }

        pillDrawable?.updateColors()
    }

    /**
     * GONE rather than INVISIBLE, so a hidden label takes no space.
     */
    fun updateNavigationTextVisibility(navLabel: TextView) {
        navLabel.visibility = if (isNavigationTextEnabled()) View.VISIBLE else View.GONE
    }

    /**
     * Indices out of range and the already-selected index return at once, so repeated calls change
     * nothing.
     */
    fun updateSelection(newIndex: Int, animated: Boolean = true) {
        if (newIndex < 0 || newIndex >= navigationItems.size || newIndex == currentSelectedIndex) return

        // An animated call for the pending target consumes the ids and plays a two-step handoff.
        // suppressHandoffConsumption blocks this while a drag commit is in progress.
        if (animated && !suppressHandoffConsumption) {
            val targetId = navigationItems[newIndex].id
            val pendingSource = pendingSourceItemId
            val pendingTarget = pendingTargetItemId
            val source = if (!pendingSource.isNullOrEmpty() && pendingTarget == targetId
                && pendingSource != targetId) pendingSource else null
            if (source != null) {
                pendingSourceItemId = null
                pendingTargetItemId = null
                if (startHandoffAnimation(source, targetId)) return
            }
        }

        val oldIndex = currentSelectedIndex
        // The index is stored before tinting and pill updates so later reads see the new
        // selection.
        currentSelectedIndex = newIndex
        // 无动画切换且没有进行中的拖拽时，清除残留的气泡效果
        val d = bubbleDragger
        // The bubble is torn down only for a non-animated change when the dragger is absent or in
        // phase 1 and an effect is applied.
        if (!animated && (d == null || d.phase == 1) && bubbleEffectApplied) {
            pillDrawable?.endDrag()
            clearBubbleEffect()
        }
        val showNavigationText = isNavigationTextEnabled()

        navigationViews.forEachIndexed { index, view ->
            val icon = view.findViewById<ImageView>(R.id.nav_icon)
            val label = view.findViewById<TextView>(R.id.nav_label)
            val iconContainer = view.findViewById<View>(R.id.nav_icon_container)
            applyTextModeLayout(label, iconContainer, showNavigationText)
            val isSelected = index == newIndex
            val ctx = context
            // Uses the same saved-theme color rule as updateNavigationBarTheme.
            val selThemeColor: Int? = if (isSelected) {
                try { ThemeManager.getCurrentIsDarkMode(ctx) } catch (e: Exception) { }
                val prefs = ctx.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val savedId = prefs.getString("theme_color_id", null)
                val saved = savedId?.let { id ->
                    ThemeColorManager.ThemeColor.values().find { it.id == id }
                } ?: ThemeColorManager.ThemeColor.BLUE
                if (saved === ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", saved.lightColor)
                } else {
                    saved.lightColor
                }
            } else null
            val iconColor = selThemeColor ?: (if (isSelected)
                ContextCompat.getColor(ctx, R.color.modern_nav_icon_selected)
            else unselectedIconColor())
            val textColor = selThemeColor ?: (if (isSelected)
                ContextCompat.getColor(ctx, R.color.modern_nav_text_selected)
            else blend(ContextCompat.getColor(ctx, R.color.modern_nav_text_unselected), contrastProgress,
                if (ThemeManager.getCurrentIsDarkMode(ctx)) 0xE01C1C1E.toInt() else 0xF2FFFFFF.toInt()))

            // The animated path changes scale and label visibility only for the new and old tabs.
            // The other tabs are only recolored.
            if (animated) {
                (icon as? ImageView)?.setColorFilter(iconColor)
                (label as? TextView)?.setTextColor(textColor)

                if (isSelected) {
                    view.background = null
                    iconContainer.background = null

                    if (!showNavigationText) {
                        // In icon-only mode the selected icon overshoots to 1.15 and settles at
                        // 1.08 over 250ms.
                        val iconScaleX = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 1.15f, 1.08f)
                        val iconScaleY = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 1.15f, 1.08f)
                        AnimatorSet().apply {
                            playTogether(iconScaleX, iconScaleY)
                            duration = 250
                        }.start()
                    } else {
                        icon.scaleX = 1.0f
                        icon.scaleY = 1.0f
                    }

                    updateNavigationTextVisibility(label)
                } else if (index == oldIndex) {
                    view.background = null
                    iconContainer.background = null

                    // The previous tab's icon animates from its current scale back to 1 over
                    // 200ms.
                    val iconScaleX = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f)
                    val iconScaleY = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f)
                    AnimatorSet().apply {
                        playTogether(iconScaleX, iconScaleY)
                        duration = 200
                    }.start()

                    updateNavigationTextVisibility(label)
                }
            } else {
                // The non-animated path sets every tab's colors, visibility and scale directly.
                icon.setColorFilter(iconColor)
                label.setTextColor(textColor)
                updateNavigationTextVisibility(label)
                view.background = null
                iconContainer.background = null
                if (!showNavigationText && isSelected) {
                    icon.scaleX = 1.08f
                    icon.scaleY = 1.08f
                } else {
                    icon.scaleX = 1.0f
                    icon.scaleY = 1.0f
                }
            }
        }

        if (pillDrawable != null) {
            // Pill animation needs a previous selection. A first selection (oldIndex -1) or a
            // non-animated change places the pill at once.
            if (animated && oldIndex >= 0) {
                if (!isLiquidSwitchEnabled() || oldIndex < 0 || newIndex < 0 || oldIndex == newIndex || navigationItems.isEmpty()) {
                    // 普通滑块动画：跨度越大时长越长，上限 550ms
                    pillDrawable?.let { p ->
                        p.animator?.cancel()
                        // Example: a move from 0 to 3 takes 400 + 90 = 490ms, and a move from 0 to
                        // 6 would take 580ms but is capped at 550ms.
                        val duration = if (oldIndex >= 0) {
                            val stepCount = kotlin.math.abs(newIndex - oldIndex)
                            (400L + stepCount * 30L).coerceAtMost(550L)
                        } else 400L
                        // Starts from the pill's current position, so an interrupted move
                        // continues from where the pill is.
                        val a = ValueAnimator.ofFloat(p.currentPosition, newIndex.toFloat()).apply {
                            this.duration = duration
                            interpolator = p.springInterpolator
                            addUpdateListener { animator ->
                                p.currentPosition = animator.animatedValue as Float
                                p.invalidateSelf()
                            }
                        }
                        a.start()
                        p.animator = a
                    }
                } else {
                    val currentDragger = bubbleDragger
                    // When the dragger is in phase 2 the tap animation is skipped and the dragger
                    // is left as it is.
                    if (currentDragger == null || currentDragger.phase != 2) {
                        // 点击切换走液态气泡动画
                        cancelPendingBubbleHandoff()
                        liquidTapInProgress = true
                        // 清除可能残留的缩放，以便气泡尺寸判定正确。
                        navigationViews.forEach { it.scaleX = 1f; it.scaleY = 1f }
                        pillDrawable?.animator?.cancel()
                        pillDrawable?.let { it.animator?.cancel(); it.dragging = true; it.dragProgress = 0f; it.invalidateSelf() }
                        val dragger = ensureDragger()
                        var tapItemCount = navigationItems.size
                        if (tapItemCount < 1) tapItemCount = 1
                        dragger.itemCount = tapItemCount
                        // Motion state is reset to rest at the old tab only in phase 1; otherwise
                        // the animation continues from the dragger's present values.
                        if (dragger.phase == 1) {
                            dragger.value = oldIndex.toFloat(); dragger.valueVelocity = 0f
                            dragger.press = 0f; dragger.pressVelocity = 0f
                            dragger.scaleX = 1f; dragger.scaleY = 1f
                            dragger.scaleXVelocity = 0f; dragger.scaleYVelocity = 0f
                            dragger.smoothedVelocity = 0f; dragger.smoothedVelocityVelocity = 0f
                            dragger.lastCrossedIndex = oldIndex; dragger.lastFrameNanos = 0L
                        }
                        // The target is clamped to the valid tabs, and settleIndex is that target
                        // rounded.
                        dragger.target = newIndex.toFloat().coerceIn(0f, (tapItemCount - 1).toFloat())
                        dragger.settleIndex = dragger.target.roundToInt()
                        dragger.pressTarget = 1f; dragger.scaleTarget = 1.3928572f
                        dragger.releaseStarted = false
                        dragger.isTapAnimating = true
                        dragger.phase = 3
                        dragger.schedule()
                    }
                }
            } else {
                // A non-animated change during a tap animation stops the dragger and clears the
                // bubble before the pill snaps.
                if (liquidTapInProgress) {
                    liquidTapInProgress = false
                    bubbleDragger?.finish()
                    pillDrawable?.endDrag()
                    clearBubbleEffect()
                }
                pillDrawable?.setPositionImmediate(newIndex.toFloat())
            }
        }
    }

    // 按服务状态刷新服务启停项的图标与进度显示
    fun updateServiceToggleAppearance() {
        // Only the tagged tab is handled. It uses the unselected color in both states, because the
        // toggle is never selected.
        navigationViews.forEach { view ->
            if (view.tag != "service_toggle") return@forEach
            val icon = view.findViewById<ImageView>(R.id.nav_icon)
            val container = view.findViewById<View>(R.id.nav_icon_container)
            val progress = view.findViewById<ProgressBar>(R.id.nav_progress)
            if (isServiceRunning) {
                icon.setImageResource(R.drawable.ic_service_toggle)
                icon.setColorFilter(unselectedIconColor())
            } else {
                icon.setImageResource(R.drawable.ic_service_toggle_off)
                icon.setColorFilter(unselectedIconColor())
            }
            container.background = null
            icon.scaleX = 1.0f
            icon.scaleY = 1.0f
            // Any AnimatorSet stored in the icon's tag is cancelled and the alpha is reset in both
            // branches, so an interrupted animation cannot leave the icon faded.
            if (isServiceStarting) {
                progress.visibility = View.VISIBLE
                icon.visibility = View.GONE
                // 取消图标上挂着的动画
                (icon.tag as? AnimatorSet)?.cancel()
                icon.tag = null
                icon.alpha = 1f
            } else {
                progress.visibility = View.GONE
                icon.visibility = View.VISIBLE
                // 取消图标上挂着的动画
                (icon.tag as? AnimatorSet)?.cancel()
                icon.tag = null
                icon.alpha = 1f
            }
        }
    }

    /**
     * Draws the selected-tab indicator behind the bottom navigation items. All geometry comes from the
     * controller's item list, views and container padding, and the style comes from its text and
     * liquid-switch flags. currentPosition is a fractional tab index: whole values sit on a tab and
     * fractions lie between two tabs. While dragging is true, the drawable instead draws dragRectF
     * with fill alpha fading by dragProgress. Text mode gives a rounded pill spanning the item;
     * icon-only mode gives a circle that squashes into an oval near the edges. updateColors runs once
     * in init and must be called again whenever the theme or preferences change.
     */
    inner class PillIndicatorDrawable :
        Drawable() {
        private val controller = this@ModernBottomNavigationController
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val highlightPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        /**
         * Set only through setPositionImmediate in this code; draw reads it through
         * interpolatePixelRange or the equal-width fallback.
         */
        internal var currentPosition = 0f
        var dragProgress = 0f
        var dragging = false
        private val rectF = RectF()
        internal var animator: ValueAnimator? = null
        /**
         * Density converts the dp sizes below, for example the 6 dp vertical padding and the 20 dp
         * icon radius, into pixels.
         */
        private val density = controller.context.resources.displayMetrics.density
        private val pillVerticalPadding = 6f * density
        private val pillHorizontalPadding = 2f * density
        private var isAdvancedMaterial = false

        internal val springInterpolator = PathInterpolatorCompat.create(0.34f, 1.56f, 0.64f, 1f)

        //Reusable RectF to avoid allocations during animation frames
        private val dragRectF = RectF()


        init {
            updateColors()
        }

        override fun draw(canvas: Canvas) {
            val count = controller.navigationItems.size
            // Nothing is drawn until there are items, views and non-empty bounds. This also keeps
            // the later division by count and the view indexing from running on an empty list.
            if (count <= 0 || controller.navigationViews.isEmpty() || bounds.width() <= 0 || bounds.height() <= 0) return

            val isTextEnabled = controller.isNavigationTextEnabled()

            val rect = rectF
            val dr = dragRectF
            val p = paint
            val container = controller.navigationContainer

            if (isTextEnabled) {
                if (dragging) {
                    if (dr.width() > 1f) {
                        val alpha = p.alpha
                        // The fill fades as the drag progresses: alpha 200 with dragProgress 0.25
                        // draws at 150. The original alpha is restored afterward, so the paint is
                        // not permanently changed.
                        p.alpha = ((alpha) * (1f - dragProgress)).toInt().coerceIn(0, 255)
                        val radius = min(dr.height(), dr.width()) / 2
                        canvas.drawRoundRect(dr, radius, radius, p)
                        p.alpha = alpha
                    }
                } else {
                    // Real view edges are preferred. When views are not laid out yet, the width
                    // inside the container padding is split evenly.
                    val pixelRange = interpolatePixelRange(count)

                    val itemW: Float
                    val left: Float
                    var right: Float
                    if (pixelRange != null) {
                        left = pixelRange[0]
                        right = pixelRange[1]
                    } else {
                        val paddingStart = container.paddingStart
                        val paddingEnd = container.paddingEnd
                        // Bounds 400, padding 20 on each side and 4 items give itemW 90.
                        // currentPosition 1.5 then gives left 155 and right 245.
                        itemW = (bounds.width() - paddingStart - paddingEnd).toFloat() / count
                        left = paddingStart + (currentPosition * itemW)
                        right = left + itemW
                    }

                    var l = left.coerceAtLeast(0f)
                    var r = right.coerceAtMost(bounds.width().toFloat())
                    // Only the non-liquid pill is inset 2 dp on each side, leaving gaps between
                    // neighbouring tabs.
                    if (!controller.isLiquidSwitchEnabled()) {
                        l += pillHorizontalPadding
                        r -= pillHorizontalPadding
                    }
                    if (r < l) {
                        // If the inset makes the width negative (right < left), both edges
                        // collapse to their midpoint, giving an empty pill rather than an inverted
                        // rect.
                        val mid = (l + r) / 2; l = mid; r = mid
                    }

                    // Liquid mode centres a pill 56 dp tall: in an 80 dp-high drawable, vp is 12
                    // dp at top and bottom.
                    val vp = if (controller.isLiquidSwitchEnabled()) {
                        (bounds.height() - (56f * density)) / 2f
                    } else pillVerticalPadding
                    val t = vp
                    val b = bounds.height() - vp
                    // Half the pill height as the corner radius gives fully rounded ends.
                    val corner = (b - t) / 2

                    rect.set(l, t, r, b)
                    canvas.drawRoundRect(rect, corner, corner, p)

                    if (borderPaint.color != Color.TRANSPARENT) {
                        // The border rect is inset by half the stroke width so the stroke lies
                        // inside the filled pill and is not clipped at its edge.
                        val ins = borderPaint.strokeWidth / 2
                        rect.set(l + ins, t + ins, r - ins, b - ins)
                        canvas.drawRoundRect(rect, corner - ins, corner - ins, borderPaint)
                    }

                    // The highlight is inset past the whole border stroke, so it sits just inside
                    // the border.
                    if (isAdvancedMaterial && highlightPaint.color != Color.TRANSPARENT) {
                        val ins = (highlightPaint.strokeWidth / 2) + borderPaint.strokeWidth
                        rect.set(l + ins, t + ins, r - ins, b - ins)
                        canvas.drawRoundRect(rect, corner - ins, corner - ins, highlightPaint)
                    }
                }
            } else {
                if (dragging) {
                    if (dr.width() > 1f) {
                        val alpha = p.alpha
                        p.alpha = ((alpha) * (1f - dragProgress)).toInt().coerceIn(0, 255)
                        canvas.drawOval(dr, p)
                        p.alpha = alpha
                    }
                } else {
                    val pixelRange = interpolatePixelRange(count)
                    var iconCenterX: Float
                    val itemW: Float
                    if (pixelRange != null) {
                        iconCenterX = (pixelRange[0] + pixelRange[1]) / 2
                    } else {
                        val paddingStart = container.paddingStart
                        val paddingEnd = container.paddingEnd
                        itemW = (bounds.width() - paddingStart - paddingEnd).toFloat() / count
                        iconCenterX = paddingStart + (currentPosition * itemW) + (itemW / 2)
                    }
                    val cy = bounds.height() / 2f

                    var baseRadius = 20f * density
                    val circleWidth = baseRadius * 2

                    // The oval logic runs only when the drawable can hold a full circle; narrower
                    // bounds get a plain circle at the icon centre.
                    if (bounds.width() >= circleWidth) {
                        // PROXIMITY CLAMPING: Calculate distance to edges
                        val rightEdge = bounds.width() - baseRadius
                        var proximity = 0f

                        if (iconCenterX < baseRadius) {
                            proximity = baseRadius - iconCenterX
                        } else if (iconCenterX > rightEdge) {
                            proximity = iconCenterX - rightEdge
                        }

                        // Defaults
                        var finalRadiusX = baseRadius
                        var finalRadiusY = baseRadius
                        var finalCx = iconCenterX

                        // If within danger zone (from start or end)
                        if (proximity > 0f) {
                            // Radius 20 and icon centre 10 give proximity 10 and factor 0.5. The
                            // oval then has radiusX 17 and radiusY 21.5, with its centre at 17, so
                            // it touches the left edge without crossing it.
                            val factor = (proximity / baseRadius).coerceAtMost(1f)
                            // Compress down to 70% width
                            val compression = 0.3f * factor

                            // Reduce width
                            val newRx = baseRadius * (1f - compression)

                            // Expand height (Bubble Stretch)
                            // Increase height by up to 15%
                            val stretch = 0.15f * factor
                            val newRy = baseRadius * (1f + stretch)

                            finalRadiusX = newRx

                            finalRadiusY = newRy

                            // Anchor logic: Expand to STAY INSIDE.
                            // Left: Anchor Left. Right: Anchor Right.

                            finalCx = if (iconCenterX < baseRadius) {
                                newRx
                            } else {
                                bounds.width() - newRx
                            }

                        }

                        rect.set(
                            finalCx - finalRadiusX,
                            cy - finalRadiusY, // Use cy - finalRadiusY for correct vertical centering
                            finalCx + finalRadiusX,
                            cy + finalRadiusY
                        )
                        canvas.drawOval(rect, p)
                    } else {
                        canvas.drawCircle(iconCenterX, cy, baseRadius, p)
                    }
                }
            }
        }

        /**
         * Maps currentPosition to pixel left and right edges by interpolating between neighbouring
         * views' layout edges. Positions outside 0 to count-1 are extrapolated by one slot width
         * per tab. It returns null before the first view has a width.
         */
        private fun interpolatePixelRange(count: Int): FloatArray? {
            val refView = controller.navigationViews.firstOrNull() ?: return null
            if (refView.width <= 0) return null
            val left = FloatArray(count); for (i in 0 until count) left[i] =
                controller.navigationViews[i].left.toFloat()
            val right = FloatArray(count); for (i in 0 until count) right[i] =
                controller.navigationViews[i].right.toFloat()
            val pos = currentPosition
            return when {
                // With left[0] 0, left[1] 100 and position -0.3, both edges shift by -30,
                // overshooting the first tab.
                pos < 0f -> {
                    val slotWidth =
                        if (count > 1) left[1] - left[0] else refView.width.toFloat(); val offset =
                        pos * slotWidth; floatArrayOf(left[0] + offset, right[0] + offset)
                }

                pos > (count - 1).toFloat() -> {
                    val slotWidth =
                        if (count > 1) left[count - 1] - left[count - 2] else refView.width.toFloat(); val offset =
                        (pos - (count - 1).toFloat()) * slotWidth; floatArrayOf(
                        left[count - 1] + offset,
                        right[count - 1] + offset
                    )
                }

                count == 1 -> floatArrayOf(left[0], right[0])

                else -> {
                    // Capping the index at count-2 keeps index+1 valid. Position 2.0 with 3 items
                    // uses index 1 and fraction 1.0, which lands exactly on the last view.
                    val index = pos.toInt().coerceAtMost(count - 2);
                    val fraction = pos - index
                    floatArrayOf(
                        left[index] + (left[index + 1] - left[index]) * fraction,
                        right[index] + (right[index + 1] - right[index]) * fraction
                    )
                }
            }
        }

        fun setPositionImmediate(position: Float) {
            // The running animator is cancelled first so that it cannot overwrite the new position
            // on its next frame.
            animator?.cancel(); currentPosition = position; invalidateSelf()
        }

        fun endDrag() {
            // Does nothing when not dragging, so it can be called unconditionally without an extra
            // redraw.
            if (!dragging) return; dragging = false; dragProgress = 0f; invalidateSelf()
        }

        fun updateColors() {
            val systemContext = ThemeManager.systemContext
            val isDark = ThemeManager.getCurrentIsDarkMode(controller.context)
            // The advanced-material flag is re-read from preferences on every call; the pill style
            // only changes when updateColors runs again.
            isAdvancedMaterial = controller.context.getSharedPreferences(
                "app_settings",
                Context.MODE_PRIVATE
            ).getBoolean("navigation_advanced_material", false)

            // Three text-mode styles exist: liquid, advanced material and plain. Icon-only mode
            // ignores isAdvancedMaterial for colours.
            if (controller.isNavigationTextEnabled()) {
                if (controller.isLiquidSwitchEnabled()) {
                    val darkTint = 0x1A000000
                    val darkMode = 0x1AFFFFFF.toInt()
                    // The base and end colours are swapped between dark and light mode, and both
                    // are passed with contrastProgress to blend.
                    val base = if (isDark) darkMode else darkTint
                    val end = if (isDark) 0x1A000000 else 0x1AFFFFFF

                    paint.color = ModernBottomNavigationController.blend(base, controller.contrastProgress, end)
                    borderPaint.color = Color.TRANSPARENT
                    highlightPaint.color = Color.TRANSPARENT
                } else if (isAdvancedMaterial) {
                    paint.color = if (isDark) Color.argb(100, 0, 0, 0) else Color.argb(
                        160,
                        240,
                        240,
                        240
                    )
                    // Both outline paints are transparent here, so draw skips them and their
                    // stroke widths have no visible effect.
                    borderPaint.color = Color.TRANSPARENT
                    borderPaint.strokeWidth = 0.75f * density
                    highlightPaint.color = Color.TRANSPARENT
                    highlightPaint.strokeWidth = 0.5f * density
                } else {
                    paint.color = if (isDark) Color.BLACK else Color.argb(255, 235, 235, 235)
                    // In dark mode the plain pill has no border; in light mode the faint border
                    // stroke is 0.5 dp wide.
                    borderPaint.color = if (isDark) Color.TRANSPARENT else Color.argb(
                        10,
                        0,
                        0,
                        0
                    )
                    borderPaint.strokeWidth = 0.5f * density
                    highlightPaint.color = Color.TRANSPARENT
                }
            } else {
                try {
                    ThemeManager.getCurrentIsDarkMode(controller.context)
                } catch (e: Exception) {
                }
                // For icon-only mode, match the primary color of the theme
                val prefs = controller.context.getSharedPreferences(
                    "ui_theme_preferences",
                    Context.MODE_PRIVATE
                )
                // A missing id, or one matching no ThemeColor, falls back to BLUE.
                val themeIdName = prefs.getString("theme_color_id", null)
                val currentTheme = themeIdName?.let {
                    ThemeColorManager.ThemeColor.values().find { t -> t.id == it }
                } ?: ThemeColorManager.ThemeColor.BLUE

                // Only CUSTOM reads a stored light colour, defaulting to the theme's own
                // lightColor when none is saved.
                val lightPrimary = if (currentTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", currentTheme.lightColor)
                } else {
                    currentTheme.lightColor
                }
                // Use 12.5% opacity of the light primary color for the pill background
                paint.color = (lightPrimary and 0x00FFFFFF) or 0x20000000

                borderPaint.color = Color.TRANSPARENT
                highlightPaint.color = Color.TRANSPARENT
            }
            // Colours can change while visible, so a redraw is requested every time.
            invalidateSelf()
        }

        /**
         * Only the fill paint takes the alpha and the colour filter; the border and highlight
         * paints keep their own values.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Always translucent, because every fill style includes partial alpha, or a fading alpha
         * while dragging.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
