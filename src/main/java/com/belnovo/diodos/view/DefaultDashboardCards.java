/*
 * Builds the dashboard's card descriptors: a short default set, and the full set that can be
 * chosen from. Each call makes new DashboardCard objects with fixed ids, types, localized titles
 * and subtitles, and gradient background names. Several cards get their width from a value read
 * per call through a helper, keyed by the card id. For those, a value of 1 means HALF_WIDTH and
 * anything else means FULL_WIDTH. The photo and usage cards instead pass their value to their own
 * card class to map it to a size.
 */
package com.belnovo.diodos.view;

import android.content.Context;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.cards.ConnectivityCheckCard;
import com.belnovo.diodos.view.cards.PhotoCard;
import com.belnovo.diodos.view.cards.UsageCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.ExceptionsMergedKt;
import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

/**
 * Only static members are used; the class holds no instance state.
 */
public abstract class DefaultDashboardCards {
    
    /**
     * 获取默认的卡片列表
     */
    public static List<DashboardCard> getDefaultCards(Context context) {
        // A new list is made on each call, so a caller can change it without affecting later
        // results. The outbound_mode and traffic_chart sizes are read again every time, while
        // network_stats passes null as its size.
        List<DashboardCard> cards = new ArrayList<>();
        
        // 出站模式切换卡片
        cards.add(new DashboardCard(
                "outbound_mode",
                DashboardCard.CardType.OUTBOUND_MODE,
                context.getString(R.string.outbound_mode),
                context.getString(R.string.rule_mode),
                null,
                null,
                true,
                null,
                null,
                null,
                ByteStreamsMergedKt.savedVariant(context, "outbound_mode") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // 网络统计卡片
        cards.add(new DashboardCard(
                "network_stats",
                DashboardCard.CardType.NETWORK_STATS,
                context.getString(R.string.network_stats),
                context.getString(R.string.proxy_node),
                null,
                "bg_gradient_pink",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // 流量图卡片
        cards.add(new DashboardCard(
                "traffic_chart",
                DashboardCard.CardType.TRAFFIC_CHART,
                context.getString(R.string.network_speed),
                "",
                null,
                "bg_gradient_green",
                true,
                null,
                null,
                null,
                ResultMergedKt.savedTrafficVariant(context, "traffic_chart") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // Returns exactly three cards in this order: outbound_mode, network_stats, traffic_chart.
        return cards;
    }
    
    
    /**
     * 用量卡片的 ID
     */
    public static final Set<String> USAGE_CARD_IDS = Collections.singleton("usage");
    
    /**
     * 获取所有可用的卡片（包括默认和未添加的）
     */
    public static ArrayList<DashboardCard> getAllAvailableCards(Context context) {
        // The first three entries repeat getDefaultCards field for field, so changing a default
        // card means editing both methods to keep them the same. No filtering against cards
        // already in use happens here; all fourteen cards come back on every call.
        ArrayList<DashboardCard> cards = new ArrayList<>();
        
        // 添加默认卡片
        cards.add(new DashboardCard(
                "outbound_mode",
                DashboardCard.CardType.OUTBOUND_MODE,
                context.getString(R.string.outbound_mode),
                context.getString(R.string.rule_mode),
                null,
                null,
                true,
                null,
                null,
                null,
                ByteStreamsMergedKt.savedVariant(context, "outbound_mode") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));
        // network_stats is the only card in this method with a null size argument. It also passes
        // 2000, where the cards after outbound_mode pass 976.
        cards.add(new DashboardCard(
                "network_stats",
                DashboardCard.CardType.NETWORK_STATS,
                context.getString(R.string.network_stats),
                context.getString(R.string.proxy_node),
                null,
                "bg_gradient_pink",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.FULL_WIDTH
        ));
        // traffic_chart reads its value through ResultKt.savedVariant$1, while outbound_mode uses
        // ByteStreamsKt.savedVariant. Each card uses its own helper with its own id as the key.
        cards.add(new DashboardCard(
                "traffic_chart",
                DashboardCard.CardType.TRAFFIC_CHART,
                context.getString(R.string.network_speed),
                "",
                null,
                "bg_gradient_green",
                true,
                null,
                null,
                null,
                ResultMergedKt.savedTrafficVariant(context, "traffic_chart") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // 订阅信息
        cards.add(new DashboardCard(
                "subscription_info",
                DashboardCard.CardType.SUBSCRIPTION_INFO,
                context.getString(R.string.subscription_info),
                context.getString(R.string.traffic_and_time),
                null,
                "bg_gradient_orange",
                true,
                null,
                null,
                null,
                ByteStreamsMergedKt.savedSubscriptionVariant(context, "subscription_info") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // IP 地址
        cards.add(new DashboardCard(
                "ip_address",
                DashboardCard.CardType.IP_ADDRESS,
                context.getString(R.string.ip_address),
                context.getString(R.string.retrieving),
                null,
                "bg_gradient_blue_purple",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.HALF_WIDTH
        ));
        
        // 内存使用
        cards.add(new DashboardCard(
                "memory_usage",
                DashboardCard.CardType.MEMORY_USAGE,
                context.getString(R.string.memory_usage),
                context.getString(R.string.other),
                null,
                "bg_gradient_blue_purple",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.HALF_WIDTH
        ));
        
        // 访问排行
        cards.add(new DashboardCard(
                "activity_ranking",
                DashboardCard.CardType.ACTIVITY_RANKING,
                context.getString(R.string.activity_ranking),
                context.getString(R.string.traffic_forwarded).replace("%s", ""),
                null,
                "bg_gradient_deep_blue",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.FULL_WIDTH
        ));
        
        // 运行时间
        cards.add(new DashboardCard(
                "uptime",
                DashboardCard.CardType.UPTIME,
                context.getString(R.string.uptime),
                context.getString(R.string.stopped),
                null,
                "bg_gradient_cyan_teal",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.HALF_WIDTH
        ));

        // Like ip_address, memory_usage and uptime above, media_test has a fixed HALF_WIDTH size,
        // and activity_ranking is fixed at FULL_WIDTH; none of these reads a value. The
        // activity_ranking subtitle removes every "%s" from the traffic_forwarded template, so a
        // template "A %s" becomes "A ".
        cards.add(new DashboardCard(
                "media_test",
                DashboardCard.CardType.MEDIA_TEST,
                context.getString(R.string.media_test_card),
                context.getString(R.string.media_test),
                null,
                "bg_gradient_cyan_teal",
                true,
                null,
                null,
                null,
                DashboardCard.CardSize.HALF_WIDTH
        ));

        // connectivity_check has an empty subtitle. Its value comes from
        // ConnectivityCheckCard.Companion.savedVariant, where 1 means HALF_WIDTH and anything else
        // means FULL_WIDTH.
        cards.add(new DashboardCard(
                "connectivity_check",
                DashboardCard.CardType.CONNECTIVITY_CHECK,
                context.getString(R.string.connectivity_check),
                "",
                null,
                "bg_gradient_blue",
                true,
                null,
                null,
                null,
                ConnectivityCheckCard.Companion.savedVariant(context, "connectivity_check") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));

        // A new PhotoCard is made just to turn the value from ResultKt.savedVariant into a size;
        // HALF_WIDTH is passed as the second argument.
        cards.add(new DashboardCard(
                "photo",
                DashboardCard.CardType.PHOTO,
                context.getString(R.string.photo_card),
                "",
                null,
                "bg_gradient_purple",
                true,
                null,
                null,
                null,
                new PhotoCard().cardSizeFor(ResultMergedKt.savedPhotoVariant(context, "photo"),
                        DashboardCard.CardSize.HALF_WIDTH)
        ));

        // route_trace reads through ExceptionsKt.savedVariant$1, where 1 means HALF_WIDTH and
        // anything else means FULL_WIDTH.
        cards.add(new DashboardCard(
                "route_trace",
                DashboardCard.CardType.ROUTE_TRACE,
                context.getString(R.string.route_trace),
                "",
                null,
                "bg_gradient_ocean",
                true,
                null,
                null,
                null,
                ExceptionsMergedKt.savedTraceVariant(context, "route_trace") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));

        // network_detail uses ExceptionsKt.savedVariant, not the $1 variant that route_trace uses,
        // with the same rule of 1 for half and anything else for full.
        cards.add(new DashboardCard(
                "network_detail",
                DashboardCard.CardType.NETWORK_DETAIL,
                context.getString(R.string.network_detail_card),
                "",
                null,
                "bg_gradient_cyan_teal",
                true,
                null,
                null,
                null,
                ExceptionsMergedKt.savedNetworkDetailVariant(context, "network_detail") == 1
                        ? DashboardCard.CardSize.HALF_WIDTH
                        : DashboardCard.CardSize.FULL_WIDTH
        ));

        // The id "usage" is the single entry in USAGE_CARD_IDS. Its size comes from
        // UsageCard.cardSizeFor, given UsageCard.Companion.variantOf, and like outbound_mode it
        // has no background name.
        cards.add(new DashboardCard(
                "usage",
                DashboardCard.CardType.USAGE,
                context.getString(R.string.usage_title),
                "",
                null,
                null,
                true,
                null,
                null,
                null,
                new UsageCard().cardSizeFor(
                        UsageCard.Companion.variantOf(context, "usage"),
                        DashboardCard.CardSize.HALF_WIDTH
                )
        ));

        // The list order here is the order in which callers receive the cards.
        return cards;
    }

}
