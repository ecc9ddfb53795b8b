/*
 * Holds direct references to the views of the connection-info screen: a swipe-to-refresh list of
 * connections, a count label, and two controls for closing all connections. It only stores the
 * views it is given. The caller supplies them already inflated and looked up, and rootView is the
 * coordinator layout at the top.
 */
package com.belnovo.diodos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belnovo.diodos.meta.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentConnectionInfoBinding implements ViewBinding {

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

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentConnectionInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_connection_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentConnectionInfoBinding bind(@NonNull View rootView) {
        int id = R.id.btn_close_all_connections;
        ImageButton btnCloseAllConnections = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseAllConnections != null) {
            id = R.id.fab_close_all;
            FloatingActionButton fabCloseAll = ViewBindings.findChildViewById(rootView, id);
            if (fabCloseAll != null) {
                id = R.id.recycler_view_connections;
                RecyclerView recyclerViewConnections = ViewBindings.findChildViewById(rootView, id);
                if (recyclerViewConnections != null) {
                    id = R.id.swipe_refresh_layout;
                    SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
                    if (swipeRefreshLayout != null) {
                        id = R.id.text_connection_count;
                        TextView textConnectionCount = ViewBindings.findChildViewById(rootView, id);
                        if (textConnectionCount != null) {
                            return new FragmentConnectionInfoBinding((CoordinatorLayout) rootView,
                                btnCloseAllConnections, fabCloseAll, recyclerViewConnections,
                                swipeRefreshLayout, textConnectionCount);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
