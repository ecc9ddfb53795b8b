/*
 * Fills the routing card of the connection detail sheet: the matched rule with its payload, and
 * the proxy chain from the selected group to the node that carried the connection.
 */
package com.belnovo.diodos.activity

import android.content.Context
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionMetadata
import com.belnovo.diodos.view.sheet.GroupedSheet

class ProtocolCard(
    private val ctx: Context,
    private val info: ConnectionInfo,
    private val metadata: ConnectionMetadata,
    private val notAvailable: String,
) : (GroupedSheet.Card) -> Unit {

    override fun invoke(card: GroupedSheet.Card) {
        // "MATCH" with no payload stays "MATCH"; "DomainSuffix" with "example.com" gives
        // "DomainSuffix(example.com)".
        val rule = info.rule.ifEmpty { notAvailable } +
            info.rulePayload.takeIf { it.isNotEmpty() }?.let { "($it)" }.orEmpty()
        card.row(ctx.getString(R.string.rule), rule)
        // The core lists chains from the node outwards, so they are reversed to read group → node.
        card.row(ctx.getString(R.string.proxy_node),
            info.chains.reversed().joinToString(" → ").ifEmpty { metadata.specialProxy.ifEmpty { notAvailable } })
    }
}
