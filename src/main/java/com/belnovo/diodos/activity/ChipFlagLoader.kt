/*
 * Loads a region's flag icon inside a coroutine scope, caches it under the given key and hands it
 * to the activity to apply to the chip. A null drawable leaves both the cache and the chip
 * untouched.
 */
package com.belnovo.diodos.activity

import android.graphics.drawable.Drawable
import android.widget.TextView
import com.belnovo.diodos.converter.RoutingRegion
import com.belnovo.diodos.util.STUNClient
import kotlinx.coroutines.CoroutineScope

class ChipFlagLoader(
    private val region: RoutingRegion,
    private val activity: CustomRoutingActivity,
    private val key: String,
    private val chip: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The icon name is the region name with a fixed suffix, so a region named "A" loads as
        // "A节点".
        val flagIconName = "${region.name}节点"
        val drawable = STUNClient.load(
            context = activity.applicationContext,
            id = flagIconName,
            url = region.icon
        )
        finish(drawable)
    }

    private fun finish(d: Drawable?) {
        d ?: return
        activity.iconCache[key] = d
        activity.applyChipFlag(chip, d)
    }
}
