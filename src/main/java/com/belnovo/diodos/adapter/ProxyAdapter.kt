/*
 * Shows a list of proxies in a RecyclerView as cards with the name, the protocol subtitle and the
 * latency, plus a tap-to-select callback and a tap-on-latency speed test. Callers send new lists
 * through updateProxies, the pinned Fallback choice through updatePinnedSelection and grid width
 * through setColumnCount, and they wrap each test in startSpeedTest and endSpeedTest. Each of
 * these calls becomes a targeted notify with a string payload, so the payload bind can redraw only
 * the columns, selection or delay part of a row. The selection highlight is an animated blend of
 * card fill and stroke alpha, and its state is tracked per holder so rebinding the same row
 * neither restarts nor skips an animation.
 */
package com.belnovo.diodos.adapter

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.doOnEnd
import androidx.core.app.NavUtilsMerged
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ProxyNameTextView
import com.google.android.material.card.MaterialCardView
import java.util.Locale
import kotlin.math.roundToInt

class ProxyAdapter(
    internal val context: Context,
    internal var _proxies: List<Proxy>,
    internal var onItemClick: (Proxy) -> Unit,
    internal var onSpeedTest: (Proxy) -> Unit,
    internal var groupType: Proxy.Type,
    private var pinnedSelection: String?
) : RecyclerView.Adapter<ProxyAdapter.ViewHolder>() {

    // 使用测试状态管理
    internal val testingProxies = mutableSetOf<String>()
    /**
     * Time in epoch milliseconds of the last accepted speed-test tap per proxy name, checked
     * against speedTestCooldown in the delay click listener.
     */
    private val lastSpeedTestTime = mutableMapOf<String, Long>()
    private val speedTestCooldown = 3000L // 3秒冷却时间
    private val mainHandler = Handler(Looper.getMainLooper())

    // 当前主题状态
    internal var themePalette = NavUtilsMerged.read(context)
    /**
     * Starts at 1; setColumnCount keeps it in 1..6, and ViewHolder.applyColumns then lays out any
     * value of 3 or more as three columns.
     */
    private var columnCount = 1
    /**
     * Names of proxies tested since this adapter was created, filled by startSpeedTest or by
     * showing a real delay; only these proxies may show "Timeout", so an untested proxy whose
     * delay is 65535 or more still shows "-- ms".
     */
    private val testedProxies = mutableSetOf<String>()

    // 更新数据集
    @SuppressLint("NotifyDataSetChanged")
    fun updateProxies(newProxies: List<Proxy>) {
        val oldProxies = _proxies
        _proxies = newProxies

        // Rows are compared by index only, so a list of the same length with reordered entries
        // gets one notifyItemChanged for each index whose proxy differs. These notifies carry no
        // payload and so cause full binds.
        if (oldProxies.size == newProxies.size) {
            // 数组大小相同，直接更新差异部分
            for (i in newProxies.indices) {
                val oldProxy = oldProxies.getOrNull(i)
                val newProxy = newProxies.getOrNull(i)

                if (oldProxy != null && newProxy != null && oldProxy != newProxy) {
                    notifyItemChanged(i)
                }
            }
        } else {
            // 数组大小不同，通知整个数据集变化
            notifyDataSetChanged()
        }
    }

    fun setColumnCount(columns: Int) {
        // Values above 6 or below 1 are clamped, for example 9 becomes 6 and 0 becomes 1. An
        // unchanged value returns early so it triggers no relayout.
        val safeColumns = columns.coerceIn(1, 6)
        if (columnCount == safeColumns) return
        columnCount = safeColumns
        if (_proxies.isNotEmpty()) {
            // The PAYLOAD_COLUMNS payload sends every row through the columns-only branch of the
            // payload bind, so text, delay and selection are not rebound.
            notifyItemRangeChanged(0, _proxies.size, PAYLOAD_COLUMNS)
        }
    }

    /**
     * Both the previously pinned row and the newly pinned row are refreshed with
     * PAYLOAD_SELECTION, so the old highlight fades out and the new one fades in. Passing null
     * only clears the old row.
     */
    fun updatePinnedSelection(pinned: String?) {
        if (pinnedSelection == pinned) return
        val previous = pinnedSelection
        pinnedSelection = pinned
        previous?.let(::notifySelectionChanged)
        pinned?.takeIf { it != previous }?.let(::notifySelectionChanged)
    }

    internal fun notifySelectionChanged(proxyName: String) {
        // The first proxy with a matching name wins, and a name that is not in the current list is
        // ignored.
        val index = _proxies.indexOfFirst { it.name == proxyName }
        if (index != -1) {
            notifyItemChanged(index, PAYLOAD_SELECTION)
        }
    }

    /**
     * In a Fallback group the highlight follows the caller-supplied pinnedSelection name, so a
     * null pin highlights nothing. Every other group type uses the proxy's own selected flag.
     */
    private fun shouldShowSelectionIndicator(proxy: Proxy): Boolean = when (groupType) {
        Proxy.Type.FALLBACK -> pinnedSelection?.let { proxy.name == it } == true

        else -> proxy.selected
    }

    // 开始测试代理
    fun startSpeedTest(proxyName: String) {
        // A repeated start for a name that is already testing is ignored, so the row is not
        // notified twice. The PAYLOAD_DELAY refresh swaps the delay text for the spinner.
        if (!testingProxies.contains(proxyName)) {
            testingProxies.add(proxyName)
            testedProxies.add(proxyName) // 开始测速后标记为已尝试
            val index = _proxies.indexOfFirst { it.name == proxyName }
            if (index != -1) notifyItemChanged(index, PAYLOAD_DELAY)
        }
    }

    // 结束测试代理
    fun endSpeedTest(proxyName: String) {
        // Only a name that is currently testing is cleared. The PAYLOAD_DELAY refresh then redraws
        // the delay text from the proxy's current delay, so the caller should push the new list
        // before or along with this call.
        if (testingProxies.contains(proxyName)) {
            testingProxies.remove(proxyName)
            val index = _proxies.indexOfFirst { it.name == proxyName }
            if (index != -1) notifyItemChanged(index, PAYLOAD_DELAY)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewRecycled(holder: ViewHolder) {
        // The running selection animation and any view animation are stopped, and the scale is
        // reset, so a reused holder does not carry a half-finished highlight into another row.
        holder.selectionAnimator?.cancel()
        holder.selectionAnimator = null
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        // Clearing this flag makes the next applySelectionStyle set the final colors at once
        // instead of animating.
        holder.selectionInitialized = false
        // 不清除 selectionProxyName，以便 onBindViewHolder 中可以检测新旧是否相同
        super.onViewRecycled(holder)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind, and super forwards it to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // RecyclerView may merge several payloads for one row. A batch made only of column changes
        // needs nothing but a relayout, which also works when the position is beyond the current
        // list.
        if (payloads.all { it == PAYLOAD_COLUMNS }) {
            holder.applyColumns(columnCount)
            return
        }

        // Any payload other than the three known strings falls back to a full bind, so an unknown
        // update is never dropped.
        val supportsPartialUpdate = payloads.all {
            it == PAYLOAD_SELECTION || it == PAYLOAD_DELAY || it == PAYLOAD_COLUMNS
        }
        if (!supportsPartialUpdate) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Columns are applied before the proxy lookup so the layout is still updated if the
        // position no longer maps to a proxy.
        if (payloads.contains(PAYLOAD_COLUMNS)) {
            holder.applyColumns(columnCount)
        }

        // A position past the end of the list, for example after the list shrank, leaves the
        // selection and delay views unchanged.
        val proxy = _proxies.getOrNull(position) ?: return

        if (payloads.contains(PAYLOAD_SELECTION)) {
            val showSelected = shouldShowSelectionIndicator(proxy)
            applySelectionStyle(holder, proxy.name, showSelected)
        }

        if (payloads.contains(PAYLOAD_DELAY)) {
            updateDelayDisplay(holder, proxy)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The palette is read again only when the system dark mode no longer matches the cached
        // palette's dark flag, so a normal bind avoids that read.
        if (themePalette.dark != ThemeManager.getCurrentIsDarkMode(context)) {
            themePalette = NavUtilsMerged.read(context)
        }

        // Static colors are applied only when this holder last drew with a different palette. The
        // ripple uses alpha 0x2A with the theme RGB, so a theme color of 0xFF3366CC gives
        // 0x2A3366CC.
        if (holder.appliedPalette != themePalette) {
            holder.appliedPalette = themePalette
            (holder.itemView as? MaterialCardView)?.rippleColor =
                ColorStateList.valueOf(0x2A000000 or (themePalette.themeColor and 0x00FFFFFF))
            holder.nameTextView?.setTextColor(themePalette.nodeName)
            holder.protocolTextView?.setTextColor(themePalette.nodeProtocol)
            holder.delayTextView?.setTextColor(themePalette.nodeDelay)
            holder.selectedIcon?.visibility = View.GONE
            holder.loadingIndicator?.indeterminateTintList =
                ColorStateList.valueOf(themePalette.nodeDelay)
        }
        // applyColumns returns at once if the holder already has this layout, so calling it on
        // every bind costs little.
        holder.applyColumns(columnCount)

        val proxy = _proxies.getOrNull(position)
        if (proxy == null) {
            Log.w("ProxyAdapter", "无法获取代理: position=$position, size=${_proxies.size}")
            return
        }

        // translationX and alpha are reset because a reused view may still hold values from an
        // earlier animation or swipe.
        holder.itemView.translationX = 0f
        holder.itemView.alpha = 1f

        val showSelected = shouldShowSelectionIndicator(proxy)

        val name = proxy.name
        holder.nameTextView?.text = name
        (holder.nameTextView as? ProxyNameTextView)?.setSecondLineReservedEndPx(0)
        // 显示协议类型
        holder.protocolTextView?.text = proxy.subtitle.uppercase(Locale.ROOT)

        // 显示延迟或测试状态
        updateDelayDisplay(holder, proxy)

        // The per-holder selection state lets applySelectionStyle decide whether this bind
        // animates, snaps or leaves a running animation alone.
        applySelectionStyle(holder, name, showSelected)

        // 设置回调
        holder.itemView.setOnClickListener {
            // The lambda captures the proxy from this bind. A later full bind replaces the
            // listener, so clicks always report the row's latest data.
            onItemClick(proxy)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun updateDelayDisplay(holder: ViewHolder, proxy: Proxy) {
        val proxyName = proxy.name

        // A proxy that is testing shows only the spinner. Its delay text stays GONE until
        // endSpeedTest triggers another delay refresh.
        if (testingProxies.contains(proxyName)) {
            // 显示加载指示器，隐藏延迟文本
            holder.delayTextView?.visibility = View.GONE
            holder.loadingIndicator?.visibility = View.VISIBLE
        } else {
            // 显示延迟文本，隐藏加载指示器
            holder.delayTextView?.visibility = View.VISIBLE
            holder.loadingIndicator?.visibility = View.GONE

            val delay = proxy.delay
            val everTested = testedProxies.contains(proxyName)
            when {
                // Delays from 1 to 65534 are shown in ms, for example 120 gives "120 ms". Showing
                // one also records the proxy as tested.
                delay in 1..65534 -> {
                    holder.delayTextView?.text = "$delay ms"
                    holder.delayTextView?.setTextColor(themePalette.delayGood)
                    testedProxies.add(proxyName)
                }

                // A delay of 65535 or more counts as a timeout only after a test has happened
                // here. A delay of 0 or below, or an untested timeout value, falls through to "--
                // ms".
                delay >= 65535 && everTested -> {
                    holder.delayTextView?.text = "Timeout"
                    holder.delayTextView?.setTextColor(themePalette.delayFailed)
                }

                else -> {
                    holder.delayTextView?.text = "-- ms"
                    holder.delayTextView?.setTextColor(themePalette.nodeDelay)
                }
            }
        }

        // 设置延迟点击事件（添加异常处理）
        val speedTestClickListener = View.OnClickListener {
            // A tap on a proxy that is already testing does nothing, so the spinner tap can't
            // start a second test.
            if (!testingProxies.contains(proxyName)) {
                val currentTime = System.currentTimeMillis()
                val lastTestTime = lastSpeedTestTime[proxyName] ?: 0L
                // This is the cooldown check. With the last tap at 10000 ms, a tap at 12500 ms is
                // ignored because 2500 < 3000, while a tap at 13000 ms proceeds.
                if (currentTime - lastTestTime >= speedTestCooldown) {
                    // Haptic feedback is best-effort: any failure is logged and the test still
                    // starts.
                    try {
                        // 提供触觉反馈
                        ContextCompat.getSystemService(context, Vibrator::class.java)?.let {
                            // From API 26 the one-shot effect gives 30 ms at amplitude 100. Older
                            // devices use the deprecated duration-only call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                it.vibrate(VibrationEffect.createOneShot(30, 100))
                            } else {
                                it.vibrate(30)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("ProxyAdapter", "振动反馈失败: ${e.message}")
                    }

                    // The time is recorded before the test starts, so the cooldown counts from the
                    // tap and not from the result.
                    lastSpeedTestTime[proxyName] = currentTime
                    // The row switches to the spinner first, and the caller's test callback runs
                    // after that. The caller must later call endSpeedTest with the same name.
                    startSpeedTest(proxyName)
                    onSpeedTest(proxy)
                }
            }
        }

        holder.delayTextView?.setOnClickListener(speedTestClickListener)
        // The same listener goes on the spinner so the whole delay area stays tappable. While the
        // proxy is testing, the check at the top makes that tap a no-op.
        holder.loadingIndicator?.setOnClickListener(speedTestClickListener)

        // 确保延迟文本和加载指示器可以接收点击事件
        holder.delayTextView?.let { tv ->
            tv.isClickable = true
            // The click listener should already make the views clickable, and these lines set that
            // again explicitly, together with focusability.
            tv.isFocusable = true
        }
        holder.loadingIndicator?.let { lv ->
            lv.isClickable = true
            lv.isFocusable = true
        }
    }

    override fun getItemCount() = _proxies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_proxy, parent, false)
        return ViewHolder(view)
    }

    companion object {
        /**
         * Payload strings are compared by equality in onBindViewHolder, so each of them must stay
         * distinct.
         */
        private const val PAYLOAD_COLUMNS = "proxy_columns"
        private const val PAYLOAD_SELECTION = "proxy_selection"
        private const val PAYLOAD_DELAY = "delay_update"

        /**
         * This cubic curve starts fast and eases into the end value, and it is used for the 280 ms
         * selection transition.
         */
        private val SELECTION_INTERPOLATOR = PathInterpolator(0.22f, 1f, 0.36f, 1f)

        /**
         * Interpolates each ARGB channel linearly and truncates the result. For example, a channel
         * of 200 blended toward 100 by 0.25 gives 200*0.75 + 100*0.25 = 175.
         */
        private fun blendColors(from: Int, amount: Float, to: Int): Int {
            val inverse = 1f - amount
            val a = (Color.alpha(from) * inverse + Color.alpha(to) * amount).toInt()
            val r = (Color.red(from) * inverse + Color.red(to) * amount).toInt()
            val g = (Color.green(from) * inverse + Color.green(to) * amount).toInt()
            val b = (Color.blue(from) * inverse + Color.blue(to) * amount).toInt()
            return Color.argb(a, r, g, b)
        }

        private fun setSelectionAmount(
            card: MaterialCardView,
            amount: Float,
            baseFill: Int,
            selectedFill: Int,
            themeColor: Int,
            strokePx: Int
        ) {
            // Amount 0 means unselected and 1 means fully selected. The stroke keeps the theme RGB
            // and fades its alpha, so 0.5 gives round(127.5) = 128, which is 0x80.
            val clamped = amount.coerceIn(0f, 1f)
            card.strokeWidth = strokePx
            card.strokeColor = (themeColor and 0x00FFFFFF) or
                ((0xFF * clamped).roundToInt().coerceIn(0, 0xFF) shl 24)
            card.setCardBackgroundColor(blendColors(baseFill, clamped, selectedFill))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun applySelectionStyle(holder: ViewHolder, proxyName: String, selected: Boolean) {
        // The card fill and stroke show the selection, so the icon always stays hidden.
        holder.selectedIcon?.visibility = View.GONE

        val card = holder.itemView as? MaterialCardView ?: return
        val density = holder.itemView.resources.displayMetrics.density
        val themeColor = themePalette.themeColor
        // The selected fill tints the card color toward the theme color by 18% in dark mode and by
        // 8% in light mode.
        val selectedFill = blendColors(
            themePalette.nodeCard,
            if (themePalette.dark) 0.18f else 0.08f,
            themeColor
        )
        val normalFill = themePalette.nodeCard
        // One dp is rounded and kept at least 1 px, so the stroke never vanishes on low-density
        // screens.
        val strokePx = (1f * density).roundToInt().coerceAtLeast(1)
        card.rippleColor = ColorStateList.valueOf(0x2A000000 or (themeColor and 0x00FFFFFF))

        val sameProxy = holder.selectionProxyName == proxyName
        // When the same proxy is bound again with an unchanged state, a running animation is left
        // to finish; otherwise the final colors are set again, which also picks up any palette
        // change.
        if (holder.selectionInitialized && sameProxy && holder.selectionActive == selected) {
            // keep an in-progress animation when the selection state is unchanged
            if (holder.selectionAnimator?.isRunning == true) return
            setSelectionAmount(
                card = card,
                amount = if (selected) 1f else 0f,
                baseFill = normalFill,
                selectedFill = selectedFill,
                themeColor = themeColor,
                strokePx = strokePx
            )
            return
        }

        // The selection animates only when this holder already showed the same proxy, the state
        // actually flipped and the card is on screen. A first bind, a recycled holder or a
        // different proxy snaps straight to the result.
        val animate = holder.selectionInitialized && sameProxy &&
            holder.selectionActive != selected && card.isAttachedToWindow
        // Any earlier animator is cancelled first so that two update listeners never write to the
        // card at the same time.
        holder.selectionAnimator?.cancel()
        holder.selectionAnimator = null
        if (animate) {
            // The animation starts from the recorded end state (0 or 1), not from the value an
            // interrupted animation had reached.
            val animator = ValueAnimator.ofFloat(
                if (holder.selectionActive) 1f else 0f,
                if (selected) 1f else 0f
            )
            animator.duration = 280L
            animator.interpolator = SELECTION_INTERPOLATOR
            animator.addUpdateListener {
                setSelectionAmount(
                    card = card,
                    amount = it.animatedValue as Float,
                    baseFill = normalFill,
                    selectedFill = selectedFill,
                    themeColor = themeColor,
                    strokePx = strokePx
                )
            }
            holder.selectionAnimator = animator
            // Clearing the reference on end lets the isRunning check treat the row as idle
            // afterwards. Because cancel also fires the end callback, a cancelled animator clears
            // it as well.
            animator.doOnEnd {
                holder.selectionAnimator = null
            }
            animator.start()
        } else {
            setSelectionAmount(
                card = card,
                amount = if (selected) 1f else 0f,
                baseFill = normalFill,
                selectedFill = selectedFill,
                themeColor = themeColor,
                strokePx = strokePx
            )
        }

        // This state is recorded after every path, so the next bind compares against what the card
        // now shows.
        holder.selectionProxyName = proxyName
        holder.selectionActive = selected
        holder.selectionInitialized = true
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView? = itemView.findViewById(R.id.proxy_name)
        val protocolTextView: TextView? = itemView.findViewById(R.id.proxy_protocol)
        val delayTextView: TextView? = itemView.findViewById(R.id.proxy_delay)
        val loadingIndicator: ProgressBar? = itemView.findViewById(R.id.proxy_loading)
        val selectedIcon: ImageView? = itemView.findViewById(R.id.proxy_selected)
        /**
         * Set from the adapter's full bind. Holding it here lets the static colors be skipped
         * while this holder already uses the current palette.
         */
        var appliedPalette: ProxyThemePalette? = null
        /**
         * Starts at 0 so that the first applyColumns call always lays out the views.
         */
        var appliedColumns = 0
        var selectionProxyName: String? = null
        var selectionActive = false
        var selectionInitialized = false
        var selectionAnimator: ValueAnimator? = null

        /**
         * Converts dp to px with rounding, for example 10 dp at density 2.75 gives 27.5, which
         * rounds to 28 px.
         */
        private fun dp(value: Int, density: Float): Int = (value * density).roundToInt()

        internal fun applyColumns(columns: Int) {
            // Every count of 3 or more gets the same compact three-column layout.
            val targetColumns = when {
                columns <= 1 -> 1
                columns == 2 -> 2
                else -> 3
            }
            if (appliedColumns == targetColumns) return
            appliedColumns = targetColumns

            val density = itemView.resources.displayMetrics.density
            val compactGrid = targetColumns > 1
            val cardHorizontal = when (targetColumns) {
                1 -> 10
                2 -> 6
                else -> 4
            }
            // The vertical gutter is applied to both the top and bottom margins, so adjacent rows
            // are 6 dp apart in a list and 8 dp apart in a grid.
            val rowGutter = dp(if (compactGrid) 4 else 3, density)
            (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                val horizontal = dp(cardHorizontal, density)
                params.setMargins(horizontal, rowGutter, horizontal, rowGutter)
                itemView.layoutParams = params
            }

            // The padding and constraint changes below assume the card's first child is a
            // ConstraintLayout; otherwise only the margins change.
            val constraint = (itemView as? ViewGroup)?.getChildAt(0) as? ConstraintLayout ?: return
            val horizontal = when (targetColumns) {
                1 -> 16
                2 -> 14
                else -> 12
            }
            val vertical = when (targetColumns) {
                1 -> 10
                2 -> 12
                else -> 10
            }
            constraint.setPadding(
                dp(horizontal, density), dp(vertical, density),
                dp(horizontal, density), dp(vertical, density)
            )
            // Grid cells get a minimum height so that cells with one-line and two-line names line
            // up. A single column wraps its content.
            constraint.minHeight = if (targetColumns == 1) 0 else dp(
                if (targetColumns == 2) 80 else 72,
                density
            )

            val gridGap = dp(
                when (targetColumns) {
                    1 -> 12
                    2 -> 1
                    else -> 6
                },
                density
            )
            // A single-column name is one line that ends at the delay container. In a grid it may
            // take two lines and runs to the parent's end, since the delay is no longer beside it.
            nameTextView?.let { name ->
                name.textSize = when (targetColumns) {
                    1 -> 14f
                    2 -> 13f
                    else -> 12f
                }
                name.maxLines = if (targetColumns == 1) 1 else 2
                name.setLineSpacing(if (targetColumns == 1) 0f else 2f * density, 1f)
                (name.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                    it.marginEnd = gridGap
                    if (targetColumns == 1) {
                        it.endToEnd = ConstraintLayout.LayoutParams.UNSET
                        it.endToStart = R.id.proxy_delay_container
                    } else {
                        it.endToStart = ConstraintLayout.LayoutParams.UNSET
                        it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    name.layoutParams = it
                }
            }
            protocolTextView?.let { protocol ->
                protocol.textSize = when (targetColumns) {
                    1 -> 11f
                    2 -> 10f
                    else -> 9f
                }
                (protocol.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                    it.marginEnd = gridGap
                    it.topMargin = if (targetColumns == 1) dp(2, density) else 0
                    // In a grid the top-to-bottom link to the name is removed, so the protocol's
                    // vertical position comes from its other constraints in the layout.
                    it.topToBottom = if (targetColumns == 1) R.id.proxy_name else ConstraintLayout.LayoutParams.UNSET
                    protocol.layoutParams = it
                }
            }
            (itemView.findViewById<View>(R.id.proxy_delay_container))?.let { delay ->
                delay.minimumWidth = if (targetColumns == 1) dp(48, density) else 0
                (delay.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                    it.marginEnd = dp(
                        when (targetColumns) {
                            1 -> 0
                            2 -> 1
                            else -> 4
                        },
                        density
                    )
                    // Only the single-column layout anchors the delay container to the parent's
                    // top, and its 48 dp minimum width keeps list rows aligned.
                    it.topToTop = if (targetColumns == 1) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
                    delay.layoutParams = it
                }
            }
            delayTextView?.let { delay ->
                delay.setTextSize(if (targetColumns == 1) 12f else 10f)
                delay.setPadding(
                    if (targetColumns == 1) 0 else dp(2, density), 0,
                    if (targetColumns == 1) 0 else dp(2, density), 0
                )
            }
            loadingIndicator?.let { loading ->
                (loading.layoutParams as? ViewGroup.LayoutParams)?.let {
                    // The spinner is a square that matches the smaller delay text used in grid
                    // layouts.
                    val loadingSize = dp(if (targetColumns == 1) 16 else 14, density)
                    it.height = loadingSize
                    it.width = loadingSize
                    loading.layoutParams = it
                }
            }
        }
    }
}
