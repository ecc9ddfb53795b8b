/*
 * Describes one dashboard card. Its id, type, title and look are fixed, while subtitle, click
 * handler and data map are vars that can be changed on an existing instance.
 */
package com.belnovo.diodos.view

import android.view.View

/**
 * As a data class, equality includes the mutable fields, the lambda and the View, so changing
 * subtitle changes equals and hashCode.
 */
data class DashboardCard(
    val id: String,
    val type: CardType,
    val title: String,
    var subtitle: String? = null,
    val iconRes: Int? = null,
    val gradientBackground: String? = null,
    val isEnabled: Boolean = true,
    val customView: View? = null,
    var onClick: (() -> Unit)? = null,
    var data: Map<String, Any>? = null,
    val size: CardSize = CardSize.FULL_WIDTH
) {
    enum class CardType {
        OUTBOUND_MODE,          // 出站模式卡片
        NETWORK_STATS,          // 网络统计卡片
        TRAFFIC_CHART,          // 流量图表卡片
        SUBSCRIPTION_INFO,      // 订阅信息卡片
        IP_ADDRESS,            // IP地址卡片
        MEMORY_USAGE,          // 内存使用卡片
        ACTIVITY_RANKING,      // 活动排行卡片
        UPTIME,                // 运行时间卡片
        MEDIA_TEST,            // 流媒体卡片
        CONNECTIVITY_CHECK,    // 网络检测卡片
        PHOTO,                  // 照片卡片
        ROUTE_TRACE,            // 路由追踪卡片
        NETWORK_DETAIL,         // 网络详情卡片
        USAGE                   // 数据用量卡片
    }
    
    /**
     * size defaults to FULL_WIDTH when it is not given.
     */
    enum class CardSize {
        FULL_WIDTH,             // 占满全宽
        HALF_WIDTH              // 占半宽
    }
}
