/*
 * Forwards a view's vertical scroll offset to a title transition controller, ignoring the
 * horizontal offset and the previous offsets.
 */
package com.belnovo.diodos.util;

import android.view.View;

public final class ScrollTitleTransitionScrollListener
        implements View.OnScrollChangeListener {

    public final ScrollTitleTransition.Controller controller;

    public ScrollTitleTransitionScrollListener(ScrollTitleTransition.Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Passes the absolute offset, not the change since the last event, so the visual state
        // depends only on the current scroll position.
        this.controller.update(scrollY);
    }
}
