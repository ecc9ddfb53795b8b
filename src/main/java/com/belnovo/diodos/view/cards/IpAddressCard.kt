/*
 * Shows the device's public IP on a dashboard card, with a place line and a two-part quality
 * capsule (IP type and purity), in a half-height card that can be collapsed or expanded. The card
 * class inflates the layout and stores preset sizes, and the view holder does the rest. bind
 * restores the collapse and visibility flags from SharedPreferences, wires the buttons and calls
 * refreshIpInfo, which runs the proxied or direct lookup on the IO dispatcher and ends in
 * showIpInfo or showError. showIpInfo may start a second, quality lookup whose result goes to
 * showQuality. Both asynchronous steps capture fetchSequence and drop their result if a later
 * refresh has bumped it, and each change of ipCentered or of the resize state re-runs
 * applyResizeState so the visible rows stay consistent.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.core.widget.AutoSizeableTextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.IpAddressUtil
import com.belnovo.diodos.util.IpQuality
import com.belnovo.diodos.util.IpQualityLookup
import com.belnovo.diodos.util.IpQualitySource
import com.belnovo.diodos.util.IpType
import com.belnovo.diodos.util.Purity
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.ResizableHalfCardHelper
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two size variants stand for the collapsed and expanded states, and the dashboard card size
 * passes through unchanged, so the chosen variant lives only in the collapse flag stored in
 * SharedPreferences.
 */
class IpAddressCard : BaseCard {
    override fun createView(context: Context): View {
        // With a null root, the layout's own layout_ attributes are not turned into LayoutParams
        // here; the host list supplies them when it attaches the view.
        return LayoutInflater.from(context).inflate(R.layout.card_ip_address, null, false)
    }

    override fun createViewHolder(view: View): CardViewHolder {
        return IpAddressCardViewHolder(view)
    }

    /**
     * presetSize and applyPreviewSize read variant 1 as collapsed; any other value means expanded.
     */
    override fun sizeVariantCount(): Int = 2

    override fun sizeVariantName(context: Context, variant: Int): String? = null

    override fun presetSize(size: Int, context: Context, cardId: String) {
        val collapsed = size == 1
        // Uses the same file and key scheme that bind reads, so a preset takes effect on the next
        // bind. Card id "ip#2" writes "card_collapsed@ip#2", while every id without '#' shares the
        // plain "card_collapsed" key.
        context.getSharedPreferences("ip_card_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(
                if ('#' in cardId) "card_collapsed@$cardId" else "card_collapsed",
                collapsed
            )
            .apply()
    }

    override fun cardSizeFor(variant: Int, size: DashboardCard.CardSize): DashboardCard.CardSize = size

    override fun savedCardSize(
        context: Context,
        cardId: String,
        size: DashboardCard.CardSize
    ): DashboardCard.CardSize = size

    /**
     * Holds the views of one card and its refresh state. That state belongs to the holder, so a
     * recycled holder keeps its last IP, sequence number and handled generation from the previous
     * bind.
     */
    class IpAddressCardViewHolder(view: View) : CardViewHolder(view) {
        private val ipAddressText: TextView = itemView.findViewById(R.id.ip_address_text)
        private val ispText: TextView = itemView.findViewById(R.id.isp_text)
        private val statusText: TextView = itemView.findViewById(R.id.status_text)
        private val typeChip: TextView = itemView.findViewById(R.id.ip_type_chip)
        private val purityChip: TextView = itemView.findViewById(R.id.ip_purity_chip)
        private val typeInlineChip: TextView = itemView.findViewById(R.id.ip_type_inline_chip)
        private val qualityBar: View = itemView.findViewById(R.id.ip_quality_bar)
        private val qualityDivider: View = itemView.findViewById(R.id.ip_quality_divider)
        private val ipCenterSpacer: View = itemView.findViewById(R.id.ip_center_spacer)
        private val ipAddressRow: View = itemView.findViewById(R.id.ip_address_row)
        private val networkTypeText: TextView = itemView.findViewById(R.id.network_type_text)
        private val loadingIndicator: ProgressBar = itemView.findViewById(R.id.loading_indicator)
        private val visibilityButton: ImageView = itemView.findViewById(R.id.visibility_button)
        private val cardContent: View = itemView.findViewById(R.id.card_content)
        private val resizeHandle: ImageView = itemView.findViewById(R.id.resize_handle)
        // 底部状态容器，折叠时需要隐藏
        private val bottomStatusLayout: View = itemView.findViewById(R.id.bottom_status_layout)
        /**
         * Created lazily on first use. Its initial COLLAPSED state is always replaced, because
         * bind and applyPreviewSize apply a state before anything is shown.
         */
        private val resizeHelper by lazy {
            ResizableHalfCardHelper(itemView, R.id.card_content, ResizableHalfCardHelper.State.COLLAPSED)
        }
        /**
         * Padding is captured once, so applyResizeState always scales from the layout's values
         * instead of shrinking padding that is already shrunk. A top padding of 20 px becomes 16
         * px collapsed and 17 px expanded, however often the state toggles.
         */
        private val originalPaddingTop = cardContent.paddingTop
        private val originalPaddingBottom = cardContent.paddingBottom

