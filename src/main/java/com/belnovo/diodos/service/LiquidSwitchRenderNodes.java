/*
 * Makes the two render nodes of the liquid switch lens, its body and its highlight (RenderNode
 * exists from API 29).
 */
package com.belnovo.diodos.service;

import android.graphics.RenderNode;

public final class LiquidSwitchRenderNodes {
    public static RenderNode makeLiquidSwitchNode() {
        return new RenderNode("LiquidSwitch");
    }

    public static RenderNode makeLiquidSwitchHighlightNode() {
        return new RenderNode("LiquidSwitchHighlight");
    }
}
