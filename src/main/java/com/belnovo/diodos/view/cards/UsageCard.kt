/*
 * UsageCard makes a dashboard card with one size variant for each entry in PAGES. The chosen
 * variant index is kept in shared preferences, and any index is clamped to the bounds of PAGES
 * before use. Each variant's page sets the card's title and decides whether it is half or full
 * width. presetSize writes the index, and variantOf reads it back for savedCardSize.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder

/**
 * Ücretsiz / local istatistik kartı. Kendi kaydırmalı sayfalarını içerir.
 */
class UsageCard : BaseCard {

    override fun createView(context: Context): View =
        LayoutInflater.from(context).inflate(R.layout.card_usage, null, false)

    override fun createViewHolder(view: View): CardViewHolder = UsageCardHolder(view)

    override fun sizeVariantCount() = PAGES.size

    /**
     * A fresh page is built only to read its title resource; with eight pages, index 9 is clamped
     * to 7.
     */
    override fun sizeVariantName(context: Context, index: Int): String =
        context.getString(PAGES[index.coerceIn(0, PAGES.size - 1)]().title)

    /**
     * Width comes only from the page's half flag, so every index maps to HALF_WIDTH or FULL_WIDTH.
     */
    override fun cardSizeFor(index: Int, fallback: DashboardCard.CardSize): DashboardCard.CardSize =
        if (PAGES[index.coerceIn(0, PAGES.size - 1)]().half) DashboardCard.CardSize.HALF_WIDTH
        else DashboardCard.CardSize.FULL_WIDTH

    /**
     * When nothing has been stored, variantOf returns 0, so the first page's width is used.
     */
    override fun savedCardSize(context: Context, key: String, fallback: DashboardCard.CardSize): DashboardCard.CardSize =
        cardSizeFor(variantOf(context, key), fallback)

    override fun presetSize(index: Int, context: Context, key: String) {
        // A key containing '#' gets its own "variant@key" entry, while all other keys share one
        // "variant" entry. The index is stored unclamped, and variantOf clamps it when it is read.
        context.getSharedPreferences("usage_card_prefs", 0).edit()
            .putInt(if (key.contains('#')) "variant@$key" else "variant", index).apply()
    }

    companion object {
        /**
         * These are factories, so each lookup creates a new page object. The list position is the
         * variant index, and GRADIENTS follows the same order.
         */
        val PAGES: List<() -> UsageCardContent> = listOf(
            { MonthWideContent() },
            { TodayContent() },
            { MonthContent() },
            { TrendContent() },
            { DestinationsContent() },
            { AppsContent() },
            { NodesContent() },
            { HeatmapContent() }
        )

        /** Sayfa kimliğine göre kaydedilmiş varyantı oku (boyut seçicide kullanılır). */
        fun variantOf(context: Context, key: String): Int =
            context.getSharedPreferences("usage_card_prefs", 0)
                .getInt(if (key.contains('#')) "variant@$key" else "variant", 0)
                .coerceIn(0, PAGES.size - 1)

        /** Sayfa başına yumuşak arka plan; PAGES ile aynı sırada. */
        val GRADIENTS = listOf(
            "bg_gradient_orange",
            "bg_gradient_blue_purple",
            "bg_gradient_orange",
            "bg_gradient_green",
            "bg_gradient_ocean",
            "bg_gradient_purple",
            "bg_gradient_pink",
            "bg_gradient_blue"
        )
    }
}
