/*
 * Dashboard card that tests whether streaming and AI services can be reached through the current
 * proxy. Its pager shows one page per service; the test button runs MediaTestManager for the page
 * shown, and the status line reports the result of that page's last test. The card has one size,
 * half width.
 */
package com.belnovo.diodos.view.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.DashboardCard;
import com.belnovo.diodos.view.cards.base.BaseCard;
import com.belnovo.diodos.view.cards.base.CardViewHolder;

public final class MediaTestCard implements BaseCard {

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_media_test, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public CardViewHolder createViewHolder(View view) {
        return new MediaTestCard$MediaTestCardViewHolder(view);
    }

    @Override
    public int sizeVariantCount() {
        return 1;
    }

    @Override
    public void presetSize(int variant, Context context, String cardId) {
    }

    @Override
    public DashboardCard.CardSize savedCardSize(Context context, String cardId, DashboardCard.CardSize size) {
        return DashboardCard.CardSize.HALF_WIDTH;
    }

    @Override
    public DashboardCard.CardSize cardSizeFor(int variant, DashboardCard.CardSize size) {
        return DashboardCard.CardSize.HALF_WIDTH;
    }

    @Override
    public String sizeVariantName(Context context, int variant) {
        return null;
    }
}
