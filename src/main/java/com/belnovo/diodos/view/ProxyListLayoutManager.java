/*
 * A LinearLayoutManager that widens its off-screen layout area by animationExtraLayoutSpace while
 * that value is positive.
 */
package com.belnovo.diodos.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ProxyListLayoutManager extends LinearLayoutManager {
    public int animationExtraLayoutSpace;

    public ProxyListLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);
        int space = this.animationExtraLayoutSpace;
        if (space <= 0) {
            return;
        }
        // This only raises the defaults: 400 px gives at least 200 before the start and 400 past
        // the end, and zero or less leaves them as computed.
        extraLayoutSpace[0] = Math.max(extraLayoutSpace[0], space / 2);
        extraLayoutSpace[1] = Math.max(extraLayoutSpace[1], this.animationExtraLayoutSpace);
    }
}
