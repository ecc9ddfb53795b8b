/*
 * Click listener that forwards a row's item to the onConfigToggle callback of an AiConfigAdapter,
 * with kind choosing how. Kind 0 treats item as a ProxyGroup and passes its name. Any other kind
 * first clears the view's pressed state, then passes item as an AgentStore$SavedAiConfig together
 * with TRUE. In both cases nothing is forwarded when enabled is true.
 */
package com.belnovo.diodos.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.agent.adapter.AiConfigAdapter;
import com.belnovo.diodos.agent.store.AgentStore;
import com.belnovo.diodos.model.ProxyGroup;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ProxyGroupSelectionViewHolderClickListener implements View.OnClickListener {

    /**
     * The callback runs only when this is false.
     */
    public final boolean enabled;
    public final RecyclerView.Adapter adapter;
    public final Object item;
    public final int kind;

    public ProxyGroupSelectionViewHolderClickListener(boolean z, RecyclerView.Adapter adapter, Object item, int i) {
        this.kind = i;
        this.enabled = z;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (!this.enabled) {
                    // The casts of item and onConfigToggle must match kind; a mismatched pairing
                    // throws ClassCastException on click.
                    ProxyGroup group = (ProxyGroup) this.item;
                    ((Function1) ((AiConfigAdapter) this.adapter).getOnConfigToggle()).invoke(group.getName());
                }
                break;
            default:
                view.setPressed(false);
                if (!this.enabled) {
                    AiConfigAdapter configAdapter = (AiConfigAdapter) this.adapter;
                    Function2 onConfigToggle = (Function2) configAdapter.getOnConfigToggle();
                    Boolean toggled = Boolean.TRUE;
                    onConfigToggle.invoke((AgentStore.SavedAiConfig) this.item, toggled);
                }
                break;
        }
    }
}
