/*
 * Contract every dashboard card implements: building its view and matching view holder, and
 * describing the size variants it offers, including reading a saved size and mapping a variant
 * index to a card size.
 */
package com.belnovo.diodos.view.cards.base;

import android.content.Context;
import android.view.View;

import com.belnovo.diodos.view.DashboardCard;

public interface BaseCard {

    View createView(Context context);

    CardViewHolder createViewHolder(View view);

    int sizeVariantCount();

    void presetSize(int i, Context context, String str);

    DashboardCard.CardSize savedCardSize(Context context,
                                          String name,
                                          DashboardCard.CardSize defaultSize);

    DashboardCard.CardSize cardSizeFor(int variantIndex,
                                        DashboardCard.CardSize fallback);

    String sizeVariantName(Context context, int index);
}