        private val sharedPreferences by lazy {
            itemView.context.getSharedPreferences("ip_card_prefs", Context.MODE_PRIVATE)
        }
        /**
         * Backed by the single "ip_visible" key, so unlike the collapse flag it is shared by every
         * IP card.
         */
        private var isIpVisible = true
        /**
         * Holds the real IP after success, but the placeholder text while loading or after
         * failure. It stays empty until the first result, so the throttle in refreshIpInfo cannot
         * apply before then.
         */
        private var actualIpAddress = ""
        /**
         * Starts below the default stored generation of 0, so the first bind of every holder
         * forces a refresh.
         */
        var lastHandledRefreshGeneration = -1L
        // 上次发起查询的时间，用于节流
        private var lastFetchElapsed = 0L
        // IP 质量异步查询：刷新时取消，过期结果按序号丢弃
        private var qualityJob: Job? = null
        /**
         * Bumped by every refresh that gets past the busy check and the throttle. Pending IP and
         * quality results compare their captured copy with it and are dropped on mismatch.
         */
        private var fetchSequence = 0L
        // 查询进行中标记
        private var isLoading = false

        // 最近一次刷新时是否有代理配置在运行
        private var lastFetchProxied = true

        /**
         * Renders a static preview with fixed sample data instead of running a lookup. The size
         * passed in chooses the card height and the resize state, and the handle is hidden so the
         * preview cannot be toggled.
         */
        override fun applyPreviewSize(size: Int) {
            val collapsed = size == 1
            val res = itemView.resources
            cardContent.layoutParams = cardContent.layoutParams.apply {
                height = res.getDimensionPixelSize(
                    if (collapsed) R.dimen.dashboard_half_card_collapsed_height
                    else R.dimen.dashboard_half_card_expanded_height
                )
            }
            val collapsedState = ResizableHalfCardHelper.State.COLLAPSED
            val state = if (collapsed) collapsedState else ResizableHalfCardHelper.State.EXPANDED
            resizeHelper.applyState(state)
            applyResizeState(state)
            // 预览固定静态，不响应交互
            resizeHandle.isVisible = false

            val ctx = itemView.context
            val sampleIp = "203.0.113.8"
            val sampleIsp = ctx.getString(R.string.ip_card_sample_place)
            // The sample is residential with every boolean flag false, so showQuality below fills
            // the capsule with the residential type and GOOD purity.
            val sample = IpQuality(
                sampleIp,
                IpQualitySource.IP_LOCATE,
                IpType.RESIDENTIAL,
                null,
                null,
                false,
                false,
                false,
                false
            )
            applyChipSurface()
            loadingIndicator.isVisible = false
            statusText.isVisible = false
            actualIpAddress = sampleIp
            ipAddressText.text = sampleIp
            ispText.text = sampleIsp ?: ""
            ispText.isVisible = !sampleIsp.isNullOrEmpty() && resizeHelper.state != collapsedState
            // 预览不居中
            ipCentered = false
            showQuality(sample)
        }

