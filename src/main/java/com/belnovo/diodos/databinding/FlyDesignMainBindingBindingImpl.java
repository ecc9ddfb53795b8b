/*
 * Concrete binding for the main host layout that observes nothing. onFieldChange always rejects
 * changes, and executeBindings only clears the dirty flags without touching any view. The
 * constructor just forwards the two views it is given to the superclass.
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.BlurEngineLayout;

public final class FlyDesignMainBindingBindingImpl extends FlyDesignMainBindingBinding  {

    /**
     * Gives the bottom navigation id slot 1 and the fragment container id slot 2.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        final SparseIntArray spi = new SparseIntArray();
        spi.put(R.id.bottom_navigation, 1);
        spi.put(R.id.fragment_container, 2);
        sViewsWithIds = spi;
    }

    public FlyDesignMainBindingBindingImpl(final View root, final BlurEngineLayout designMain, final FrameLayout fragmentContainer) {
        super(root, designMain, fragmentContainer);
    }

    /**
     * Used by the mapper. mapBindings fills three slots: index 0 is the root layout, 1 the
     * included navigation view, and 2 the frame layout. The included navigation layout must
     * contain all of its required children; the first one missing is named in the exception.
     */
    public FlyDesignMainBindingBindingImpl(final View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 3, null, sViewsWithIds));
    }

    private FlyDesignMainBindingBindingImpl(final View root, final Object[] bindings) {
        this(root, (BlurEngineLayout) bindings[0], (FrameLayout) bindings[2]);
        final Object navigation = bindings[1];
        if (navigation != null) {
            final View navigationView = (View) navigation;
            int missingId = 0;
            if (ViewBindings.findChildViewById(navigationView, R.id.nav_config) == null) {
                missingId = R.id.nav_config;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_config_icon) == null) {
                missingId = R.id.nav_config_icon;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_dashboard) == null) {
                missingId = R.id.nav_dashboard;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_dashboard_icon) == null) {
                missingId = R.id.nav_dashboard_icon;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_proxy) == null) {
                missingId = R.id.nav_proxy;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_proxy_icon) == null) {
                missingId = R.id.nav_proxy_icon;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_settings) == null) {
                missingId = R.id.nav_settings;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.nav_settings_icon) == null) {
                missingId = R.id.nav_settings_icon;
            } else if (ViewBindings.findChildViewById(navigationView, R.id.navigation_card) == null) {
                missingId = R.id.navigation_card;
            }
            if (missingId != 0) {
                throw new NullPointerException("Missing required view with ID: "
                    .concat(navigationView.getResources().getResourceName(missingId)));
            }
        }
        mDirtyFlags = -1L;
        this.designMain.setTag(null);
        setRootTag(root);
        synchronized (this) {
            mDirtyFlags = 64L;
        }
        requestRebind();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 64L;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        // Reports pending work whenever a bit is set. executeBindings clears the bits under the
        // same lock.
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
