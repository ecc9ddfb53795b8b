/*
 * Last RenderEffect that LiquidNavigationBubbleView built for a dock or bubble, with the bounds and
 * progress it was built for; the effect is reused while both match. The field names follow the
 * callers, which read the effect as context, the bounds as container and the progress as density.
 */
package com.belnovo.diodos.view

import android.graphics.RectF

class LiquidEffectCache {
    var context: Any? = null
    val container: Any = RectF()
    var density: Float = Float.NaN
}
