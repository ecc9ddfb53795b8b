/*
 * A ScrollView that keeps an insertion-ordered set of listeners and walks it on every scroll
 * change; while the set is empty it behaves exactly like a plain ScrollView.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.LinkedHashSet;

public final class ObservableScrollView extends ScrollView {
    /**
     * A LinkedHashSet ignores duplicate additions and preserves registration order.
     */
    public final LinkedHashSet<View.OnScrollChangeListener> scrollChangedListeners = new LinkedHashSet<>();

    public ObservableScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0, 0);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class updates its scroll state before the listener set is checked.
        super.onScrollChanged(l, t, oldl, oldt);
        for (View.OnScrollChangeListener listener : scrollChangedListeners) {
            listener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