        override fun bind(card: DashboardCard, editable: Boolean) {
            // 恢复折叠状态：带 # 的卡片 id 使用独立的键
            val key = if ('#' in card.id) "card_collapsed@${card.id}" else "card_collapsed"
            // Defaults to expanded when nothing has been stored for this card.
            val isCollapsed = sharedPreferences.getBoolean(key, false)
            val collapsed = ResizableHalfCardHelper.State.COLLAPSED
            val expanded = ResizableHalfCardHelper.State.EXPANDED
            val state = if (isCollapsed) collapsed else expanded
            // Installed before applyState and keyed by this bind's card id. Each later toggle
            // therefore persists under the id currently bound, and switches the handle icon to
            // show the opposite action.
            resizeHelper.onStateChanged = { target ->
                val collapsedTarget = target == ResizableHalfCardHelper.State.COLLAPSED
                sharedPreferences.edit().putBoolean(key, collapsedTarget).apply()
                resizeHandle.setImageResource(
                    if (collapsedTarget) R.drawable.ic_card_resize_expand
                    else R.drawable.ic_card_resize_collapse
                )
                applyResizeState(target)
            }
            resizeHelper.applyState(state)
            resizeHandle.setImageResource(
                if (state == collapsed) R.drawable.ic_card_resize_expand
                else R.drawable.ic_card_resize_collapse
            )

            // Re-read on every bind, so a toggle made on another card shows up here on this card's
            // next bind.
            isIpVisible = sharedPreferences.getBoolean("ip_visible", true)

            visibilityButton.setOnClickListener {
                // Only the shown text changes; actualIpAddress keeps its value, so revealing again
                // restores it without a new lookup. The button is disabled during loading, so this
                // cannot run mid-fetch.
                isIpVisible = !isIpVisible

                sharedPreferences.edit().putBoolean("ip_visible", isIpVisible).apply()

                if (isIpVisible) {
                    ipAddressText.text = actualIpAddress
                    visibilityButton.setImageResource(R.drawable.ic_baseline_visibility)
                } else {
                    ipAddressText.text = "*****"
                    visibilityButton.setImageResource(R.drawable.ic_baseline_visibility_off)
                }
            }

            resizeHandle.isVisible = editable
            resizeHandle.isClickable = editable
            resizeHandle.setOnClickListener {
                resizeHelper.toggle()
                val parent = itemView.parent
                if (parent is RecyclerView) {
                    // Posted so the RecyclerView re-measures after the helper has changed the card
                    // height.
                    parent.post { parent.requestLayout() }
                }
            }

            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            if (editable) {
                deleteButton.isVisible = true
                deleteButton.setOnClickListener {
                    val parent = itemView.parent
                    if (parent is RecyclerView) {
                        // Deletion is posted to the RecyclerView rather than run inside the click
                        // handler.
                        parent.post(ResizableHalfCardHelper.deleteTask(parent, card.id))
                    }
                }
            } else {
                deleteButton.isVisible = false
            }

            // Re-applied on every bind so a theme or dark-mode change reaches holders that are
            // being reused.
            applyChipSurface()
            // A newer global refresh generation than the one this ViewHolder has handled forces a refresh.
            val globalGeneration = itemView.context.applicationContext
                .getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
                .getLong("generation", 0L)
            // Example: the stored generation is 3 and this holder last handled 2, so the refresh
            // is forced and 3 is recorded. The next bind with 3 still stored does not force.
            val forceByGeneration = globalGeneration > lastHandledRefreshGeneration
            if (forceByGeneration) {
                lastHandledRefreshGeneration = globalGeneration
                // Drop the IP client's pooled connections before the forced refresh; failures are ignored.
                try {
                    // Runs only for generation-forced refreshes, before the lookup starts.
                    IpAddressUtil.resetIpClientConnections()
                } catch (_: Exception) {
                }
            }
            refreshIpInfo(force = forceByGeneration)
        }

