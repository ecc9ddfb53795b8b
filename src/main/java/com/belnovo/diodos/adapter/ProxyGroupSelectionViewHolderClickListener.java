/*
 * Click listener that forwards a row's item to its adapter's callback, with kind choosing how.
 * Kind 0 treats item as a ProxyGroup and passes its name to ProxyGroupSelectionAdapter's
 * onGroupSelected. Any other kind first clears the view's pressed state, then passes item as an
 * AgentStore$SavedAiConfig together with TRUE. In both cases nothing is forwarded when selected is true.
 */
package com.belnovo.diodos.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.agent.adapter.AiConfigAdapter;
import com.belnovo.diodos.agent.store.AgentStore;
import com.belnovo.diodos.model.ProxyGroup;

import kotlin.jvm.functions.Function2;

public final class ProxyGroupSelectionViewHolderClickListener implements View.OnClickListener {

    /**
     * The callback runs only when this is false.
     */
    public final boolean selected;
    public final RecyclerView.Adapter adapter;
    public final Object item;
    public final int kind;

    public ProxyGroupSelectionViewHolderClickListener(boolean selected, RecyclerView.Adapter adapter, Object item, int kind) {
        this.kind = kind;
        this.selected = selected;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (!this.selected) {
                    // The casts of item and onConfigToggle must match kind; a mismatched pairing
                    // throws ClassCastException on click.
                    ProxyGroup group = (ProxyGroup) this.item;
                    ((ProxyGroupSelectionAdapter) this.adapter).getOnGroupSelected().invoke(group.getName());
                }
                break;
            default:
                view.setPressed(false);
                if (!this.selected) {
                    AiConfigAdapter configAdapter = (AiConfigAdapter) this.adapter;
                    Function2 onConfigToggle = (Function2) configAdapter.getOnConfigToggle();
                    onConfigToggle.invoke((AgentStore.SavedAiConfig) this.item, Boolean.TRUE);
                }
                break;
        }
    }
}
