/*
 * Resolves display labels and icons for usage entries: app names come from the package manager
 * through an LRU cache, rule group icons are loaded through STUNClient, and node names are mapped
 * to region labels by the CustomRoutingCatalog region patterns.
 */
package com.belnovo.diodos.view.usage

import android.content.Context
import android.graphics.drawable.Drawable
import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.util.STUNClient

object UsageLabels {

    val groupPalette = intArrayOf(
        0xFFFF453A.toInt(), 0xFFFF9F0A.toInt(), 0xFF30D158.toInt(), 0xFF64D2FF.toInt(),
        0xFFBF5AF2.toInt(), 0xFFFFD60A.toInt(), 0xFFFF6482.toInt(), 0xFF5E5CE6.toInt(),
    )

    const val ICON_SITE =
        "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/Global.png"

    private val fixedGroupIcons by lazy {
        mapOf(
            "DIRECT" to CustomRoutingCatalog.ICON_DIRECT,
            "REJECT" to CustomRoutingCatalog.ICON_REJECT,
            "REJECT-DROP" to CustomRoutingCatalog.ICON_REJECT,
            "GLOBAL" to ICON_SITE,
        )
    }

    private val appLabels = android.util.LruCache<String, String>(128)

    /**
     * A failed lookup caches the package name itself as the label, so later calls for that package
     * skip the package manager.
     */
    fun appLabel(context: Context, pkg: String): String =
        appLabels.get(pkg) ?: runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg).also { appLabels.put(pkg, it) }

    /**
     * 规则分组图标：订阅分组有自身图标用它，否则查内置表；
     * 都没有时改用「节点选择」图标
     */
    suspend fun groupIcon(context: Context, name: String): Drawable? {
        val icon = CustomRoutingCatalog.services.find { it.name == name }?.icon
            ?: fixedGroupIcons[name]
        // The key passed to load is the group name when an icon was found; otherwise every
        // iconless group passes the same 节点选择 key and URL.
        val (key, url) = if (icon != null) name to icon
        else "节点选择" to CustomRoutingCatalog.ICON_SELECT
        return STUNClient.load(context, key, url)
    }

    /** 节点图标来源；命中 CustomRoutingCatalog 区域规则时名字换成「区域节点」，图标用对应图标 */
    fun nodeIconSource(proxyName: String): Pair<String, String?> = when {
        // DIRECT and REJECT prefixes are checked first, so those names never reach region
        // matching.
        proxyName.equals("DIRECT", ignoreCase = true) ->
            "DIRECT" to CustomRoutingCatalog.ICON_DIRECT
        proxyName.startsWith("REJECT", ignoreCase = true) ->
            "REJECT" to CustomRoutingCatalog.ICON_REJECT
        else -> {
            // The first region whose pattern occurs anywhere in the name wins, so list order
            // decides overlaps, and a name matching no pattern falls to 其他地区.
            val region = CustomRoutingCatalog.regions.firstOrNull {
                java.util.regex.Pattern.compile(it.pattern).matcher(proxyName).find()
            }
            if (region != null) "${region.name}节点" to region.icon
            else "其他地区" to CustomRoutingCatalog.ICON_OTHER_REGION
        }
    }
}