        /**
         * Puts the card into its loading state and runs one IP lookup, unless the holder is
         * already busy or the throttle applies; force bypasses both checks.
         */
        fun refreshIpInfo(force: Boolean = false) {
            // 同 VH 忙碌 + 非强制：本次忽略（避免与进行中的请求堆栈）。
            // 强制刷新用 fetchSequence 递增顶替旧请求结果，等新请求落地前旧结果也不显示。
            if (isLoading && !force) return

            val now = SystemClock.elapsedRealtime()
            val sinceLast = now - lastFetchElapsed
            // 是否有代理配置在运行；查询失败时按未代理处理
            val proxyOn = try {
                // This result decides both the throttle and which lookup runs below.
                StatusClient(itemView.context).currentProfile() != null
            } catch (_: Exception) { false }
            lastFetchProxied = proxyOn
            // 仅代理模式下 5 秒内的非强制刷新被节流
            if (!force && proxyOn && sinceLast < 5_000 && actualIpAddress.isNotEmpty()) {
                // Example: proxied, last fetch 3 000 ms ago and an IP already shown, so the call
                // returns. At 5 000 ms or more, in direct mode, or when forced, it proceeds.
                return
            }
            // Bumping the sequence here marks every earlier pending IP or quality result as stale;
            // a throttled call returns above and leaves them to finish.
            val currentSequence = fetchSequence + 1
            fetchSequence = currentSequence
            // The timestamp only advances for calls that actually fetch, so throttled calls do not
            // extend the 5-second window.
            lastFetchElapsed = now
            isLoading = true
            // Cancelled so a quality lookup for the previous IP cannot finish after the new
            // loading state is shown.
            qualityJob?.cancel()
            ipCentered = false
            qualityBar.isVisible = false
            setInlineChip(null)
            loadingIndicator.isVisible = true
            statusText.isVisible = true
            statusText.text = "获取中..."
            // The placeholder is also stored here, so revealing the IP during loading shows the
            // placeholder rather than an outdated address.
            actualIpAddress = "获取中..."
            ipAddressText.text = if (!isIpVisible) "*****" else "获取中..."
            ispText.isVisible = false
            visibilityButton.alpha = 0.5f
            // Stays disabled until showIpInfo or showError re-enables it, which blocks visibility
            // toggles while the text is a placeholder.
            visibilityButton.isEnabled = false
            networkTypeText.isVisible = false

            val context = itemView.context
            // A LifecycleOwner context runs the job in its lifecycleScope. That scope's Main
            // dispatcher lets the UI calls below run directly, and it cancels the job when the
            // lifecycle ends.
            if (context is LifecycleOwner) {
                context.lifecycleScope.launch {
                    try {
                        val result = withContext(Dispatchers.IO) {
                            // 只走一个源：有代理时查当前出口，否则查直连
                            if (lastFetchProxied) {
                                IpAddressUtil.getCurrentIpInfo()
                            } else {
                                IpAddressUtil.getDirectIpInfo()
                            }
                        }
                        // A newer refresh has started since this one, so this result must not
                        // overwrite the newer loading state or result.
                        if (currentSequence != fetchSequence) return@launch
                        result?.let {
                            showIpInfo(it.ip, placeOf(it), it.isLocal)
                        } ?: showError("获取失败")
                    } catch (e: Exception) {
                        Log.e("IpAddressCard", "Failed to get IP info", e)
                        if (currentSequence != fetchSequence) return@launch
                        showError("网络错误")
                    }
                }
            } else {
                // Without a lifecycle, the job runs in GlobalScope on the default dispatcher, so
                // each UI update and its sequence check are moved to Main.
                GlobalScope.launch {
                    try {
                        val result = withContext(Dispatchers.IO) {
                            if (lastFetchProxied) {
                                IpAddressUtil.getCurrentIpInfo()
                            } else {
                                IpAddressUtil.getDirectIpInfo()
                            }
                        }
                        withContext(Dispatchers.Main) {
                            if (currentSequence != fetchSequence) return@withContext
                            if (result != null) {
                                showIpInfo(result.ip, placeOf(result), result.isLocal)
                            } else {
                                showError("获取失败")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("IpAddressCard", "Failed to get IP info", e)
                        withContext(Dispatchers.Main) {
                            if (currentSequence != fetchSequence) return@withContext
                            showError("网络错误")
                        }
                    }
                }
            }
        }

        // 归属地：国家在前，ISP（缺失时用 org）追加其后；均缺失时返回 null
        private fun placeOf(info: IpAddressUtil.IpInfo): String? {
            // Blank values count as missing, so an empty isp falls back to org.
            val isp = info.isp?.takeIf { it.isNotBlank() }
                ?: info.org?.takeIf { it.isNotBlank() }
            // 优先使用 countryCode，缺失时回退到国家名
            val country = info.countryCode?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)
                ?: info.country?.takeIf { it.isNotBlank() }
            // Example: countryCode "de" and isp "ExampleNet" give "DE · ExampleNet". Equal country
            // and isp strings collapse to one through distinct. When both are missing, the empty
            // join becomes null, which showIpInfo treats as no place.
            return listOfNotNull(country, isp).distinct().joinToString(" · ").ifEmpty { null }
        }

        // 徽章底色：按简洁主题与深色模式选择黑/白底色及透明度
        private fun applyChipSurface() {
            val ctx = itemView.context
            val theme = UiStore(ctx)
            val simpleTheme = theme.dashboardSimpleThemeEnabled
            val darkMode = ThemeManager.getCurrentIsDarkMode(ctx)
            // Black is used only for the simple theme in light mode; every other case uses white.
            val accentSource = if (simpleTheme && !darkMode) Color.BLACK else Color.WHITE
            // Alpha is out of 255: 56 without the simple theme, 36 for simple dark and 16 for
            // simple light, so simple light gets only a faint black tint.
            val alpha = if (!simpleTheme) 56 else if (darkMode) 36 else 16
            val dp = ctx.resources.displayMetrics.density

            // Fresh drawables are made on each call, so the capsule and the inline chip never
            // share one mutable drawable.
            qualityBar.background = GradientDrawable().apply {
                cornerRadius = 14f * dp
                setColor(ColorUtils.setAlphaComponent(accentSource, alpha))
            }
            typeInlineChip.background = GradientDrawable().apply {
                cornerRadius = 11f * dp
                setColor(ColorUtils.setAlphaComponent(accentSource, alpha))
            }
            // The divider alpha is 0x32 with the simple theme and 0x5A without, stronger than the
            // capsule fill in both cases.
            val dividerAlpha = if (simpleTheme) 0x32 else 0x5A
            qualityDivider.setBackgroundColor(ColorUtils.setAlphaComponent(accentSource, dividerAlpha))
        }

        // IP 居中展示：显示居中占位，去掉 IP 行上边距，并隐藏运营商与质量信息
        private var ipCentered: Boolean = false
            set(value) {
                // Every assignment, even of an unchanged value, rewrites the layout and re-runs
                // applyResizeState.
                field = value
                ipCenterSpacer.visibility = if (value) View.VISIBLE else View.GONE
                (ipAddressRow.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // 8 dp converted to pixels; for example, a density of 2.75 gives 22 px.
                    topMargin = if (value) 0 else (8 * itemView.resources.displayMetrics.density).toInt()
                }
                // Reassigning the same params object makes the view pick up the changed margin.
                ipAddressRow.layoutParams = ipAddressRow.layoutParams
                val gravity = if (value) Gravity.CENTER_HORIZONTAL else Gravity.START
                ipAddressText.gravity = Gravity.CENTER_VERTICAL or gravity
                // 居中时清除运营商与质量信息
                if (value) {
                    ispText.isVisible = false
                    qualityBar.isVisible = false
                    setInlineChip(null)
                }
                // Keeps the bottom status row and the auto-size range in step with the centered
                // flag, since both depend on it.
                applyResizeState(resizeHelper.state)
            }

        // 显示查询到的 IP 与归属地，并按需启动质量查询
        private fun showIpInfo(ipAddress: String, place: String?, isLocal: Boolean) {
            // Clearing isLoading lets the next non-forced refresh through the busy check.
            isLoading = false
            loadingIndicator.isVisible = false
            actualIpAddress = ipAddress
            ipAddressText.text = if (isIpVisible) ipAddress else "*****"
            visibilityButton.setImageResource(if (isIpVisible) R.drawable.ic_baseline_visibility else R.drawable.ic_baseline_visibility_off)
            // 归属地：折叠时隐藏
            val isCollapsed = resizeHelper.state == ResizableHalfCardHelper.State.COLLAPSED
            // Whitespace-only places count as empty, and the place is only shown in the expanded
            // state.
            if (!place.isNullOrEmpty() && place.trim().isNotEmpty() && !isCollapsed) {
                ispText.text = place.trim()
                ispText.isVisible = true
            } else {
                ispText.isVisible = false
            }
            statusText.isVisible = false
            statusText.text = ""
            visibilityButton.alpha = 1.0f
            visibilityButton.isEnabled = true
            // 本地 IP 或未走代理：IP 居中，不查询质量
            ipCentered = isLocal || !lastFetchProxied
            // Centered mode has no quality capsule, so any pending quality lookup is cancelled
            // rather than replaced.
            if (ipCentered) qualityJob?.cancel()
            else {
                // 取消旧的质量查询后再发起新查询
                qualityJob?.cancel()
                // Shows the checking text at once, without the inline chip, until the lookup
                // returns.
                showSingleQualityText(itemView.context.getString(R.string.proxy_info_ip_checking), false)
                val owner = itemView.context as? LifecycleOwner
                val scope = owner?.lifecycleScope ?: GlobalScope
                // fetchSequence is not bumped here. The quality result is tied to the refresh that
                // produced this IP, and any later refresh invalidates it.
                val currentSequence = fetchSequence
                qualityJob = scope.launch(Dispatchers.Main) {
                    val q = try {
                        IpQualityLookup.lookup(ipAddress)
                    } catch (e: CancellationException) {
                        // Rethrown so a cancelled job ends quietly instead of showing the unknown
                        // capsule.
                        throw e
                    } catch (e: Exception) {
                        Log.w("IpAddressCard", "IP quality lookup failed", e)
                        // A failed lookup yields null, which showQuality renders as the unknown
                        // capsule.
                        null
                    }
                    // 期间若已有新的刷新，丢弃本次结果
                    if (currentSequence != fetchSequence) return@launch
                    // Runs on Main because the job was launched with that dispatcher.
                    showQuality(q)
                }
            }
        }

        private fun showError(message: String) {
            isLoading = false
            // Turning centering off also re-runs applyResizeState, so the bottom status row
            // holding the error message can show in the expanded state.
            ipCentered = false
            qualityBar.isVisible = false
            setInlineChip(null)
            loadingIndicator.isVisible = false
            // Stored as the address so that revealing after a failure shows the failure text.
            actualIpAddress = "获取失败"
            ipAddressText.text = if (!isIpVisible) "*****" else "获取失败"
            ispText.isVisible = false
            statusText.isVisible = true
            statusText.text = message
            visibilityButton.alpha = 1.0f
            visibilityButton.isEnabled = true
        }

        // 根据卡片状态切换展示：折叠时隐藏底部状态与归属地，内边距按比例收缩。
        private fun applyResizeState(state: ResizableHalfCardHelper.State) {
            // Called from bind's state callback, from the ipCentered setter and from
            // applyPreviewSize. It reads ipCentered and inlineChipVisible from the holder rather
            // than taking them as parameters.
            val isCollapsed = (state == ResizableHalfCardHelper.State.COLLAPSED)
            bottomStatusLayout.isVisible = !isCollapsed && !ipCentered
            // 按折叠态收缩内边距
            val padTop = (originalPaddingTop * if (isCollapsed) 0.8f else 0.85f).toInt().coerceAtLeast(0)
            // Example: a bottom padding of 20 px becomes 12 px collapsed and 17 px expanded; the
            // coerce keeps results non-negative.
            val padBottom = (originalPaddingBottom * if (isCollapsed) 0.6f else 0.85f).toInt().coerceAtLeast(0)
            cardContent.setPadding(
                cardContent.paddingLeft,
                padTop,
                cardContent.paddingRight,
                padBottom
            )

            // IP 显示始终使用自适应文字大小
            val minSize = 12
            // Collapsed caps the IP text at 16 sp. Expanded allows 24 sp when centered, where
            // there is spare room, and 21 sp when it sits beside the place and the capsule.
            val maxSize = if (isCollapsed) 16 else if (ipCentered) 24 else 21
            val granularity = 1
            // TextViewCompat is used from API 27. Below that, auto-size applies only when the view
            // implements AutoSizeableTextView; otherwise the text keeps a fixed size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    ipAddressText, minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_SP
                )
            } else if (ipAddressText is AutoSizeableTextView) {
                ipAddressText.setAutoSizeTextTypeUniformWithConfiguration(
                    minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_SP
                )
            }

