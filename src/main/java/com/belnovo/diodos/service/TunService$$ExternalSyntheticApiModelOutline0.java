/*
 * Makes the two render nodes of the liquid switch lens, its body and its highlight (RenderNode
 * exists from API 29).
 */
package com.belnovo.diodos.service;

import android.graphics.RenderNode;

public final class TunService$$ExternalSyntheticApiModelOutline0 {
    public static RenderNode m$2() {
        return new RenderNode("LiquidSwitch");
    }

    public static RenderNode m$3() {
        return new RenderNode("LiquidSwitchHighlight");
    }
}
