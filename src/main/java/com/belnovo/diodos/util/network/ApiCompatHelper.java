/*
 * Forwards two platform calls unchanged: the accessibility traversal order on a node, and the
 * underlying-network list on the tunnel service. No state is kept, so the calls may come in any
 * order.
 */
package com.belnovo.diodos.util.network;

import android.net.Network;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.belnovo.diodos.service.TunService;

/** Thin static wrappers around platform calls. */
public abstract class ApiCompatHelper {

    /** Tells accessibility services to traverse {@code node} after {@code view}. */
    public static void setTraversalAfter(
            View view,
            AccessibilityNodeInfo node
    ) {
        node.setTraversalAfter(view);
    }

    /** Declares the networks that carry the VPN's traffic. */
    public static void setUnderlyingNetworks(
            TunService service,
            Network[] networks
    ) {
        service.setUnderlyingNetworks(networks);
    }
}