            // 归属地：折叠或居中时隐藏，展开时有内容才显示
            if (!isCollapsed && !ipCentered) {
                // Empty text keeps the current visibility, so a hidden, empty place line is not
                // shown.
                if (!ispText.text.isNullOrEmpty()) {
                    ispText.isVisible = true
                }
            } else {
                ispText.isVisible = false
            }
            // 类型内联徽章仅在折叠态显示
            typeInlineChip.isVisible = isCollapsed && inlineChipVisible
        }

        // 胶囊条只显示一段文本（查询中/未知），隐藏纯度部分
        private fun showSingleQualityText(text: String, showInline: Boolean) {
            // Used for the checking and unknown states. The divider and purity half are hidden,
            // and the purity description is cleared so accessibility does not announce an old
            // purity.
            qualityBar.isVisible = true
            typeChip.text = text
            qualityDivider.isVisible = false
            purityChip.isVisible = false
            purityChip.contentDescription = null
            setInlineChip(if (showInline) text else null)
        }

        // 折叠态的类型内联徽章
        private var inlineChipVisible = false

        /**
         * inlineChipVisible records whether chip text exists, so applyResizeState can show the
         * chip later when the card is collapsed. Here the chip is shown at once only if the card
         * is already collapsed.
         */
        private fun setInlineChip(text: String?) {
            inlineChipVisible = text != null
            typeInlineChip.text = text ?: ""
            typeInlineChip.isVisible = inlineChipVisible && resizeHelper.state == ResizableHalfCardHelper.State.COLLAPSED
        }

