/*
 * Shows how long a background service has been running as an HH:MM:SS counter on a dashboard card
 * that can be collapsed or expanded. UptimeCard inflates the layout and builds the view holder.
 * For preset variants it writes the collapsed flag under the same preferences key that the holder
 * reads in bind. While the card is bound and visible, the holder switches layouts through a
 * ResizableHalfCardHelper, registers a broadcast observer and runs a coroutine that recomputes the
 * elapsed time every second. The start time comes from a lock file's modification time or from a
 * value saved in preferences, so the count carries on after the view is recreated.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.ResizableHalfCardHelper
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.belnovo.diodos.view.cards.base.ViewActiveTracker
import kotlin.io.resolve
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 运行时间卡片
 *
 * 功能：
 * - 显示服务运行时间（每秒更新）
 * - 服务状态文本
 * - 手动折叠/展开
 */
class UptimeCard : BaseCard {

    override fun createView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.card_uptime, null, false)
    }

    override fun createViewHolder(view: View): CardViewHolder {
        return UptimeCardViewHolder(view)
    }
    
    /**
     * 不使用预设尺寸，由卡片自己维护 COLLAPSED/EXPANDED 双态。
     */
    override fun sizeVariantCount(): Int = 2

    override fun presetSize(variantIndex: Int, context: Context, cardId: String) {
        // Variant 1 means collapsed and any other index means expanded; applyPreviewSize uses the
        // same mapping.
        val collapsed = variantIndex == 1
        // The key is per instance only when the id contains '#': "uptime#2" writes
        // "card_collapsed@uptime#2", while "uptime" uses the plain "card_collapsed" key. bind
        // builds its key the same way, so the two must change together.
        val key = if (cardId.contains('#')) "$KEY_CARD_COLLAPSED@$cardId" else KEY_CARD_COLLAPSED
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, collapsed)
            .apply()
    }

    /**
     * The size stays the caller's default for every variant, because the two states are stored as
     * a boolean rather than as a card size.
     */
    override fun cardSizeFor(variantIndex: Int, default: DashboardCard.CardSize): DashboardCard.CardSize =
        default

    override fun savedCardSize(context: Context, cardId: String, default: DashboardCard.CardSize): DashboardCard.CardSize =
        default

    override fun sizeVariantName(context: Context, variantIndex: Int): String? = null
    
    /**
     * 运行时间卡片 ViewHolder。
     * 维持内部 COLLAPSED/EXPANDED 折叠状态机，折叠时隐藏展开内容（expanded_content），
     * 仅显示精简的运行时间行（collapsed_uptime_text）；展开时显示完整的中央时间 + 状态区。
     */
    class UptimeCardViewHolder(private val view: View) : CardViewHolder(view) {

        private val uptimeText: TextView = view.findViewById(R.id.uptime_text)
        private val collapsedUptimeText: TextView = view.findViewById(R.id.collapsed_uptime_text)
        private val statusText: TextView = view.findViewById(R.id.status_text)
        private val serviceStatusText: TextView = view.findViewById(R.id.service_status_text)
        private val uptimeCenterLayout: LinearLayout = view.findViewById(R.id.uptime_center_layout)
        private val cardContent: View = view.findViewById(R.id.card_content)
        private val expandedContent: View = view.findViewById(R.id.expanded_content)
        // 折叠按钮
        private val resizeHandle: ImageView = view.findViewById(R.id.resize_handle)
        // Bottom status layout
        private val bottomStatusLayout: View? = view.findViewById(R.id.bottom_status_layout)
        
        /**
         * Epoch milliseconds; 0 means unknown, and while the service is running updateUptime then
         * leaves the text unchanged.
         */
        private var startTime: Long = 0L
        private var isServiceRunning: Boolean = false
        private var isCollapsedState: Boolean = false
        
        var uptimeJob: Job? = null
        /**
         * Stays false until bind finishes, so visibility changes before binding never start the
         * timer or register the observer.
         */
        private var bound = false  // 标记是否已绑定数据
        
        // 延迟创建折叠辅助器
        private val resizeHelper by lazy {
            // Built lazily on first use in bind, after the view fields above have been assigned.
            ResizableHalfCardHelper(view, R.id.card_content, ResizableHalfCardHelper.State.EXPANDED)
        }
        
        // 保存原始值
         private val originalPaddingTop = cardContent.paddingTop
         /**
          * These are captured once at construction, before applyResizeState shrinks anything, so
          * each state scales from the originals instead of compounding. For example, a top padding
          * of 20px always becomes 16px when collapsed and 17px when expanded.
          */
         private val originalPaddingBottom = cardContent.paddingBottom
         private val originalUptimeTextSize = uptimeText.textSize
         private val originalCollapsedUptimeTextSize = collapsedUptimeText.textSize
        
        private val sharedPreferences = view.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        private val statusClient = StatusClient(view.context)
        /**
         * MainScope dispatches on the main thread, so the update loop can write to the views
         * directly.
         */
        private val updateScope = MainScope()
        
        // 监听服务状态的广播观察者
        var broadcastObserver: Broadcasts.Observer? = null

        // 卡片可见性追踪：仅可见时刷新
        private val activeTracker = ViewActiveTracker(view) {
            // Receives the visibility flag: becoming visible resumes only after bind, and every
            // other change pauses.
            if (it && bound) resumeUpdates() else pauseUpdates()
        }
        
        /**
         * 广播观察者的实现
         */
        private class BroadcastObserverImpl(
            private val viewHolder: UptimeCardViewHolder
        ) : Broadcasts.Observer {
            override fun onProfileLoaded() {
                // 配置已加载，不需要处理
            }
            
            override fun onProfileChanged() {
                // 配置已更改，不需要处理
            }
            
            override fun onProfileUpdateStarted(profileUUID: java.util.UUID) {
                // 配置更新已开始，不需要处理
            }
            
            override fun onProfileUpdateCompleted(profileUUID: java.util.UUID) {
                // 配置更新已完成，不需要处理
            }
            
            override fun onProfileUpdateFailed(profileUUID: java.util.UUID, message: String?) {
                // 配置更新失败，不需要处理
            }
            
            override fun onStarted() {
                // 服务已启动
                viewHolder.isServiceRunning = true
                // Takes the start from resolveServiceStartTime, so the next tick counts from the
                // lock file time or the saved value rather than from zero.
                viewHolder.startTime = viewHolder.resolveServiceStartTime()
                // 更新服务状态文字
                viewHolder.serviceStatusText.text = viewHolder.itemView.context.getString(R.string.running)
                // 更新状态文本
                viewHolder.statusText.text = viewHolder.itemView.context.getString(R.string.service_normal)
                viewHolder.updateStatusVisibility()
            }
            
            override fun onStopped(cause: String?) {
                // 服务已停止
                viewHolder.isServiceRunning = false
                viewHolder.startTime = 0L
                // Removing the saved start makes the next start fall back to the lock file or the
                // current time instead of an old base.
                viewHolder.sharedPreferences.edit().remove(KEY_SERVICE_START_TIME).apply()
                viewHolder.uptimeText.text = "00:00:00"
                viewHolder.serviceStatusText.text = "已停止"
                // 隐藏状态文本
                viewHolder.statusText.visibility = android.view.View.GONE
            }
            
            override fun onServiceRecreated() {
                // 服务已重新创建
                viewHolder.isServiceRunning = false
                viewHolder.startTime = 0L
                viewHolder.sharedPreferences.edit().remove(KEY_SERVICE_START_TIME).apply()
                viewHolder.uptimeText.text = "00:00:00"
                viewHolder.serviceStatusText.text = "已停止"
                // 隐藏状态文本
                viewHolder.statusText.visibility = android.view.View.GONE
            }
        }
        
        
        /**
         * 应用尺寸
         */
        override fun applyPreviewSize(sizeIndex: Int) {
            // Index 1 is collapsed, matching presetSize. The height comes straight from dimens
            // because the preview does not go through the helper.
            val isCollapsed = sizeIndex == 1
            val params = cardContent.layoutParams
            params.height = itemView.resources.getDimensionPixelSize(
                if (isCollapsed) R.dimen.dashboard_half_card_collapsed_height else R.dimen.dashboard_half_card_expanded_height
            )
            cardContent.layoutParams = params
            // Calls applyResizeState directly rather than through the helper, so a preview change
            // is not written to preferences.
            applyResizeState(if (isCollapsed) ResizableHalfCardHelper.State.COLLAPSED else ResizableHalfCardHelper.State.EXPANDED)
            // 预览时隐藏折叠按钮
            resizeHandle.visibility = View.GONE
        }
        
        /**
         * 应用折叠状态（与 ResizableHalfCardHelper 同步：EXPANDED -> 显示完整时间区；COLLAPSED -> 显示精简行）。
         */
        private fun applyResizeState(state: ResizableHalfCardHelper.State) {
            val shouldCollapsed = state == ResizableHalfCardHelper.State.COLLAPSED
            isCollapsedState = shouldCollapsed
            // 通过显示/隐藏内容区实现视觉折叠（折叠时只显示精简的运行时间行）
            expandedContent.visibility = if (shouldCollapsed) View.GONE else View.VISIBLE
            collapsedUptimeText.visibility = if (shouldCollapsed) View.VISIBLE else View.GONE
            // 折叠时收缩高度并保持中央布局存在（不设为 GONE）
            val params = uptimeCenterLayout.layoutParams as LinearLayout.LayoutParams
            if (shouldCollapsed) {
                params.height = 0
                params.weight = 0f
            } else {
                params.height = 0
                params.weight = 1f
            }
            uptimeCenterLayout.layoutParams = params
            uptimeCenterLayout.requestLayout()
            // 同步精简行文字，并按比例缩小内边距
            collapsedUptimeText.text = uptimeText.text
            val scaleFactor = if (shouldCollapsed) 0.8f else 0.85f
            val bottomScaleFactor = if (shouldCollapsed) 0.6f else 0.85f
            // With an original top of 20px and bottom of 30px, collapsed gives 16 and 18, and
            // expanded gives 17 and 25. toInt truncates 25.5 down to 25.
            val mTop = (originalPaddingTop * scaleFactor).toInt().coerceAtLeast(0)
            val mBottom = (originalPaddingBottom * bottomScaleFactor).toInt().coerceAtLeast(0)
            cardContent.setPadding(cardContent.paddingLeft, mTop, cardContent.paddingRight, mBottom)
            // 恢复主时间字体大小
            uptimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalUptimeTextSize)
            // The compact text drops to 85% when collapsed (40px becomes 34px) and returns to its
            // original size when expanded.
            val collapsedCoef = if (shouldCollapsed) 0.85f else 1f
            collapsedUptimeText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                originalCollapsedUptimeTextSize * collapsedCoef
            )
            // Runs last so the status line follows the isCollapsedState value set just above.
            updateStatusVisibility()
        }
        
        override fun bind(card: DashboardCard, isManageMode: Boolean) {
            // 从 SP 恢复折叠状态（双态）。cardId 含 '#' 时使用按实例区分的键。
            val cardId = card.id
            val collapsedKey = if (cardId.contains('#')) "$KEY_CARD_COLLAPSED@$cardId" else KEY_CARD_COLLAPSED
            val isCollapsed = sharedPreferences.getBoolean(collapsedKey, false)
            // 应用 state，驱动 helper 的状态图标与布局
            val state = if (isCollapsed) ResizableHalfCardHelper.State.COLLAPSED else ResizableHalfCardHelper.State.EXPANDED
            
            // 设置保存逻辑
            resizeHelper.onStateChanged = { applyResizeState(it); sharedPreferences.edit().putBoolean(collapsedKey, it == ResizableHalfCardHelper.State.COLLAPSED).apply() }
            // The callback is assigned before applyState, so every state the helper reports from
            // here on updates the layout and stores the flag under this card's key.
            resizeHelper.applyState(state)
            
            // 更新折叠指示图标
            val iconRes = if (state == ResizableHalfCardHelper.State.COLLAPSED) 
                R.drawable.ic_card_resize_expand 
                else R.drawable.ic_card_resize_collapse

            // The icon shows the action a tap will perform: expand while collapsed, collapse while
            // expanded.
            resizeHandle.setImageResource(iconRes)
            resizeHandle.visibility = if (isManageMode) View.VISIBLE else View.GONE
            resizeHandle.isClickable = isManageMode
            // A tap asks the helper to flip the state, and the result comes back through
            // onStateChanged.
            resizeHandle.setOnClickListener { resizeHelper.toggle() }
            
            // 初始化删除按钮（管理模式下显示）
            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            if (isManageMode) {
                deleteButton.visibility = View.VISIBLE
                deleteButton.setOnClickListener {
                    // onDeleteListener comes from CardViewHolder.
                    deleteListener?.invoke(card, bindingAdapterPosition)
                }
            } else {
                deleteButton.visibility = View.GONE
            }
            
            // Must be set before the check below, because resumeUpdates returns early without it.
            // If the card is already visible, no new tracker callback will arrive, so resume is
            // called here.
            bound = true
            // 绑定完成后立即 resume（若卡片已经在可见窗口内）
            if (activeTracker.active) resumeUpdates()
        }
        
        // 服务启动时间（持久化到 SP，跨进程重建复用）
        private fun resolveServiceStartTime(): Long {
            val stored = sharedPreferences.getLong(KEY_SERVICE_START_TIME, 0L)
            // The lock file's modification time takes priority over the saved value.
            val lockFile = view.context.filesDir.resolve("service_running.lock")
            val lockTime = if (lockFile.exists()) lockFile.lastModified() else 0L
            // A lock modified at 1000 with a stored value of 500 gives 1000 and overwrites the
            // store. With no lock and a stored value of 0, the current time is used and saved, so
            // later calls reuse it.
            val startTime = when {
                lockTime > 0L -> lockTime
                // 只有 stored 是真实启动时间（>0）时才用于恢复运行时长
                stored > 0L -> stored
                else -> System.currentTimeMillis()
            }
            // Writes only when the chosen value differs, which avoids a preference write on every
            // resume.
            if (stored != startTime) {
                sharedPreferences.edit().putLong(KEY_SERVICE_START_TIME, startTime).apply()
            }
            return startTime
        }
        
        fun resumeUpdates() {
            if (!bound) return
            
            // 注册广播观察者（始终尝试注册，即使服务未运行也要注册）
            if (broadcastObserver == null) {
                // The null check prevents double registration when resume runs twice, for example
                // from both bind and the tracker. pauseUpdates clears the field again.
                val observer = BroadcastObserverImpl(this)
                broadcastObserver = observer
                try {
                    Remote.broadcasts.addObserver(observer)
                } catch (e: Exception) {
                    Log.w(TAG, "UptimeCard: Failed to register broadcast observer", e)
                }
            }
            
            // 检查当前服务状态
            val hasProfile = try {
                // A failed profile query counts as no profile. The service still counts as running
                // if Remote.broadcasts.clashRunning is set.
                statusClient.currentProfile() != null
            } catch (e: Exception) {
                Log.w(TAG, "UptimeCard: Failed to check current profile", e)
                false
            }
            isServiceRunning = hasProfile || Remote.broadcasts.clashRunning
            
            if (isServiceRunning) {
                startTime = resolveServiceStartTime()
                serviceStatusText.text = itemView.context.getString(R.string.running)
                statusText.text = itemView.context.getString(R.string.service_normal)
                updateStatusVisibility()
                // Updates immediately so the text is correct before the loop's first tick.
                updateUptime()
            } else {
                // 服务未运行/已停止：清空已持久化的启动时间，避免下次启动复用陈旧基准
                startTime = 0L
                sharedPreferences.edit().remove(KEY_SERVICE_START_TIME).apply()
                uptimeText.text = "00:00:00"
                serviceStatusText.text = itemView.context.getString(R.string.stopped)
                // 隐藏状态文本
                statusText.visibility = View.GONE
            }
            
            // 启动更新任务（每秒更新）
            if (uptimeJob?.isActive != true) {
                // The active check keeps only one loop alive. delay is a suspension point, so
                // cancelling from pauseUpdates stops the loop there.
                uptimeJob = updateScope.launch {
                    while (isActive) {
                        updateUptime()
                        delay(1000)
                    }
                }
            }
        }

        /**
         * Undoes resumeUpdates. Calling it with nothing running does nothing, because both fields
         * are null-checked.
         */
        private fun pauseUpdates() {
            // 停止更新任务
            uptimeJob?.cancel()
            uptimeJob = null
            // 注销广播观察者，等待下次可见时重新注册
            broadcastObserver?.let {
                // The field is cleared even if removal throws, so the next resume registers a
                // fresh observer.
                try { Remote.broadcasts.removeObserver(it) } catch (_: Exception) {}
                broadcastObserver = null
            }
        }
        
        /**
         * 更新状态文本显示/隐藏
         */
        private fun updateStatusVisibility() {
            // The status shows only while the service runs, the card is expanded and the text is
            // not empty or null.
            val hasText = statusText.text?.isNotEmpty() == true
            statusText.visibility = if (isServiceRunning && !isCollapsedState && hasText) View.VISIBLE else View.GONE
        }
        
        private fun updateUptime() {
            if (isServiceRunning && startTime > 0L) {
                // 3725000ms elapsed is 3725s, which gives 1 hour, 2 minutes and 5 seconds, shown
                // as "01:02:05". Hours are not wrapped, so 100 hours shows as "100:00:00".
                val elapsed = (System.currentTimeMillis() - startTime) / 1000
                val hours = elapsed / 3600
                val minutes = (elapsed % 3600) / 60
                val seconds = elapsed % 60
                val formattedTime = "%02d:%02d:%02d".format(hours, minutes, seconds)
                uptimeText.text = formattedTime
                collapsedUptimeText.text = formattedTime
            } else if (!isServiceRunning) {
                // If the service is running but startTime is still 0, neither branch runs and the
                // previous text stays.
                uptimeText.text = "00:00:00"
                collapsedUptimeText.text = "00:00:00"
            }
        }
    }
    
    /**
     * The preference file and its keys are shared by the card's presetSize and by every view
     * holder.
     */
    companion object {
        private const val TAG = "Diodos"
        private const val PREFS_NAME = "uptime_prefs"
        private const val KEY_CARD_COLLAPSED = "card_collapsed"
        // 服务启动时间（lock 文件 lastModified），持久化以确保跨进程重建后运行时长不会被重置
        private const val KEY_SERVICE_START_TIME = "service_start_time"
    }
}
