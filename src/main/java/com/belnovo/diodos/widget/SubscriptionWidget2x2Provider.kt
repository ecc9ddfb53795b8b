/*
 * Runs a 2x2 home-screen widget that shows subscription details and whether the service is
 * running, and answers three broadcasts: a profile-update-completed signal forces a refresh of all
 * widgets, a toggle action flips the service, and an open-app action starts the main activity. On
 * each update, data is loaded and cached on an IO coroutine, then applied to the RemoteViews and
 * pushed on the main thread. If loading throws, the cached info and the stored "is_running" flag
 * are shown instead. Click handlers are set again on every push because each update hands over a
 * freshly built RemoteViews.
 */
package com.belnovo.diodos.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionWidget2x2Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance of this widget is placed, so widget data is prepared before
        // any update needs it.
        SubscriptionWidgetHelper.initializeWidgetData(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes standard widget broadcasts such as update and enable to their
        // callbacks, so the custom actions below are handled on top of that.
        super.onReceive(context, intent)
        when (intent.action) {
            Intents.ACTION_PROFILE_UPDATE_COMPLETED -> {
                val applicationContext = context.applicationContext
                // goAsync lets the refresh keep going after onReceive returns; the pending result
                // is passed on so the helper holds it for that work.
                val pendingResult = goAsync()
                SubscriptionWidgetHelper.forceUpdateWidgets(applicationContext, pendingResult)
            }
            "com.belnovo.diodos.widget.2x2.SERVICE_TOGGLE" -> {
                SubscriptionWidgetHelper.handleServiceToggle(context)
            }
            "com.belnovo.diodos.widget.2x2.OPEN_APP" -> {
                val launchIntent = Intent(context, MainActivity::class.java)
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TOP brings an existing MainActivity to the front.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(launchIntent)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each widget id gets its own RemoteViews, so the coroutines never fill a shared
            // object.
            val views = RemoteViews(context.packageName, R.layout.widget_subscription_2x2)
            
            // This scope is tied to no lifecycle, so onUpdate returns at once while the loading
            // goes on in the background.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val info = SubscriptionWidgetHelper.getSubscriptionInfo(context)
                    val clashRunning = SubscriptionWidgetHelper.isClashServiceRunning(context)
                    // The cache is written before drawing so the fallback path below has the last
                    // good values.
                    SubscriptionWidgetHelper.cacheSubscriptionInfo(context, info, clashRunning)
                    
                    withContext(Dispatchers.Main) {
                        SubscriptionWidgetHelper.update2x2Views(views, info, clashRunning)
                        setupClickListeners(context, views)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                } catch (e: Exception) {
                    // Fall back to the cached info and running state
                    withContext(Dispatchers.Main) {
                        val cached = SubscriptionWidgetHelper.getCachedSubscriptionInfo(context)
                        // With nothing stored yet, the default false shows the service as stopped.
                        val clashRunning = SubscriptionWidgetHelper.getWidgetPrefs(context).getBoolean("is_running", false)
                        SubscriptionWidgetHelper.update2x2Views(views, cached, clashRunning)
                        setupClickListeners(context, views)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun setupClickListeners(context: Context, views: RemoteViews) {
            // Service Toggle Button
            val toggleIntent = Intent(context, SubscriptionWidget2x2Provider::class.java).apply {
                action = "com.belnovo.diodos.widget.2x2.SERVICE_TOGGLE"
            }
            // Android 12 and later require a mutability flag on PendingIntents, and
            // FLAG_UPDATE_CURRENT updates the extras of a matching PendingIntent that already
            // exists.
            val togglePendingIntent = PendingIntent.getBroadcast(context, 10, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_toggle_button, togglePendingIntent)

            // Open App Intent
            val appIntent = Intent(context, SubscriptionWidget2x2Provider::class.java).apply {
                action = "com.belnovo.diodos.widget.2x2.OPEN_APP"
            }
            val appPendingIntent = PendingIntent.getBroadcast(context, 11, appIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // A tap anywhere on the container sends a broadcast back to this provider, and
            // onReceive then starts the activity.
            views.setOnClickPendingIntent(R.id.widget_container, appPendingIntent)
        }
    }
}
