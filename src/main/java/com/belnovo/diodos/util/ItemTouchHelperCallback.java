/*
 * Drives drag-to-reorder for a ProvidersAdapter. A long press starts a vertical drag, and each
 * move step reorders the adapter's providers list in place. Each step then reports a copy of the
 * new order through trafficManager. Swiping is off. A dragged item is dimmed to 0.8 alpha until
 * clearView restores full opacity.
 */
package com.belnovo.diodos.util;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.adapter.ProvidersAdapter;
import com.belnovo.diodos.model.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    public final ProvidersAdapter adapter;

    public ItemTouchHelperCallback(ProvidersAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean isLongPressDragEnabled() { return true; }
    @Override
    public final boolean isItemViewSwipeEnabled() { return false; }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up and down only; the swipe flags are 0.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // The cast requires adapter.providers to be an ArrayList, which is then changed in place.
        ArrayList providersList = (ArrayList) this.adapter.providers;

        // Adjacent swaps move the item one step at a time while the others keep their order. From
        // 1 to 3 swaps (1,2) then (2,3), leaving the item at 3 and the old items 2 and 3 at 1 and
        // 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(providersList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(providersList, i, i - 1);
            }
        }
        this.adapter.notifyItemMoved(fromPosition, toPosition);

        // After moving, update the data source externally
        List finalList = CollectionsKt.toList(providersList);
        // toList passes a separate list, so later drag steps don't change what trafficManager
        // already received. Returning true tells ItemTouchHelper the move happened.
        ((Function1) this.adapter.trafficManager).invoke(finalList);
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        ArrayList providersList = (ArrayList) this.adapter.providers;
        // The rule is read before removal so that same object can be handed to onAction after the
        // list and adapter are updated.
        Rule removedRule = (Rule) providersList.get(position);

        // Remove from the underlying list, adapter, and notify external source
        providersList.remove(position);
        this.adapter.notifyItemRemoved(position);
        ((Function1) this.adapter.onAction).invoke(removedRule);
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Reset item appearance after drag
        viewHolder.itemView.setAlpha(1.0f);
    }

    @Override
    public final void onSelectedChanged(@androidx.annotation.Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only entering a drag with a non-null holder dims the item; idle and other states change
        // nothing.
        if (actionState != ItemTouchHelper.ACTION_STATE_DRAG || viewHolder == null) return;
        // Visual feedback for drag
        View view = viewHolder.itemView;
        if (view != null) view.setAlpha(0.8f);
    }
}
