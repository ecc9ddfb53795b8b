/*
 * Fills a mini ranking card with per-app data usage. load asks the repository for a ranking over
 * the card's range up to now, turns each row's package name into a readable label, and uses the
 * app's icon or the package manager's default activity icon. sample builds fixed rows from
 * megabyte figures converted to bytes.
 */
package com.belnovo.diodos.view.cards

import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.manager.AppIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageLabels
import com.belnovo.diodos.view.usage.UsageMiniRankView

/** Top apps by data usage for the current range. */
class AppsContent : MiniRankContent() {
    override val title = R.string.usage_card_apps
    override val icon = R.drawable.ic_usage_apps

    /**
     * The window starts at range.start(now); range and context come from MiniRankContent. Icons
     * load synchronously, one lookup per row.
     */
    override suspend fun load(repository: UsageRepository, now: Long) =
        repository.ranking(3, 10, range.start(now), now + 1).map { row ->
            UsageMiniRankView.Row(
                label = UsageLabels.appLabel(context, row.name),
                value = row.total,
                icon = AppIconManager.getInstance(context).getAppIconByPackageSync(row.name)
                    ?: context.packageManager.defaultActivityIcon,
                appIcon = true)
        }

    // Sample apps; when an app isn't installed, the logo of the routing service with the
    // matching name stands in, otherwise the default activity icon.
    override fun sample(): List<UsageMiniRankView.Row> = listOf(
        Triple("com.google.android.youtube", "YouTube", "YouTube") to 1239,
        Triple("org.telegram.messenger", "Telegram", "Telegram") to 430,
        Triple("com.android.chrome", "Chrome", "Google") to 379,
        Triple("com.spotify.music", "Spotify", "Spotify") to 212,
        Triple("com.twitter.android", "X", "X") to 160,
        Triple("com.instagram.android", "Instagram", "Meta") to 128,
        Triple("com.github.android", "GitHub", "GitHub") to 74,
        Triple("com.discord", "Discord", "Discord") to 51,
        Triple("com.openai.chatgpt", "ChatGPT", "ChatGPT") to 33,
        Triple("com.android.vending", "Google Play", "Google") to 21)
        .map { (app, mb) ->
            val (pkg, label, service) = app
            val drawable = AppIconManager.getInstance(context).getAppIconByPackageSync(pkg)
            // Both lookups run for every sample, even when an installed icon is found. The service
            // must match a catalog name exactly, and the first match wins.
            val brand = CustomRoutingCatalog.services.firstOrNull { it.name == service }
            when {
                // An installed app's own icon takes priority. mb shl 20 multiplies by 1,048,576,
                // so 1239 becomes 1,299,185,664 bytes.
                drawable != null -> UsageMiniRankView.Row(
                    label = label,
                    value = mb.toLong() shl 20,
                    icon = drawable,
                    appIcon = true)
                // This row carries the service's icon address and name instead of a drawable, so
                // the service logo is loaded for it.
                brand != null -> UsageMiniRankView.Row(
                    label = label,
                    value = mb.toLong() shl 20,
                    iconUrl = brand.icon,
                    iconKey = brand.name)
                else -> UsageMiniRankView.Row(
                    label = label,
                    value = mb.toLong() shl 20,
                    icon = context.packageManager.defaultActivityIcon,
                    appIcon = true)
            }
        }
}
