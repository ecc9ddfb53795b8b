/*
 * Binds a list of Profile objects into swipeable card rows, showing name, time since last update,
 * expiry date, remaining traffic with a used-share bar, and an icon loaded in a coroutine.
 * updateProfiles replaces the list and redraws every row, while payload binds can either redo the
 * content or only restyle the active highlight. applySelectionState reads the saved theme color
 * and hands it to setSelectionAmount, which moves the card's stroke and background between the
 * normal and active looks using blendColors. Each ViewHolder keeps its own state (icon job, bound
 * uuid and url, selection animator and flags), and onViewRecycled clears it so a reused holder
 * starts fresh.
 */
package com.belnovo.diodos.adapter

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.manager.ProfileIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.SwipeableItemView
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every callback receives the Profile bound to the row it came from; icon loads run in the
 * fragment's lifecycleScope, so they are cancelled when that lifecycle is destroyed.
 */
class ProfileAdapter(
    private val context: Context,
    private val lifecycleOwner: ConfigFragment,
    private val onItemClick: (Profile) -> Unit,
    private val onMenuClick: (Profile) -> Unit,
    private val onUpdateClick: (Profile) -> Unit,
    private val onDeleteClick: (Profile) -> Unit
) : RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    /**
     * Owned by the adapter and replaced only as a whole in updateProfiles; adapter positions index
     * straight into it.
     */
    internal val profiles = mutableListOf<Profile>()
    var onProfileOrderChangedListener: ((List<Profile>) -> Unit)? = null

    /**
     * Read on every bind, so changing it only affects rows that are bound again afterwards.
     */
    var isSortMode: Boolean = false

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Formats profile.expire as a date only, in the default locale and time zone.
     */
    private val expireDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // 单例的双重检查加锁获取
    private val profileIconManager: ProfileIconManager =
        ProfileIconManager.INSTANCE ?: synchronized(ProfileIconManager) {
            // The second check inside the lock keeps two threads that both saw null from each
            // creating an instance; the application context keeps the shared instance from holding
            // on to a fragment or activity context.
            ProfileIconManager.INSTANCE ?: ProfileIconManager(context.applicationContext).also {
                ProfileIconManager.INSTANCE = it
            }
        }
    /**
     * Captured once when the adapter is built, and every row's relative time is measured against
     * it.
     */
    private var currentTime = System.currentTimeMillis()

    override fun getItemCount(): Int = profiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_profile, parent, false)
        return ViewHolder(view)
    }

    /**
     * If both payloads are present, "profile_content" wins and the row gets a full content bind;
     * any other payload list goes through super, which calls the two-argument onBindViewHolder.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains("profile_content")) {
            // 只更新内容部分
            onBindViewHolder(holder, position)
        } else if (payloads.contains("profile_active_state")) {
            // Only the highlight changes, with animation allowed; text, icon and click handlers
            // stay as they were.
            applySelectionState(holder, profiles[position], animated = true)
        } else {
            // 完整更新
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Fills every part of the row from profiles[position]: text, traffic views, selection styling,
     * icon, and the swipe and click handlers that depend on isSortMode and profile.type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val profile = profiles[position]

        // Profile 名称
        holder.nameTextView.text = profile.name

        // 使用缓存的当前时间
        val diffMillis = currentTime - profile.updatedAt
        // Each conversion truncates, so 47 hours gives diffDays 1 and "days_ago" with 1; 90
        // minutes gives 0 days and 1 hour; an updatedAt later than currentTime makes all three
        // non-positive and falls to just_now.
        val diffDays = TimeUnit.MILLISECONDS.toDays(diffMillis)
        val diffHours = TimeUnit.MILLISECONDS.toHours(diffMillis)
        val diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis)

        val relativeTimeText = when {
            diffDays > 0 -> context.getString(R.string.days_ago, diffDays)
            diffHours > 0 -> context.getString(R.string.hours_ago, diffHours)
            diffMinutes > 0 -> context.getString(R.string.minutes_ago, diffMinutes)
            else -> context.getString(R.string.just_now)
        }
        holder.timeTextView.text = relativeTimeText

        // 处理流量信息
        val hasTrafficData = profile.total > 0
        // A zero or negative expire counts as no expiry, and a total of zero or less counts as no
        // traffic quota; with neither, the whole right container is hidden.
        val hasExpireData = profile.expire > 0

        // 显示/隐藏右侧信息容器
        if (hasTrafficData || hasExpireData) {
            holder.rightInfoContainer.isVisible = true

            // 处理到期日期
            val expireDateView = holder.expireDateTextView
            if (hasExpireData) {
                val expireTimestamp = Date(profile.expire)
                val formattedExpireDate = expireDateFormat.format(expireTimestamp)
                expireDateView.text = formattedExpireDate
                expireDateView.isVisible = true
            } else {
                expireDateView.isVisible = false
            }

            // 流量信息（小字 + ProgressBar）
            val trafficPercentageView = holder.trafficPercentageTextView
            val trafficProgressBarView = holder.trafficProgressBar
            val trafficInfoView = holder.trafficInfoTextView
            if (hasTrafficData) {
                val total = profile.total
                // Used traffic is upload plus download; remaining is floored at 0, so total 10 GB
                // with 12 GB used shows "0 B".
                val used = profile.upload + profile.download
                val remaining = max(0L, total - used)
                
                // 右侧展示：剩余流量
                trafficInfoView.text = formatFileSize(remaining)
                trafficInfoView.isVisible = true

                // 进度条：已用比例
                trafficProgressBarView.progress = if (total > 0) {
                    // For example, 3.5 GB used of 10 GB gives 35; usage above the quota would
                    // exceed 100 and is clamped.
                    val usedPercent = (used.toDouble() / total.toDouble() * 100.0).toInt()
                    usedPercent.coerceIn(0, 100)
                } else {
                    0
                }
                trafficProgressBarView.isVisible = true

                // The percentage text stays hidden in both branches; the bar and the
                // remaining-size text carry the traffic information.
                trafficPercentageView.isVisible = false
            } else {
                trafficInfoView.isVisible = false

                trafficProgressBarView.isVisible = false

                trafficPercentageView.isVisible = false
            }
        } else {
            holder.rightInfoContainer.isVisible = false
        }

        // Called without animation on a full bind, so rebinding a row never replays the highlight
        // transition.
        applySelectionState(holder, profile, animated = false)

        // 仅在配置文件或图标变化时重新加载图标，避免重复加载
        val needsIconUpdate = holder.currentProfileUuid != profile.uuid.toString() || 
            holder.currentIconUrl != profile.iconUrl
        
        // Reloading only when the uuid or icon url differs from what this holder last loaded keeps
        // the drawable already shown when the same profile is rebound.
        if (needsIconUpdate) {
            holder.currentProfileUuid = profile.uuid.toString()
            holder.currentIconUrl = profile.iconUrl

            // 取消之前的加载任务
            holder.iconLoadingJob?.cancel()

            // 异步加载图标，确保不阻塞UI
            if (profile.iconUrl.isNotBlank()) {
                // The job is kept so the next bind or a recycle can cancel it; checking isActive
                // after the load stops a cancelled job from writing into a holder that now shows
                // another profile.
                holder.iconLoadingJob = lifecycleOwner.lifecycleScope.launch {
                    val iconDrawable = profileIconManager.getProfileIcon(profile.iconUrl)
                    if (iconDrawable != null && isActive) {
                        holder.iconImageView.setImageDrawable(iconDrawable)
                    } else if (isActive) {
                        // 如果图标加载失败，使用默认图标
                        val iconResId = when(profile.type) {
                            // Fallback icon by profile type when the load returns null, the same
                            // mapping used for a blank icon url below.
                            Profile.Type.FILE -> R.drawable.ic_baseline_assignment
                            Profile.Type.URL -> R.drawable.ic_baseline_cloud_download
                            Profile.Type.EXTERNAL -> R.drawable.ic_baseline_create
                        }
                        holder.iconImageView.setImageResource(iconResId)
                    }
                }
            } else {
                // iconUrl 为空，使用默认图标
                val iconResId = when(profile.type) {
                    Profile.Type.FILE -> R.drawable.ic_baseline_assignment
                    Profile.Type.URL -> R.drawable.ic_baseline_cloud_download
                    Profile.Type.EXTERNAL -> R.drawable.ic_baseline_create
                }
                holder.iconImageView.setImageResource(iconResId)
            }
        }

        // 设置滑动菜单的回调
        val swipeableView = holder.itemView as SwipeableItemView

        // Activation only restyles the row ("profile_active_state"), so the handlers read the
        // row's profile from the list when they run, not the one captured at this bind.
        val current = { profiles.getOrNull(holder.bindingAdapterPosition) ?: profile }

        // 在排序模式下禁用点击和滑动
        if (isSortMode) {
            // In sort mode, tap, long press and swipe are all removed, so touches on the row only
            // serve reordering.
            swipeableView.onItemClick = null
            swipeableView.setOnLongClickListener(null)
            swipeableView.isSwipeEnabled = false
        } else {
            swipeableView.onItemClick = { onItemClick(current()) }
            swipeableView.setOnLongClickListener {
                onMenuClick(current())
                true
            }
            swipeableView.isSwipeEnabled = true
        }

        // The update callback fires only for URL profiles, the same type for which the update
        // button is shown below.
        swipeableView.onUpdateClick = {
            val p = current()
            if (p.type == Profile.Type.URL) {
                onUpdateClick(p)
            }
        }
        swipeableView.onDeleteClick = { onDeleteClick(current()) }


        // 根据配置文件类型显示/隐藏更新按钮
        val editButton = swipeableView.findViewById<View>(R.id.action_update)
        // Safe calls below let a row layout without these ids still bind.
        val deleteButton = swipeableView.findViewById<View>(R.id.action_delete)


        // 判断是否为远程配置文件
        val isRemoteProfile = when(profile.type) {
            Profile.Type.URL -> true             // URL类型
            Profile.Type.EXTERNAL,
            Profile.Type.FILE -> false
        }

        // Remote rows show the update button next to delete, and delete uses a background meant to
        // sit beside it; other rows hide update and give delete the background for standing alone.
        if (isRemoteProfile) {
            editButton?.isVisible = true

            val params = deleteButton?.layoutParams
            val wideWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                80f,
                context.resources.displayMetrics
            ).toInt()
            params?.width = wideWidth

            deleteButton?.setBackgroundResource(R.drawable.bg_swipe_action_delete)
        } else {
            editButton?.isVisible = false

            val params = deleteButton?.layoutParams
            val differentWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                80f,
                context.resources.displayMetrics
            ).toInt()
            params?.width = differentWidth

            deleteButton?.setBackgroundResource(R.drawable.bg_swipe_action_delete_full)
        }

        // Needed because the width was changed on the existing layoutParams object, which does not
        // trigger a layout by itself.
        deleteButton?.requestLayout()

        // Posted so the swipe limit is measured after the layout pass that applies the new button
        // visibility and width.
        swipeableView.post { swipeableView.calculateMaxSwipeDistance() }

        val profileMenuButton = holder.menuButton
        profileMenuButton.isVisible = false

        // Profiles that are not imported are drawn at 70% opacity.
        holder.itemView.alpha = if (profile.imported) 1.0f else 0.7f
    }

    /**
     * notifyDataSetChanged makes every visible row do a full bind with no item animations, so a
     * reorder or removal shows as a plain redraw.
     */
    fun updateProfiles(newProfiles: List<Profile>) {
        profiles.clear()
        profiles.addAll(newProfiles)
        notifyDataSetChanged()
    }

    /** Moves a dragged row from one position to another while sorting. */
    fun moveProfile(from: Int, to: Int) {
        if (from !in profiles.indices || to !in profiles.indices || from == to) return
        profiles.add(to, profiles.removeAt(from))
        notifyItemMoved(from, to)
    }

    /** Drops the row of the deleted profile, if shown, with the removal animation. */
    fun removeProfile(uuid: java.util.UUID) {
        val index = profiles.indexOfFirst { it.uuid == uuid }
        if (index >= 0) {
            profiles.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Clearing selectionInitialized and selectionProfileUuid keeps the next bind from animating,
     * and clearing the icon uuid and url forces that bind to load its icon again.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // 取消选中动画并重置选中状态
        holder.selectionAnimator?.cancel()
        holder.selectionAnimator = null
        holder.mainCard.animate().cancel()
        holder.mainCard.scaleX = 1f
        holder.mainCard.scaleY = 1f
        holder.selectionInitialized = false
        holder.selectionProfileUuid = null
        holder.selectionActive = false
        // 取消图标加载任务，避免内存泄漏
        holder.iconLoadingJob?.cancel()
        holder.iconLoadingJob = null
        holder.currentProfileUuid = null
        holder.currentIconUrl = null
    }

    /**
     * Looks up the row's views once; the mutable fields below are per-row bookkeeping read and
     * written by onBindViewHolder and applySelectionState.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainCard: MaterialCardView = view.findViewById(R.id.main_card)
        val nameTextView: TextView = view.findViewById(R.id.profile_name)
        val timeTextView: TextView = view.findViewById(R.id.profile_time)
        val iconImageView: ImageView = view.findViewById(R.id.profile_icon)
        val expireDateTextView: TextView = view.findViewById(R.id.expire_date)
        val trafficInfoTextView: TextView = view.findViewById(R.id.traffic_info)
        val trafficProgressBar: ProgressBar = view.findViewById(R.id.traffic_progress)
        val trafficPercentageTextView: TextView = view.findViewById(R.id.traffic_percentage)
        val statusIndicator: View = view.findViewById(R.id.status_indicator)
        val menuButton: ImageButton = view.findViewById(R.id.profile_menu)
        val rightInfoContainer: View = view.findViewById(R.id.right_info_container)

        // 图标加载任务，用于防止被重复执行
        var iconLoadingJob: Job? = null
            
        // 当前绑定的配置文件UUID，用于检查是否需要更新图标
        var currentProfileUuid: String? = null
        
        // 当前绑定的图标信息，用于检查是否需要更新图标
        var currentIconUrl: String? = null

        // 选中状态渐变（ValueAnimator 驱动）
        var selectionAnimator: ValueAnimator? = null
        /**
         * The last applied active state, whether any state has been applied yet, and the profile
         * it was applied for; together they tell a real change on the same card apart from a fresh
         * bind.
         */
        var selectionActive: Boolean = false
        var selectionInitialized: Boolean = false
        var selectionProfileUuid: String? = null
    }

    /**
     * Derives the normal and active colors from the card resource and the saved theme color, then
     * either animates the card toward the active look or sets the final look at once, and finally
     * records what it applied in the holder.
     */
    private fun applySelectionState(holder: ViewHolder, profile: Profile, animated: Boolean) {
        holder.statusIndicator.isVisible = false

        val isActive = profile.active
        val ctx = context

        val normalCardColor = ContextCompat.getColor(ctx, R.color.profile_card_background)

        try {
            ThemeManager.getCurrentIsDarkMode(ctx)
        } catch (_: Exception) {
        }

        // 读取当前主题色（自定义主题使用保存的浅色值）
        val themeActiveColor = try {
            // An unknown or missing color id falls back to BLUE, CUSTOM reads the stored light
            // value with the enum's own light color as default, and any exception falls back to
            // the sort_mode_hint_button resource color.
            val prefs = ctx.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val colorId = prefs.getString("theme_color_id", null)
            val themeColor = colorId?.let { id -> ThemeColor.values().firstOrNull { it.id == id } }
                ?: ThemeColor.BLUE
            if (themeColor == ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
        } catch (_: Exception) {
            ContextCompat.getColor(ctx, R.color.sort_mode_hint_button)
        }

        val isNightMode = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // The active background is the card color with a light tint of the theme color: 8% in
        // light mode, 18% in dark mode. With a red channel of 255 on the card and 0 in the theme,
        // light mode gives 255 × 0.92 = 234.6, truncated to 234.
        val activeCardColor = blendColors(normalCardColor, if (isNightMode) 0.18f else 0.08f, themeActiveColor)

        val strokeWidthDp = 1f
        // One dp in pixels, at least 1; at density 2.75 this is 2.75, truncated to 2.
        val strokeWidthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            strokeWidthDp,
            ctx.resources.displayMetrics
        ).toInt().coerceAtLeast(1)

        // Keeps the theme color's RGB and sets its alpha to 0x2A (42 of 255) for a faint ripple.
        val normalStrokeColor = (themeActiveColor and 0x00FFFFFF) or (0x2A.coerceIn(0, 255) shl 24)
        val activeStrokeColor = themeActiveColor

        val rippleColor = ColorStateList.valueOf(normalStrokeColor)
        holder.mainCard.rippleColor = rippleColor

        // 流量进度条使用主题色
        val trafficThemeColor = themeActiveColor
        holder.trafficProgressBar.progressTintList = ColorStateList.valueOf(trafficThemeColor)

        // 只有“同一张卡片”且“有效激活状态”发生变化时，才执行动画。
        // 如果不需要动画，直接将最终状态写死。
        val sameProfile = holder.selectionProfileUuid == profile.uuid.toString()
        // Animation runs only for an animated call on a holder already styled for this same
        // profile, when it turns from inactive to active while attached; turning inactive always
        // jumps straight to the normal look.
        val needsAnimate = animated &&
            holder.selectionInitialized &&
            sameProfile &&
            holder.selectionActive != isActive &&
            isActive &&
            holder.itemView.isAttachedToWindow
        // 只有需要“进入选中高亮”且卡片已附加到窗口时才播放动画。

        // 取消旧动画
        holder.selectionAnimator?.cancel()

        if (needsAnimate) {
            // Because needsAnimate requires selectionActive false and isActive true, this always
            // runs from 0 to 1.
            val startFraction = if (holder.selectionActive) 1f else 0f
            val endFraction = if (isActive) 1f else 0f

            val animator = ValueAnimator.ofFloat(startFraction, endFraction).apply {
                duration = 180L
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener { va ->
                    val fraction = va.animatedValue as Float
                    setSelectionAmount(
                        holder = holder,
                        fraction = fraction,
                        normalCardColor = normalCardColor,
                        activeCardColor = activeCardColor,
                        activeStrokeColor = activeStrokeColor,
                        strokeWidthPx = strokeWidthPx
                    )
                }
            }
            animator.start()
            // Kept so the next call or a recycle can cancel it partway through.
            holder.selectionAnimator = animator

            // 轻微弹性放大（只在进入选中时做）
            if (isActive) {
                // The card starts at 98.5% size and returns to full size over 220 ms with an
                // overshoot.
                holder.mainCard.animate().cancel()
                holder.mainCard.scaleX = 0.985f
                holder.mainCard.scaleY = 0.985f
                holder.mainCard.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(220L)
                    .setInterpolator(OvershootInterpolator(1.35f))
                    .start()
            }
        } else {
            // 直接写死最终状态，并取消可能残留的 scale 动画
            holder.mainCard.animate().cancel()
            // Scale is reset because a cancelled scale animation could leave the card below full
            // size.
            holder.mainCard.scaleX = 1f
            holder.mainCard.scaleY = 1f
            setSelectionAmount(
                holder = holder,
                fraction = if (isActive) 1f else 0f,
                normalCardColor = normalCardColor,
                activeCardColor = activeCardColor,
                activeStrokeColor = activeStrokeColor,
                strokeWidthPx = strokeWidthPx
            )
        }

        // Recorded after styling so the next call compares against what is actually shown.
        holder.selectionProfileUuid = profile.uuid.toString()
        holder.selectionActive = isActive
        holder.selectionInitialized = true
    }

    companion object {
        /**
         * Fraction 0 gives the normal look and 1 the active look; stroke width, stroke alpha and
         * background all change linearly. With f 0.5 and strokeWidthPx 3, the width rounds 1.5 to
         * 2 and the alpha is 128.
         */
        private fun setSelectionAmount(
            holder: ViewHolder,
            fraction: Float,
            normalCardColor: Int,
            activeCardColor: Int,
            activeStrokeColor: Int,
            strokeWidthPx: Int
        ) {
            val f = fraction.coerceIn(0f, 1f)

            // stroke: 0f -> 1f width
            val strokeWidth = (strokeWidthPx * f).roundToInt()
            holder.mainCard.strokeWidth = strokeWidth

            val alphaInt = (255f * f).roundToInt().coerceIn(0, 255)
            val strokeColor = (alphaInt shl 24) or (activeStrokeColor and 0x00FFFFFF)
            holder.mainCard.strokeColor = strokeColor

            // background
            val bg = blendColors(normalCardColor, f, activeCardColor)
            holder.mainCard.setCardBackgroundColor(bg)
        }

        /**
         * Linear interpolation of each ARGB channel from fromColor at t 0 to toColor at t 1, with
         * the results truncated to integers.
         */
        private fun blendColors(fromColor: Int, t: Float, toColor: Int): Int {
            val inv = 1f - t
            val a = (Color.alpha(fromColor) * inv + Color.alpha(toColor) * t).toInt()
            val r = (Color.red(fromColor) * inv + Color.red(toColor) * t).toInt()
            val g = (Color.green(fromColor) * inv + Color.green(toColor) * t).toInt()
            val b = (Color.blue(fromColor) * inv + Color.blue(toColor) * t).toInt()
            return Color.argb(a, r, g, b)
        }

        // 字节数格式化为可读的大小
        private fun formatFileSize(bytes: Long): String {
            // Zero or negative sizes all print as "0 B".
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var size = bytes.toDouble()
            var unitIndex = 0
            // Divides by 1024 until the size is below 1024 or the unit reaches TB; 1,536,000 bytes
            // becomes 1500 KB, then 1.46 MB.
            while (size >= 1024.0 && unitIndex < units.size - 1) {
                size /= 1024
                unitIndex++
            }
            // Sizes with three or more integer digits drop the decimals, so 150.3 MB prints as
            // "150 MB", while smaller sizes keep two decimals.
            return if (size >= 100.0) {
                String.format(Locale.getDefault(), "%.0f %s", size, units[unitIndex])
            } else {
                String.format(Locale.getDefault(), "%.2f %s", size, units[unitIndex])
            }
        }
    }
}
