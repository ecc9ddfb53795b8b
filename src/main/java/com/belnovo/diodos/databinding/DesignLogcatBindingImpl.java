/*
 * Binds a log-viewing screen to its Design object. Surface insets become padding, a streaming flag
 * switches between two control groups, and five icon clicks become requests sent on the design's
 * request channel. Changes arrive through setStreaming and through onFieldChange when the watched
 * surface changes. Each one sets a bit in mDirtyFlags under the instance lock and requests a
 * rebind. executeBindings takes and clears the bits in one locked step, then updates only the
 * views whose bits were set. Clicks go through OnClickListener objects that call back with a
 * numeric source id.
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.belnovo.diodos.design.Design;
import com.belnovo.diodos.design.LogcatDesign;
import com.belnovo.diodos.design.ui.Insets;
import com.belnovo.diodos.design.ui.Surface;
import com.belnovo.diodos.design.view.ActivityBarLayout;
import com.belnovo.diodos.design.view.AppRecyclerView;
import com.belnovo.diodos.generated.callback.OnClickListener;
import com.belnovo.diodos.meta.R;

import kotlinx.coroutines.channels.SendChannel;

public final class DesignLogcatBindingImpl extends DesignLogcatBinding implements OnClickListener.Listener {

    /**
     * Only the activity bar views are found by id, in slots 9 to 11 of the 12-slot array; slots 0
     * to 8 are filled from the layout's tagged views.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.activity_bar_layout, 9);
        sViewsWithIds.put(R.id.activity_bar_close_view, 10);
        sViewsWithIds.put(R.id.activity_bar_title_view, 11);
    }
    /**
     * Starts at -1L, but the constructor replaces it with 0x10. The bits used below are 0x1 for
     * any surface change, 0x4 for streaming, 0x8 for surface insets and 0x10 for the first full
     * bind.
     */
    public long mDirtyFlags = -1L;
    @NonNull
    public final CoordinatorLayout mboundView0;
    @NonNull
    public final LinearLayout mboundView2;
    @NonNull
    public final ImageView mboundView3;
    @NonNull
    public final ImageView mboundView4;
    @NonNull
    public final ImageView mboundView5;
    @NonNull
    public final LinearLayout mboundView6;
    @NonNull
    public final ImageView mboundView7;
    @NonNull
    public final ImageView mboundView8;
    @Nullable
    public final OnClickListener mCallback8;
    @Nullable
    public final OnClickListener mCallback6;
    @Nullable
    public final OnClickListener mCallback4;
    @Nullable
    public final OnClickListener mCallback7;
    @Nullable
    public final OnClickListener mCallback5;

    public DesignLogcatBindingImpl(View root) {
        // mapBindings walks the root once and returns the 12 view slots that the private
        // constructor casts into fields.
        this(root, ViewDataBinding.mapBindings(null, root, 12, null, sViewsWithIds));
    }
    private DesignLogcatBindingImpl(View root, Object[] bindings) {
        // Slot 9 is the activity bar and slot 1 the recycler list handed to the superclass; the
        // other tagged slots become the mboundView fields.
        super(root
            , (ActivityBarLayout) bindings[9]
            , (AppRecyclerView) bindings[1]
            );
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (ImageView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (LinearLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (ImageView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (ImageView) bindings[8];
        this.mboundView8.setTag(null);
        this.recyclerList.setTag(null);
        setRootTag(root);
        // Each listener carries a source id from 1 to 5 that _internalCallbackOnClick switches on.
        // The field names do not follow the ids: mCallback4, for example, carries id 1.
        mCallback8 = new OnClickListener(this, 5);
        mCallback6 = new OnClickListener(this, 3);
        mCallback4 = new OnClickListener(this, 1);
        mCallback7 = new OnClickListener(this, 4);
        mCallback5 = new OnClickListener(this, 2);
        synchronized(this) {
                // Only 0x10 is set here, yet both the 0x1b and 0x14 masks include it, so the first
                // executeBindings applies padding, visibility and listeners together.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setStreaming(boolean Streaming) {
        // The value is stored before the dirty bit is set, so a rebind that sees bit 0x4 reads the
        // new flag.
        this.mStreaming = Streaming;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // The cast assumes the only observed object is the Surface registered in executeBindings.
        return onChangeSelfSurface((Surface) observable, fieldId);
    }
    private boolean onChangeSelfSurface(Surface SelfSurface, int fieldId) {
        switch (fieldId) {
            // any property of the surface
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
            // the surface insets
            case 5: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        // Copying and zeroing the flags in one locked step means changes that arrive during the
        // bind set fresh bits and trigger another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Design self = mSelf;
        boolean streaming = mStreaming;
        Surface selfSurface = null;
        Insets selfSurfaceInsets = null;
        int selfSurfaceInsetsStart = 0;
        int selfSurfaceInsetsBottom = 0;
        int streamingViewVISIBLEViewGONE = 0;
        int streamingViewGONEViewVISIBLE = 0;
        int selfSurfaceInsetsEnd = 0;

        // Mask 0x1b covers 0x1, 0x2, 0x8 and 0x10. When none of them is set, the inset reads are
        // skipped and the paddings below are left alone.
        if ((dirtyFlags & 0x1bL) != 0) {

                    if (self != null) {
                        // read self.surface
                        selfSurface = self.surface;
                    }
                    // Registering on each pass keeps onFieldChange attached to whichever surface
                    // self holds now.
                    updateRegistration(0, selfSurface);


                    if (selfSurface != null) {
                        // read self.surface.insets
                        selfSurfaceInsets = selfSurface.insets;
                    }


                    // With no insets, start, end and bottom stay 0, so the start and end paddings
                    // become 0 and the list's bottom padding becomes 8.
                    if (selfSurfaceInsets != null) {
                        // read self.surface.insets.start
                        selfSurfaceInsetsStart = selfSurfaceInsets.start;
                        // read self.surface.insets.end
                        selfSurfaceInsetsEnd = selfSurfaceInsets.end;
                        // read self.surface.insets.bottom
                        selfSurfaceInsetsBottom = selfSurfaceInsets.bottom;
                    }
        }
        // Example: setStreaming(true) sets only 0x4. That fails the 0x1b test but passes 0x14, so
        // only the two visibilities change: mboundView2 becomes GONE and mboundView6 becomes
        // VISIBLE.
        if ((dirtyFlags & 0x14L) != 0) {
            dirtyFlags |= streaming ? 0x140L : 0xa0L;
            streamingViewVISIBLEViewGONE = streaming ? View.VISIBLE : View.GONE;
            streamingViewGONEViewVISIBLE = streaming ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x1bL) != 0) {
            ViewBindingAdapter.setPaddingStart(this.mboundView0, selfSurfaceInsetsStart);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, selfSurfaceInsetsEnd);
            // The list keeps 8 units beyond the bottom inset; a bottom inset of 24 gives a padding
            // of 32.
            ViewBindingAdapter.setPaddingBottom(this.recyclerList, selfSurfaceInsetsBottom + 8);
        }
        if ((dirtyFlags & 0x14L) != 0) {
            // the idle controls show while not streaming, the streaming controls while streaming
            this.mboundView2.setVisibility(streamingViewGONEViewVISIBLE);
            this.mboundView6.setVisibility(streamingViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // click listeners are bound once, on the initial full rebind
            this.mboundView3.setOnClickListener(mCallback4);
            this.mboundView4.setOnClickListener(mCallback5);
            this.mboundView5.setOnClickListener(mCallback6);
            this.mboundView7.setOnClickListener(mCallback7);
            this.mboundView8.setOnClickListener(mCallback8);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId ) {
        // Source ids map to requests as follows: 1 and 4 send Search, 2 sends Delete, 3 sends
        // Export and 5 sends Close.
        final LogcatDesign.Request Request_Search = LogcatDesign.Request.Search;
        switch(sourceId) {
            // Id 5 comes from mCallback8 on mboundView8.
            case 5: {
                Design self = mSelf;
                // If self or its requests channel is null, the click is dropped; the boolean
                // returned by offer is not checked.
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(LogcatDesign.Request.Close);
                    }
                }
                break;
            }
            // Id 3 comes from mCallback6 on mboundView5.
            case 3: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(LogcatDesign.Request.Export);
                    }
                }
                break;
            }
            // Id 1 comes from mCallback4 on mboundView3.
            case 1: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(Request_Search);
                    }
                }
                break;
            }
            // Id 4 comes from mCallback7 on mboundView7.
            case 4: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(Request_Search);
                    }
                }
                break;
            }
            // Id 2 comes from mCallback5 on mboundView4.
            case 2: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(LogcatDesign.Request.Delete);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
