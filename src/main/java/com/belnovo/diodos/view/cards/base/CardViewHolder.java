/*
 * Base RecyclerView holder for dashboard cards: subclasses fill the view from a DashboardCard,
 * while the holder carries delete and mode-change listeners that outside code may set.
 */
package com.belnovo.diodos.view.cards.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.view.DashboardCard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CardViewHolder extends RecyclerView.ViewHolder {
    /** Receives the card to delete and its position; set by DraggableCardAdapter on every bind. */
    public Function2<DashboardCard, Integer, Unit> deleteListener;
    public Function1<Boolean, Unit> modeChangeListener;

    /**
     * Installs a listener built from onClick on the whole card view, replacing any earlier click
     * listener on it.
     */
    public final void setOnClickListener(Function0 onClick) {
        this.itemView.setOnClickListener(v -> onClick.invoke());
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
