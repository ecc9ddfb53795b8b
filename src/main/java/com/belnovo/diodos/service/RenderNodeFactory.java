/*
 * Makes the highlight render node of the liquid segment lens (RenderNode exists from API 29).
 */
package com.belnovo.diodos.service;

import android.graphics.RenderNode;

public final class RenderNodeFactory {
    public static RenderNode create() {
        return new RenderNode("LiquidSegmentHighlight");
    }
}
