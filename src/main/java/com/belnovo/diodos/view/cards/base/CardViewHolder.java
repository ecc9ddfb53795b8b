/*
 * Base RecyclerView holder for dashboard cards: subclasses fill the view from a DashboardCard,
 * while the holder carries delete and mode-change listeners that outside code may set.
 */
package com.belnovo.diodos.view.cards.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.activity.UsageActivity$$ExternalSyntheticLambda11;
import com.belnovo.diodos.util.ApplicationKt$$ExternalSyntheticLambda3;
import com.belnovo.diodos.view.DashboardCard;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt__StringsKt$$ExternalSyntheticLambda0;

public abstract class CardViewHolder extends RecyclerView.ViewHolder {
    public StringsKt__StringsKt$$ExternalSyntheticLambda0 deleteListener;
    public ApplicationKt$$ExternalSyntheticLambda3 modeChangeListener;

    /**
     * Installs a listener built from onClick on the whole card view, replacing any earlier click
     * listener on it.
     */
    public final void setOnClickListener(Function0 onClick) {
        this.itemView.setOnClickListener(new UsageActivity$$ExternalSyntheticLambda11(4, onClick));
    }

    /**
     * Empty by default, so cards without preview sizing ignore the call.
     */
    public void applyPreviewSize(int sizeIndex) {
    }

    public abstract void bind(DashboardCard dashboardCard, boolean reducedMotion);

    public CardViewHolder(View view) {
        super(view);
    }
}
