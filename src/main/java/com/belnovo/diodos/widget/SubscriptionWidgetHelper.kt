/*
 * Keeps the subscription home-screen widgets in sync with the proxy service through a private
 * SharedPreferences cache. forceUpdateWidgets fetches fresh traffic data off the main thread,
 * turns it into display strings in getSubscriptionInfo, stores them with cacheSubscriptionInfo,
 * and then calls updateAllWidgets on the main thread. updateAllWidgets never queries the service.
 * It only reads the cache and passes it to update2x2Views, or to updateViewsWithInfo plus
 * updateModeButtons. The toggle and mode handlers write the cache first and redraw afterwards, so
 * every writer must use the same preference file and key names for the widgets to see its changes.
 */
package com.belnovo.diodos.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.RemoteViews
import com.belnovo.diodos.manager.UnifiedTrafficManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.util.ModeManager
import kotlin.io.startClashService
import kotlin.io.stopClashService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 订阅信息小部件的公共帮助类
 * 提供两个尺寸小部件之间共享的功能
 */
object SubscriptionWidgetHelper {
    
    /**
     * Name of the preference file behind every read and write here. handleModeChangeAndOpenApp
     * repeats the same literal, so the two must change together.
     */
    private const val PREFS_NAME = "widget_cache"
    
    /**
     * 获取缓存的订阅信息
     */
    fun getCachedSubscriptionInfo(context: Context): SubscriptionInfo {
        val prefs = getWidgetPrefs(context)
        // Missing keys fall back to "Diodos" and empty strings, the same values
        // initializeWidgetData writes. An empty remainingTraffic is what both renderers treat as
        // having no subscription data.
        return SubscriptionInfo(
            profileName = prefs.getString("profile_name", "Diodos") ?: "Diodos",
            remainingTraffic = prefs.getString("remaining_traffic", "") ?: "",
            remainingTime = prefs.getString("remaining_time", "") ?: "",
            usagePercentage = prefs.getString("usage_percentage", "") ?: "",
            usedTraffic = prefs.getString("used_traffic", "") ?: "",
            totalTraffic = prefs.getString("total_traffic", "") ?: ""
        )
    }
    
    /**
     * 缓存订阅信息
     */
    fun cacheSubscriptionInfo(context: Context, info: SubscriptionInfo, isRunning: Boolean) {
        val prefs = getWidgetPrefs(context)
        // All fields go into one editor, so a single apply() stores them together. apply() updates
        // the in-memory values at once, which lets updateAllWidgets read them right after, even
        // though the disk write happens later.
        prefs.edit().apply {
            putString("profile_name", info.profileName)
            putString("remaining_traffic", info.remainingTraffic)
            putString("remaining_time", info.remainingTime)
            putString("usage_percentage", info.usagePercentage)
            putString("used_traffic", info.usedTraffic)
            putString("total_traffic", info.totalTraffic)
            // is_running is the flag that the toggle handler and both renderers read. last_update
            // holds the write time in epoch milliseconds.
            putBoolean("is_running", isRunning)
            putLong("last_update", System.currentTimeMillis())
            apply()
        }
    }
    
    /**
     * 检查Clash服务是否在运行
     */
    fun isClashServiceRunning(context: Context): Boolean {
        return try {
            val client = StatusClient(context)
            // A non-null current profile from StatusClient counts as running. Any exception from
            // the query counts as stopped, so a failing query shows the play icon.
            client.currentProfile() != null
        } catch (e: Exception) {
            Log.w("SubscriptionWidgetHelper", "Error checking service status", e)
            false
        }
    }

