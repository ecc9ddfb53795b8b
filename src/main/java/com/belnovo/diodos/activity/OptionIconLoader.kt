/*
 * Loads one option's icon by name and URL inside a coroutine and caches it under the key. It then
 * shows the icon in the image view and hides the text placeholder. A null result keeps the
 * placeholder showing and leaves the cache unchanged.
 */
package com.belnovo.diodos.activity

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.diodos.util.STUNClient
import kotlinx.coroutines.CoroutineScope

class OptionIconLoader(
    private val activity: CustomRoutingActivity,
    private val name: String,
    private val url: String,
    private val key: String,
    private val icon: ImageView,
    private val placeholder: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val d = STUNClient.load(activity.applicationContext, name, url)
        finish(d)
    }

    private fun finish(drawable: Drawable?) {
        drawable ?: return
        activity.iconCache[key] = drawable
        // 套用独立的可变副本，避免与缓存中的实例共享状态；拿不到副本时退回原实例
        val mutable = drawable.constantState
            ?.newDrawable(activity.resources)
            ?.mutate()
            ?: drawable
        this.icon.setImageDrawable(mutable)
        this.icon.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout, so the view
        // beside it does not shift.
        this.placeholder.visibility = View.INVISIBLE
    }
}
