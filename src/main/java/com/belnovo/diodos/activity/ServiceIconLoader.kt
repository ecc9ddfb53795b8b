/*
 * Runs as a suspend function inside a coroutine scope and loads the service's icon using its name
 * and icon URL. When a drawable comes back, finish stores it and then asks the activity to redraw
 * its summary. A null drawable stops before both steps.
 */
package com.belnovo.diodos.activity

import android.graphics.drawable.Drawable
import com.belnovo.diodos.converter.RoutingService
import com.belnovo.diodos.util.STUNClient
import kotlinx.coroutines.CoroutineScope

/**
 * 预加载 [RoutingService] 的图标，以服务 id 为键写入缓存后刷新摘要。
 */
class ServiceIconLoader(
    private val activity: CustomRoutingActivity,
    private val service: RoutingService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val drawable = STUNClient.load(
            context = activity.applicationContext,
            id = service.name,
            url = service.icon
        )
        finish(drawable, service)
    }

    private fun finish(drawable: Drawable?, service: RoutingService) {
        drawable ?: return
        activity.iconCache[service.id] = drawable
        // This comes after the cache write, so anything the summary reads from the cache by this
        // id already holds the new icon.
        activity.refreshSummary()
    }
}
