/*
 * Suspending loader that fetches an icon through STUNClient.load, stores it in iconCache under
 * cacheKey, and shows it through bindIconShowImage. A null load returns early and leaves the views
 * untouched.
 */
package com.belnovo.diodos.activity

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.util.STUNClient

suspend fun CustomRoutingActivity.bindIconLoad(
    groupName: String,
    url: String,
    cacheKey: String,
    image: ImageView,
    monogram: TextView,
    box: FrameLayout,
    surface: Int
) {
    val icon = STUNClient.load(applicationContext, groupName, url) ?: return
    iconCache.put(cacheKey, icon)
    // Show a mutable copy rather than the cached drawable itself.
    val themed = icon.constantState?.newDrawable(resources)?.mutate() ?: icon
    bindIconShowImage(image, monogram, box, this, surface, themed)
    // The summary is redrawn only when cacheKey names a catalog service.
    if (CustomRoutingCatalog.servicesById[cacheKey] != null) refreshSummary()
}

/** bindIcon's showImage: the image shown, the monogram hidden and the box redrawn in [surface]. */
private fun bindIconShowImage(
    image: ImageView,
    monogram: TextView,
    box: FrameLayout,
    activity: CustomRoutingActivity,
    surface: Int,
    drawable: Drawable
) {
    image.setImageDrawable(drawable)
    image.visibility = View.VISIBLE
    monogram.visibility = View.INVISIBLE
    box.background = GradientDrawable().apply {
        cornerRadius = activity.dp(10).toFloat(); setColor(surface)
    }
}