        // 胶囊条：类型与纯度两段；纯度另设可访问描述
        private fun showQuality(quality: IpQuality?) {
            // Null means the lookup failed. The unknown text also goes to the inline chip, so the
            // collapsed card still shows a state.
            val ctx = itemView.context
            if (quality == null) {
                // 查询失败显示“未知”
                showSingleQualityText(ctx.getString(R.string.ip_quality_unknown), true)
                return
            }
            // Used as an expression, this when must cover every IpType value, and a missing type.
            val typeText = when (quality.type) {
                IpType.RESIDENTIAL -> ctx.getString(R.string.ip_type_short_residential)
                IpType.MOBILE      -> ctx.getString(R.string.ip_type_short_mobile)
                IpType.BUSINESS    -> ctx.getString(R.string.ip_type_short_business)
                IpType.HOSTING     -> ctx.getString(R.string.ip_type_short_hosting)
                null               -> ctx.getString(R.string.ip_quality_unknown)
            }
            // Tor 或滥用标记为高风险；机房 IP 为一般；其余为良好
            val effectivePurity = when {
                // The first matching branch wins: a HOSTING address flagged as Tor is RISKY, a
                // clean HOSTING address is NORMAL, and a clean MOBILE one is GOOD.
                quality.isTor || quality.isAbuser -> Purity.RISKY
                quality.type == IpType.HOSTING    -> Purity.NORMAL
                else                              -> Purity.GOOD
            }
            val purityText = when (effectivePurity) {
                Purity.GOOD   -> ctx.getString(R.string.ip_purity_good)
                Purity.NORMAL -> ctx.getString(R.string.ip_purity_normal)
                Purity.RISKY  -> ctx.getString(R.string.ip_purity_risky)
            }

            // Turns both halves and the divider back on, undoing showSingleQualityText.
            qualityBar.isVisible = true
            typeChip.text = typeText
            qualityDivider.isVisible = true
            purityChip.isVisible = true
            purityChip.text = purityText
            purityChip.contentDescription = ctx.getString(R.string.ip_chip_purity, purityText)
            // 折叠态内联徽章显示类型短词条
            setInlineChip(typeText)
        }
    }
}
