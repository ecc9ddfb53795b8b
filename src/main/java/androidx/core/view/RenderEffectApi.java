/*
 * The API 31 call that the first commit reaches through a holder: applies a RenderEffect (or
 * clears it with null) on a RenderNode.
 */
package androidx.core.view;

import android.graphics.RenderEffect;
import android.graphics.RenderNode;

public final class RenderEffectApi {
    private RenderEffectApi() {
    }

    public static boolean setRenderEffect(RenderNode node, RenderEffect effect) {
        return node.setRenderEffect(effect);
    }
}
