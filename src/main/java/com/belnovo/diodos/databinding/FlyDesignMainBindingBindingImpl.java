/*
 * Concrete binding for the main host layout that observes nothing. onFieldChange always rejects
 * changes, and executeBindings only clears the dirty flags without touching any view. The
 * constructor just forwards the two views it is given to the superclass.
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.BaseObservable;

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

    @Override
    public final boolean onFieldChange(final BaseObservable observable, final int fieldId) {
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


}
