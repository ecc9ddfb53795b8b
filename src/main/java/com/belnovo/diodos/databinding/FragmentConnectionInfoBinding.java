/*
 * Holds direct references to the views of the connection-info screen: a swipe-to-refresh list of
 * connections, a count label, and two controls for closing all connections. It only stores the
 * views it is given. The caller supplies them already inflated and looked up, and rootView is the
 * coordinator layout at the top.
 */
package com.belnovo.diodos.databinding;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentConnectionInfoBinding {

    public final ImageButton btnCloseAllConnections;
    public final CoordinatorLayout rootView;
    public final FloatingActionButton fabCloseAll;
    public final RecyclerView recyclerViewConnections;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final TextView textConnectionCount;

    /**
     * Arguments are stored as passed, with no null checks, so each field is exactly the view the
     * caller looked up.
     */
    public FragmentConnectionInfoBinding(CoordinatorLayout rootView, ImageButton btnCloseAllConnections, FloatingActionButton fabCloseAll, RecyclerView recyclerViewConnections, SwipeRefreshLayout swipeRefreshLayout, TextView textConnectionCount) {
        this.rootView = rootView;
        this.btnCloseAllConnections = btnCloseAllConnections;
        this.fabCloseAll = fabCloseAll;
        this.recyclerViewConnections = recyclerViewConnections;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.textConnectionCount = textConnectionCount;
    }

}
