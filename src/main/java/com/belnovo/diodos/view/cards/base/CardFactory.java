/*
 * Turns a dashboard card type into the card object that builds and sizes its view, so callers work
 * only through the BaseCard interface.
 */
package com.belnovo.diodos.view.cards.base;

import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.view.DashboardCard;
import com.belnovo.diodos.view.cards.ActivityRankingCard;
import com.belnovo.diodos.view.cards.ConnectivityCheckCard;
import com.belnovo.diodos.view.cards.IpAddressCard;
import com.belnovo.diodos.view.cards.MediaTestCard;
import com.belnovo.diodos.view.cards.MemoryUsageCard;
import com.belnovo.diodos.view.cards.NetworkDetailCard;
import com.belnovo.diodos.view.cards.NetworkStatsCard;
import com.belnovo.diodos.view.cards.OutboundModeCard;
import com.belnovo.diodos.view.cards.PhotoCard;
import com.belnovo.diodos.view.cards.RouteTraceCard;
import com.belnovo.diodos.view.cards.SubscriptionInfoCard;
import com.belnovo.diodos.view.cards.TrafficChartCard;
import com.belnovo.diodos.view.cards.UptimeCard;
import com.belnovo.diodos.view.cards.UsageCard;

public abstract class CardFactory {

    /**
     * Returns a new card on every call, with no caching, so two calls for OUTBOUND_MODE give two
     * distinct OutboundModeCard objects; each of the fourteen listed types maps to exactly one
     * card class.
     */
    public static BaseCard getCard(DashboardCard.CardType cardType) {
        // Switching on a null cardType throws NullPointerException before any case is tried, so
        // callers must pass a real type.
        switch (cardType) {
            case OUTBOUND_MODE: {
                return new OutboundModeCard();
            }
            case NETWORK_STATS: {
                return new NetworkStatsCard();
            }
            case TRAFFIC_CHART: {
                return new TrafficChartCard();
            }
            case SUBSCRIPTION_INFO: {
                return new SubscriptionInfoCard();
            }
            case IP_ADDRESS: {
                return new IpAddressCard();
            }
            case MEMORY_USAGE: {
                return new MemoryUsageCard();
            }
            case ACTIVITY_RANKING: {
                return new ActivityRankingCard();
            }
            case CONNECTIVITY_CHECK: {
                return new ConnectivityCheckCard();
            }
            case PHOTO: {
                return new PhotoCard();
            }
            case ROUTE_TRACE: {
                return new RouteTraceCard();
            }
            case NETWORK_DETAIL: {
                return new NetworkDetailCard();
            }
            case USAGE: {
                return new UsageCard();
            }
            case UPTIME: {
                return new UptimeCard();
            }
            case MEDIA_TEST: {
                return new MediaTestCard();
            }
        }
        // Only reached when the type matches none of the cases above, for example a constant added
        // to CardType without a case here; the caller then gets a NoWhenBranchMatchedException instead of a
        // card.
        throw new NoWhenBranchMatchedException();
    }

}