    /**
     * 处理服务切换
     */
    fun handleServiceToggle(context: Context) {
        try {
            val prefs = getWidgetPrefs(context)
            // The decision uses the cached flag rather than a live status check, so it toggles
            // from whatever state the widget last displayed.
            val isServiceRunning = prefs.getBoolean("is_running", false)

            if (isServiceRunning) {
                // 服务正在运行，停止服务
                context.stopClashService()
                // 立即更新缓存状态
                prefs.edit().putBoolean("is_running", false).apply()
            } else {
                // 服务未运行，尝试启动
                val startResult = context.startClashService()
                // A non-null result from startClashService means the start can't be finished from
                // here. MainActivity is opened with the TOGGLE_SERVICE action, and the method
                // returns early, leaving is_running false and scheduling no redraw.
                if (startResult != null) {
                    // 启动需要额外处理，跳转到MainActivity
                    val intent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                        action = "com.belnovo.diodos.TOGGLE_SERVICE"
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    context.startActivity(intent)
                    return
                }
                // 立即更新缓存状态
                prefs.edit().putBoolean("is_running", true).apply()
            }

            // 延迟更新widget状态
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Runs on the main looper one second later. The redraw reads the flag just
                // written, so the icon flips even if the service has not finished starting or
                // stopping.
                updateAllWidgets(context)
            }, 1000)

        } catch (e: Exception) {
            // Any exception in the toggle path ends here and falls back to opening MainActivity
            // with the same action and flags.
            Log.e("SubscriptionWidgetHelper", "Error toggling service from widget", e)
            // 如果出错，启动应用让用户手动处理
            val intent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                action = "com.belnovo.diodos.TOGGLE_SERVICE"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(intent)
        }
    }
    
    /**
     * 更新所有小部件的UI显示
     */
    fun updateAllWidgets(context: Context) {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // 更新2x2小部件
            val widget2x2Component = ComponentName(context, SubscriptionWidget2x2Provider::class.java)
            // getAppWidgetIds returns an empty array when no 2x2 widget is placed, so the loop
            // then does nothing.
            val widget2x2Ids = appWidgetManager.getAppWidgetIds(widget2x2Component)
            for (appWidgetId in widget2x2Ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_subscription_2x2)

                // The cache is reread for every widget id, so all instances of one size show the
                // same snapshot.
                val info = getCachedSubscriptionInfo(context)
                val prefs = getWidgetPrefs(context)
                val isRunning = prefs.getBoolean("is_running", false)

                // 更新2x2布局
                SubscriptionWidgetHelper.update2x2Views(views, info, isRunning)

                // 设置点击监听器
                // Click handlers have to be attached on every pass because updateAppWidget
                // replaces the widget with the RemoteViews built here.
                SubscriptionWidget2x2Provider.setupClickListeners(context, views)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

            // 更新4x2小部件
            val widget4x2Component = ComponentName(context, SubscriptionWidget4x2Provider::class.java)
            val widget4x2Ids = appWidgetManager.getAppWidgetIds(widget4x2Component)
            for (appWidgetId in widget4x2Ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_subscription_4x2)

                val info = getCachedSubscriptionInfo(context)
                val prefs = getWidgetPrefs(context)
                val isRunning = prefs.getBoolean("is_running", false)

                // 更新4x2布局显示
                SubscriptionWidgetHelper.updateViewsWithInfo(views, info, isRunning, context)

                // 更新模式按钮状态
                SubscriptionWidgetHelper.updateModeButtons(context, views)

                // 设置点击监听器
                val widget4x2Provider = SubscriptionWidget4x2Provider()
                // The 4x2 layout also carries the three mode buttons. updateModeButtons highlights
                // them before the click listeners are attached.
                widget4x2Provider.setupClickListeners(context, views)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

        } catch (e: Exception) {
            // An exception stops the rest of the pass. Widgets already updated keep their new
            // views.
            Log.e("SubscriptionWidgetHelper", "Error updating all widgets", e)
        }
    }
    
    /**
     * 更新模式按钮状态
     */
    internal fun updateModeButtons(context: Context, views: RemoteViews) {
        try {
            // 首先从缓存读取模式，快速响应
            var currentMode: String = try {
                val prefs = getWidgetPrefs(context)
                // A cached mode is used as is. Only when the key is absent is ModeManager asked
                // synchronously, and its answer is stored so later redraws skip that call.
                prefs.getString("current_mode", null) ?: run {
                    // 缓存中没有，从实际模式获取并缓存
                    val mode = ModeManager.getInstance(context).getCurrentModeSync()
                    prefs.edit().putString("current_mode", mode).apply()
                    mode
                }
            } catch (e: Exception) {
                "规则" // 默认模式
            }

            // 重置所有按钮背景
            views.setInt(R.id.widget_button_global, "setBackgroundResource", R.drawable.bg_widget_button_left)
            // All three buttons are first set to their plain backgrounds, so exactly one ends up
            // highlighted by the when below.
            views.setInt(R.id.widget_button_rule, "setBackgroundResource", R.drawable.bg_widget_button_middle)
            views.setInt(R.id.widget_button_direct, "setBackgroundResource", R.drawable.bg_widget_button_right)

            // 高亮当前模式的按钮，未知模式按规则模式处理
            when (currentMode) {
                "全局" -> views.setInt(R.id.widget_button_global, "setBackgroundResource", R.drawable.bg_widget_button_left_selected)
                "规则" -> views.setInt(R.id.widget_button_rule, "setBackgroundResource", R.drawable.bg_widget_button_middle_selected)
                "直连" -> views.setInt(R.id.widget_button_direct, "setBackgroundResource", R.drawable.bg_widget_button_right_selected)
                else -> {
                    // Any mode string other than the three matched values highlights the middle
                    // rule button.
                    views.setInt(R.id.widget_button_rule, "setBackgroundResource", R.drawable.bg_widget_button_middle_selected)
                }
            }

        } catch (e: Exception) {
            // 忽略错误
        }
    }

    /**
     * 切换模式，成功后缓存新模式并更新小部件
     */
    fun handleModeChangeAndOpenApp(context: Context, mode: String) {
        // Runs on a new IO scope that nothing cancels, so the caller returns at once and the
        // switch finishes in the background.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val success = ModeManager.getInstance(context).switchMode(mode)
                // Only a successful switch updates current_mode and redraws. On failure or
                // exception, the cache and the buttons keep the previous mode.
                if (success) {
                    context.getSharedPreferences("widget_cache", Context.MODE_PRIVATE).edit()
                        .putString("current_mode", mode).apply()
                    withContext(Dispatchers.Main) {
                        // The redraw is dispatched to the main thread, like the other callers of
                        // updateAllWidgets.
                        updateAllWidgets(context)
                    }
                }
            } catch (e: Exception) {
                // 忽略错误
            }
        }
    }
    
    /**
     * 更新视图显示信息
     */
    fun updateViewsWithInfo(views: RemoteViews, info: SubscriptionInfo, isRunning: Boolean, context: Context) {
        // 根据运行状态决定使用哪种图标
        val shouldShowStopIcon =
            isRunning
        
        try {
            val density = context.resources.displayMetrics.density

            // 根据状态设置正确的按钮图标
            val iconResource = if (shouldShowStopIcon) {
                // 显示停止图标
                R.drawable.ic_baseline_stop_circle
            } else {
                // 显示播放图标
                R.drawable.ic_widget_play
            }
            
            
            // The running state picks both the stop or play icon and the matching background, so
            // the two always agree.
            views.setImageViewResource(R.id.widget_toggle_button, iconResource)
            
            // 设置按钮背景状态 - 根据服务状态显示不同背景
            views.setInt(R.id.widget_toggle_button, "setBackgroundResource", 
                if (shouldShowStopIcon) R.drawable.bg_widget_toggle_button_running 
                else R.drawable.bg_widget_toggle_button_stopped)
            
            // 配置文件名称
            views.setTextViewText(R.id.widget_profile_name, info.profileName)
            
            // 检查是否为有效的订阅信息
            val hasValidInfo = info.remainingTraffic.isNotEmpty()
            
            // 使用流量占比作为百分比显示
            if (hasValidInfo) {
                // The cached percentage carries a trailing %, for example "30%". Stripping it
                // gives 30, and anything unparsable shows as 0.
                val percentage = info.usagePercentage.replace("%", "").toIntOrNull() ?: 0
                
                
                // 强制设置百分比显示为纯数字
                views.setTextViewText(R.id.widget_usage_percentage, percentage.toString())
                
                // 确保百分比数字可见
                try {
                    views.setViewVisibility(R.id.widget_usage_percentage, android.view.View.VISIBLE)
                    views.setViewVisibility(R.id.widget_percentage_symbol, android.view.View.VISIBLE)
                } catch (e: Exception) {
                    // 忽略可见性设置错误
                }
                
                // 设置剩余流量文本
                views.setTextViewText(R.id.widget_remaining_traffic, info.remainingTraffic)
                
                // 显示剩余时间到widget_used_info
                views.setTextViewText(R.id.widget_used_info, info.remainingTime)
                
                // 设置到期时间（从remainingTime字段中提取天数并转换为具体日期）
                try {
                    // formatExpiryDate turns a remaining-days string such as "7天" into a calendar
                    // date. Hour-based or other texts yield "--".
                    val expiryDate = formatExpiryDate(info.remainingTime) 
                    views.setTextViewText(R.id.widget_expiry_date, expiryDate)
                } catch (e: Exception) {
                    android.util.Log.w("SubscriptionWidgetHelper", "Failed to update expiry date: ${e.message}")
                    views.setTextViewText(R.id.widget_expiry_date, "--")
                }
                
                // 设置已使用流量
                try {
                    views.setTextViewText(R.id.widget_used_traffic, info.usedTraffic)
                } catch (e: Exception) {
                    // 忽略文本设置错误
                }
                
                // 更新进度条
                views.setProgressBar(R.id.widget_progress_bar, 100, percentage, false)
                // Returning here skips the hiding block at the end, so that block is reached only
                // on the empty-data path.
                return
                
            } else {
                // 无效状态
                views.setTextViewText(R.id.widget_usage_percentage, "")
                // On the empty-data path every text is cleared and the bar is reset to 0, rather
                // than left with values from an earlier update.
                views.setTextViewText(R.id.widget_remaining_traffic, "")
                views.setTextViewText(R.id.widget_used_info, "")
                views.setTextViewText(R.id.widget_expiry_date, "")
                try {
                    views.setTextViewText(R.id.widget_used_traffic, "")
                } catch (e: Exception) {
                    // 忽略错误
                }
                views.setProgressBar(R.id.widget_progress_bar, 100, 0, false)
            }
            
        } catch (e: Exception) {
            Log.e("SubscriptionWidgetHelper", "Error updating views", e)
            // An exception also returns before the hiding block, leaving whatever views had been
            // set so far.
            return
        }

        // 无有效信息时隐藏百分比显示
        try {
            // Hides both the number and its percent sign, so an empty percentage does not leave a
            // lone symbol.
            views.setViewVisibility(R.id.widget_usage_percentage, android.view.View.GONE)
            views.setViewVisibility(R.id.widget_percentage_symbol, android.view.View.GONE)
        } catch (e: Exception) {
            // 忽略最终的可见性设置错误
        }
    }
    
    /**
     * 获取小部件缓存
     */
    fun getWidgetPrefs(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the cache within this app. Every helper method goes through this call
        // to reach the same file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 获取最新的订阅信息
     */
    suspend fun getSubscriptionInfo(context: Context): SubscriptionInfo {
        return try {
            val trafficManager = UnifiedTrafficManager.getInstance(context)
            // The traffic lookup runs on the IO dispatcher, so this suspend function can be called
            // from any coroutine.
            val trafficInfo = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                trafficManager.getCurrentTrafficInfo()
            }
            
            if (trafficInfo != null) {
                val subscription = trafficInfo.subscriptionInfo
                // Used traffic is upload plus download in bytes. A total of zero or less is
                // treated as having no limit, so remaining and percentage are both 0.
                val used = subscription.upload + subscription.download
                val total = subscription.total
                // If used exceeds total, the difference is negative, and formatTraffic renders it
                // as "--" while the percentage is clamped to 100.
                val remaining = if (total > 0) total - used else 0
                
                // 计算百分比
                val percentage = if (total > 0) {
                    // 已使用流量占比（显示正数百分比）
                    (used.toDouble() / total * 100).toInt().coerceIn(0, 100)
                } else 0
                
                // 计算剩余天数
                val expire = subscription.expire
                val remainingTime = if (expire > 0) {
                    // expire is compared with the current time in seconds, so it is read as a Unix
                    // timestamp in seconds.
                    val currentTime = System.currentTimeMillis() / 1000
                    val remaining = expire - currentTime
                    if (remaining > 0) {
                        // With 200000 seconds left, days is 2 and hours is 7, shown as "2天". With
                        // 5000 seconds left, days is 0 and hours is 1, shown as "1小时". Anything
                        // under 3600 seconds falls to the last text.
                        val days = remaining / (24 * 60 * 60)
                        val hours = (remaining % (24 * 60 * 60)) / (60 * 60)
                        when {
                            days > 0 -> "${days}天"
                            hours > 0 -> "${hours}小时"
                            else -> "不足1小时"
                        }
                    } else {
                        "已过期"
                    }
                } else {
                    "无限制"
                }
                
                // With 3 GiB used of 10 GiB, usagePercentage is "30%", remainingTraffic is
                // "7.0GB", usedTraffic is "已用: 3.0GB" and totalTraffic is "总计: 10.0GB".
                SubscriptionInfo(
                    profileName = trafficInfo.profileName,
                    remainingTraffic = formatTraffic(remaining),
                    remainingTime = remainingTime,
                    usagePercentage = "${percentage}%",
                    usedTraffic = "已用: ${formatTraffic(used)}",
                    totalTraffic = "总计: ${formatTraffic(total)}"
                )
            } else {
                // Without traffic data the widget still shows the active profile name. All traffic
                // fields stay empty, so the renderers take their empty-data path.
                val activeProfile = try {
                    val profileManager = com.belnovo.diodos.model.ProfileManager.getInstance(context)
                    profileManager.getActiveProfile()?.name ?: "未激活配置"
                } catch (e: Exception) {
                    android.util.Log.w("SubscriptionWidgetHelper", "Failed to get active profile name: ${e.message}")
                    "未激活配置"
                }
                
                SubscriptionInfo(
                    profileName = activeProfile,
                    remainingTraffic = "",
                    remainingTime = "",
                    usagePercentage = "",
                    usedTraffic = "",
                    totalTraffic = ""
                )
            }
        } catch (e: Exception) {
            Log.e("SubscriptionWidgetHelper", "Error getting subscription info for widget", e)
            // Any failure yields the same defaults that getCachedSubscriptionInfo falls back to.
            SubscriptionInfo(
                profileName = "Diodos",
                remainingTraffic = "",
                remainingTime = "",
                usagePercentage = "",
                usedTraffic = "",
                totalTraffic = ""
            )
        }
    }
    
    /**
     * 格式化过期时间，将"还剩7天"转换为具体日期
     */
    private fun formatExpiryDate(remainingTime: String): String {
        return try {
            // 从"还剩7天"中提取数字
            val daysRegex = "(\\d+)天".toRegex()
            // find matches the first run of digits followed by 天 anywhere in the string, so "2天"
            // gives 2.
            val matchResult = daysRegex.find(remainingTime)
            val days = matchResult?.groupValues?.get(1)?.toLongOrNull()
            
            if (days != null) {
                // 计算具体过期日期
                val calendar = java.util.Calendar.getInstance()
                // Adds the days to today's date. With 2 days left, the date two days ahead is
                // formatted with the yyyy年MM月dd日 pattern.
                calendar.add(java.util.Calendar.DAY_OF_YEAR, days.toInt())
                
                val dateFormat = java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.CHINA)
                dateFormat.format(calendar.time)
            } else {
                // 无法解析天数
                "--"
            }
        } catch (e: Exception) {
            android.util.Log.w("SubscriptionWidgetHelper", "Failed to format expiry date from: $remainingTime", e)
            "--"
        }
    }

    /**
     * 格式化流量显示
     */
    private fun formatTraffic(bytes: Long): String {
        // Zero or negative byte counts show as "--". This covers totals with no limit and overused
        // quotas.
        if (bytes <= 0) return "--"
        
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unitIndex = 0
        
        // Divides by 1024 until the value is under 1024 or the unit reaches TB. For example,
        // 1610612736 bytes divides three times to 1.5 and ends on GB.
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        
        // Values of 100 or more drop the decimal, so 150 GiB prints as "150GB" and 1.5 GiB prints
        // as "1.5GB".
        return if (size >= 100) {
            String.format("%.0f%s", size, units[unitIndex])
        } else {
            String.format("%.1f%s", size, units[unitIndex])
        }
    }
    
    /**
     * 初始化小部件数据
     */
    fun initializeWidgetData(context: Context) {
        // Resets the cache to the same defaults that readers fall back to, so the widgets show a
        // neutral stopped state until the background fetch finishes.
        val prefs = getWidgetPrefs(context)
        
        // 写入默认值
        prefs.edit()
            .putString("profile_name", "Diodos")
            .putString("remaining_traffic", "")
            .putString("remaining_time", "")
            .putString("usage_percentage", "")
            .putString("used_traffic", "")
            .putString("total_traffic", "")
            .putBoolean("is_running", false)
            .putLong("last_update", System.currentTimeMillis())
            .apply()
        
        // 在后台获取最新数据
        forceUpdateWidgets(context)
    }

    /**
     * 在后台获取最新订阅信息并更新小部件，完成后结束广播的异步处理
     */
    fun forceUpdateWidgets(context: Context, pendingResult: BroadcastReceiver.PendingResult? = null) {
        // A receiver that passes the result from goAsync is kept alive until finish() runs in the
        // finally block, whether the update succeeded or not. Without a pendingResult, the
        // coroutine simply runs to completion.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 带超时获取最新订阅信息
                val info = kotlinx.coroutines.withTimeout(8000) {
                    // The fetch is bounded to 8000 ms by withTimeout.
                    getSubscriptionInfo(context)
                }
                // Running status is checked after the fetch and cached with it, so this value
                // replaces any flag written earlier by the toggle handler.
                val isRunning = isClashServiceRunning(context)

                // 缓存最新数据
                cacheSubscriptionInfo(context, info, isRunning)

                // 使用最新数据更新小部件
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    updateAllWidgets(context)
                }
            } catch (e: Exception) {
                Log.e("SubscriptionWidgetHelper", "Error in force update", e)
            } finally {
                pendingResult?.finish()
            }
        }
    }
    
    /**
     * 更新2x2小部件的视图
     */
    fun update2x2Views(views: RemoteViews, info: SubscriptionInfo, isRunning: Boolean) {
        // As in updateViewsWithInfo, an empty remainingTraffic marks the absence of subscription
        // data.
        val hasValidInfo = info.remainingTraffic.isNotEmpty()
        
        try {
            // 配置文件名称
            views.setTextViewText(R.id.widget_profile_name, info.profileName)
            
            if (hasValidInfo) {
                // 设置圆形进度条
                val percentage = info.usagePercentage.replace("%", "").toIntOrNull() ?: 0
                // The value is clamped to 0..100 before it reaches the circular bar.
                views.setProgressBar(R.id.widget_circle_progress, 100, percentage.coerceIn(0, 100), false)
                
                // 解析剩余流量，分离数字和单位
                val trafficParts = parseTrafficInfo(info.remainingTraffic)
                // The remaining amount is split so the number and the unit sit in separate views,
                // for example "7.0GB" into "7.0" and "GB".
                views.setTextViewText(R.id.widget_remaining_number, trafficParts.first)
                views.setTextViewText(R.id.widget_remaining_unit, trafficParts.second)
                
                // 设置到期信息
                views.setTextViewText(R.id.widget_expiry_info, info.remainingTime)
                
                // 设置已使用流量
                views.setTextViewText(R.id.widget_used_traffic, info.usedTraffic)
                
            } else {
                // 无有效信息时显示默认值
                views.setProgressBar(R.id.widget_circle_progress, 100, 0, false)
                views.setTextViewText(R.id.widget_remaining_number, "")
                views.setTextViewText(R.id.widget_remaining_unit, "")
                views.setTextViewText(R.id.widget_expiry_info, "")
                views.setTextViewText(R.id.widget_used_traffic, "")
            }
            
            // 设置按钮图标和背景
            val iconResource = if (isRunning) R.drawable.ic_widget_stop else R.drawable.ic_widget_play
            // Unlike the 4x2 layout, this one uses ic_widget_stop for the running icon, with the
            // same pair of backgrounds.
            views.setImageViewResource(R.id.widget_toggle_button, iconResource)
            views.setInt(R.id.widget_toggle_button, "setBackgroundResource",
                if (isRunning) R.drawable.bg_widget_toggle_button_running 
                else R.drawable.bg_widget_toggle_button_stopped)
            
        } catch (e: Exception) {
            Log.e("SubscriptionWidgetHelper", "Error updating 2x2 views", e)
        }
    }
    
    /**
     * 解析流量信息，分离数字和单位
     */
    fun parseTrafficInfo(trafficStr: String): Pair<String, String> {
        return try {
            // 按单位拆分，如 "810GB" -> ("810", "GB")
            when {
                // TB is tested first, and each string takes only the first matching branch. Byte
                // values such as "512.0B" and the "--" placeholder fall to the last branch with an
                // empty unit.
                trafficStr.contains("TB") -> {
                    val number = trafficStr.replace("TB", "").trim()
                    Pair(number, "TB")
                }
                trafficStr.contains("GB") -> {
                    val number = trafficStr.replace("GB", "").trim()
                    Pair(number, "GB")
                }
                trafficStr.contains("MB") -> {
                    val number = trafficStr.replace("MB", "").trim()
                    Pair(number, "MB")
                }
                trafficStr.contains("KB") -> {
                    val number = trafficStr.replace("KB", "").trim()
                    Pair(number, "KB")
                }
                else -> Pair(trafficStr, "")
            }
        } catch (e: Exception) {
            // Any unexpected error yields the "--" placeholder with no unit.
            Pair("--", "")
        }
    }
}
