/*
 * Drives a 4x2 home-screen widget that shows subscription info and whether the service is running,
 * with buttons for service toggle, global/rule/direct mode and opening the app. Redraws start in
 * onUpdate, which launches an IO coroutine per widget id. Each coroutine reads fresh state from
 * SubscriptionWidgetHelper, caches it, then builds the views on the main thread. Button taps come
 * back to this same provider as explicit broadcasts, which onReceive routes by action string.
 */
package com.belnovo.diodos.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.meta.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android 小组件 4x2
 * 继承自 AppWidgetProvider，负责处理小组件的生命周期和交互
 */
class SubscriptionWidget4x2Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        // Runs once, when the first instance of this widget is placed.
        super.onEnabled(context)
        // 小组件首次启用时调用
        SubscriptionWidgetHelper.initializeWidgetData(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive must run first so the framework's standard widget broadcasts still reach
        // onUpdate and onEnabled; the custom actions below are handled afterwards.
        super.onReceive(context, intent)

        when (intent.action) {
            Intents.ACTION_PROFILE_UPDATE_COMPLETED -> {
                // 配置更新完成后异步更新Widget
                val appContext = context.applicationContext
                // goAsync keeps the broadcast alive after onReceive returns. The PendingResult is
                // handed to forceUpdateWidgets rather than finished here. The application context
                // is captured because the receiver's context is tied to this one delivery.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    SubscriptionWidgetHelper.forceUpdateWidgets(appContext, pendingResult)
                }
            }
            // Runs synchronously on the receiver's thread, unlike the mode branches, which push
            // their work to IO.
            ACTION_SERVICE_TOGGLE -> {
                // 处理服务切换
                SubscriptionWidgetHelper.handleServiceToggle(context)
            }
            ACTION_MODE_GLOBAL -> {
                // 全局模式
                val mainIntent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The activity is started before the mode change is launched, so the app opens
                // even if the background work is slow or fails. The label passed below is the only
                // thing that differs between the three mode branches.
                context.startActivity(mainIntent)
                CoroutineScope(Dispatchers.IO).launch {
                    SubscriptionWidgetHelper.handleModeChangeAndOpenApp(context, "全局")
                }
            }
            ACTION_MODE_RULE -> {
                // 规则模式
                val mainIntent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(mainIntent)
                CoroutineScope(Dispatchers.IO).launch {
                    SubscriptionWidgetHelper.handleModeChangeAndOpenApp(context, "规则")
                }
            }
            ACTION_MODE_DIRECT -> {
                // 直连模式
                val mainIntent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(mainIntent)
                CoroutineScope(Dispatchers.IO).launch {
                    SubscriptionWidgetHelper.handleModeChangeAndOpenApp(context, "直连")
                }
            }
            ACTION_OPEN_APP -> {
                // 打开应用
                val mainIntent = Intent(context, com.belnovo.diodos.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(mainIntent)
            }
        }
    }

    /**
     * One RemoteViews is built per widget id. Each update runs in its own coroutine, and the loop
     * does not wait for any of them.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // 为每个小组件实例更新UI
        for (appWidgetId in appWidgetIds) {
            // 创建 RemoteViews 对象
            val views = RemoteViews(context.packageName, R.layout.widget_subscription_4x2)

            // 异步更新小组件内容
            CoroutineScope(Dispatchers.IO).launch {
                // Each coroutine holds its own views and id, so concurrent updates for different
                // instances do not share state.
                updateWidget(context, views, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * 更新小组件内容
     */
    private suspend fun updateWidget(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Any exception in fetching, caching or drawing lands in the catch block, which redraws
        // from cached values instead. The widget is still drawn and made clickable when live data
        // cannot be read.
        try {
            // 获取订阅信息
            val subscriptionInfo = SubscriptionWidgetHelper.getSubscriptionInfo(context)
            // Service state is read once here and used for both the cache and the display, so the
            // two always agree for this pass.
            val isServiceRunning = SubscriptionWidgetHelper.isClashServiceRunning(context)

            // 缓存订阅信息
            SubscriptionWidgetHelper.cacheSubscriptionInfo(context, subscriptionInfo, isServiceRunning)

            // 更新UI
            withContext(Dispatchers.Main) {
                // RemoteViews are filled and pushed on Main. Click intents are set on every pass,
                // so each pushed update carries working buttons.
                SubscriptionWidgetHelper.updateViewsWithInfo(views, subscriptionInfo, isServiceRunning, context)
                SubscriptionWidgetHelper.updateModeButtons(context, views)

                // 设置按钮点击事件
                setupClickListeners(context, views)

                // 更新小组件
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        } catch (e: Exception) {
            // 发生异常时，使用缓存数据更新UI
            Log.e("SubscriptionWidget4x2", "Error updating widget", e)
            withContext(Dispatchers.Main) {
                val subscriptionInfo = SubscriptionWidgetHelper.getCachedSubscriptionInfo(context)
                // The fallback uses the "is_running" entry from the widget prefs and defaults to
                // false, so with no cache the widget shows the service as stopped.
                val isServiceRunning = SubscriptionWidgetHelper.getWidgetPrefs(context).getBoolean("is_running", false)
                SubscriptionWidgetHelper.updateViewsWithInfo(views, subscriptionInfo, isServiceRunning, context)
                SubscriptionWidgetHelper.updateModeButtons(context, views)

                // 设置按钮点击事件
                setupClickListeners(context, views)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    /**
     * 设置按钮点击事件
     */
    internal fun setupClickListeners(context: Context, views: RemoteViews) {
        // 启停按钮点击事件
        val toggleIntent = Intent(context, SubscriptionWidget4x2Provider::class.java).apply {
            action = ACTION_SERVICE_TOGGLE
        }
        // Each target is an explicit broadcast back to this provider, so taps arrive in onReceive.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent that matches.
        val togglePendingIntent = PendingIntent.getBroadcast(
            context, 0, toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_toggle_button, togglePendingIntent)

        // 模式切换按钮点击事件
        // 全局模式按钮
        val globalModeIntent = Intent(context, SubscriptionWidget4x2Provider::class.java).apply {
            action = ACTION_MODE_GLOBAL
        }
        // Request codes 0, 1, 2, 3 and 20 are all different. This keeps each button's
        // PendingIntent separate even if two intents were otherwise equal.
        val globalModePendingIntent = PendingIntent.getBroadcast(
            context, 1, globalModeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_button_global, globalModePendingIntent)
        
        // 规则模式按钮
        val ruleModeIntent = Intent(context, SubscriptionWidget4x2Provider::class.java).apply {
            action = ACTION_MODE_RULE
        }
        val ruleModePendingIntent = PendingIntent.getBroadcast(
            context, 2, ruleModeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_button_rule, ruleModePendingIntent)
        
        // 直连模式按钮
        val directModeIntent = Intent(context, SubscriptionWidget4x2Provider::class.java).apply {
            action = ACTION_MODE_DIRECT
        }
        val directModePendingIntent = PendingIntent.getBroadcast(
            context, 3, directModeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_button_direct, directModePendingIntent)
        
        // 整个小组件点击事件（打开应用）
        val openAppIntent = Intent(context, SubscriptionWidget4x2Provider::class.java).apply {
            action = ACTION_OPEN_APP
        }
        val openAppPendingIntent = PendingIntent.getBroadcast(
            context, 20, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The whole-container click is registered last. Buttons inside the container keep their
        // own handlers, and taps elsewhere open the app.
        views.setOnClickPendingIntent(R.id.widget_container, openAppPendingIntent)
    }

    companion object {
        /**
         * These action strings match only intents built in setupClickListeners. Being private,
         * they are reachable only through this class's own PendingIntents.
         */
        private const val ACTION_SERVICE_TOGGLE = "com.belnovo.diodos.widget.SERVICE_TOGGLE"
        private const val ACTION_MODE_GLOBAL = "com.belnovo.diodos.widget.MODE_GLOBAL"
        private const val ACTION_MODE_RULE = "com.belnovo.diodos.widget.MODE_RULE"
        private const val ACTION_MODE_DIRECT = "com.belnovo.diodos.widget.MODE_DIRECT"
        /**
         * Unlike the other actions, this one carries a 4x2 segment in its string.
         */
        private const val ACTION_OPEN_APP = "com.belnovo.diodos.widget.4x2.OPEN_APP"
    }

}
