/*
 * Rebuilds the custom routing icon stack from the given services. Each service name is paired with
 * its icon from RoutingIcons.cached, and the view's items are replaced in list order.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.converter.RoutingService
import com.belnovo.diodos.util.RoutingIcons
import com.belnovo.diodos.view.RoutingIconStackView

/**
 * 刷新自定义路由摘要信息
 */
internal suspend fun SubscriptionConverterActivity.refreshCustomRoutingSummaryCoroutine(services: ArrayList<RoutingService>) {
    val items = services.map { service ->
        val icon = RoutingIcons.load(applicationContext, service.name, service.icon)
        RoutingIconStackView.Item(service.name, icon)
    }
    customRoutingIcons.setItems(items)
}
