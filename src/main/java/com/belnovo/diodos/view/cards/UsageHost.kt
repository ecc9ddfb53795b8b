/*
 * What a usage card page needs from the card that shows it: the ink colours to draw with (primary
 * and text colour) and a place for its meta text. UsageCardHolder is the host.
 */
package com.belnovo.diodos.view.cards

interface UsageHost {
    val ink: () -> Pair<Int, Int>

    fun showMeta(text: String?)
}
