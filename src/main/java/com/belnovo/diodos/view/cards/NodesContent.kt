/*
 * Builds the rows for the node usage ranking card. load asks the repository for a ranking over the
 * card's range up to now, drops DIRECT and REJECT-prefixed outbounds, and keeps the first ten,
 * labelling each through UsageLabels.nodeIconSource. sample returns fixed rows for previews.
 */
package com.belnovo.diodos.view.cards

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.view.usage.UsageLabels
import com.belnovo.diodos.view.usage.UsageMiniRankView.Row

/**
 * 节点排行：按用量取前 10 个节点，排除 DIRECT 与以 REJECT 开头的出站。
 */
class NodesContent : MiniRankContent() {

    override val title = R.string.usage_card_nodes
    override val icon = R.drawable.ic_usage_node

    override suspend fun load(repository: UsageRepository, now: Long): List<Row> {
        val start = range.start(now)
        val end = now + 1
        // Filtering runs before take(10), so excluded outbounds never use up any of the ten slots.
        // The REJECT match ignores case, while DIRECT must match exactly.
        val ranked = repository.ranking(4, 12, start, end)
            .filter { it.name != "DIRECT" && !it.name.startsWith("REJECT", true) }
            .take(10)
        return ranked.map {
            val (text, flag) = UsageLabels.nodeIconSource(it.name)
            val (iconText, iconFlag) = UsageLabels.nodeIconSource(it.name)
            Row(it.name, it.total, iconFlag?.let { url -> STUNClient.load(context, iconText, url) }, iconUrl = flag, iconKey = text)
        }
    }

    /** 示例节点及其用量（MB），标签由 nodeIconSource 解析。 */
    override fun sample(): List<Row> = listOf(
        "香港 IEPL 01" to 1352L, "东京 02" to 727L, "洛杉矶 03" to 594L,
        "新加坡 01" to 410L, "台北 02" to 288L, "首尔 01" to 153L,
        "香港 IEPL 02" to 120L, "大阪 01" to 86L, "伦敦 01" to 41L,
        "法兰克福 02" to 18L,
    ).map { (name, mb) ->
        val (text, flag) = UsageLabels.nodeIconSource(name)
        // shl 20 turns megabytes into bytes: 1352 MB becomes 1352 × 1,048,576 = 1,417,674,752.
        Row(name, mb shl 20, null, iconUrl = flag, iconKey = text)
    }
}
