/*
 * Binds the log-list screen to its Design: surface insets become padding on the root and the list,
 * and two click targets send delete requests on the design's request channel. onFieldChange sets
 * dirty bits when the registered surface changes. executeBindings then takes and clears those bits
 * under the instance lock and reapplies only the affected views. Click listeners are attached only
 * on the first full pass, which bit 0x8 marks.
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
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.Design;
import com.belnovo.diodos.design.LogsDesign;
import com.belnovo.diodos.design.ui.Insets;
import com.belnovo.diodos.design.ui.Surface;
import com.belnovo.diodos.design.view.ActivityBarLayout;
import com.belnovo.diodos.generated.callback.OnClickListener;
import com.belnovo.diodos.meta.R;

import kotlinx.coroutines.channels.SendChannel;

public final class DesignLogsBindingImpl extends DesignLogsBinding implements OnClickListener.Listener {

    /**
     * Only the activity bar views are found by id, in slots 4 to 6 of the 7-slot array; slots 0 to
     * 3 come from the layout's tagged views.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.activity_bar_layout, 4);
        sViewsWithIds.put(R.id.activity_bar_close_view, 5);
        sViewsWithIds.put(R.id.activity_bar_title_view, 6);
    }
    public long mDirtyFlags = -1L;
    @NonNull
    public final CoordinatorLayout mboundView0;
    @NonNull
    public final LinearLayout mboundView1;
    @Nullable
    public final OnClickListener mCallback1;
    @Nullable
    public final OnClickListener mCallback2;

    public DesignLogsBindingImpl(View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 7, null, sViewsWithIds));
    }
    private DesignLogsBindingImpl(View root, Object[] bindings) {
        // Slot 4 is the activity bar, slot 3 the delete icon and slot 2 the recycler list; slots 0
        // and 1 become mboundView0 and mboundView1 below.
        super(root
            , (ActivityBarLayout) bindings[4]
            , (ImageView) bindings[3]
            , (RecyclerView) bindings[2]
            );
        this.deleteView.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.recyclerList.setTag(null);
        setRootTag(root);
        // Listener ids 1 and 2 are the cases of _internalCallbackOnClick; mCallback1 goes on
        // mboundView1 and mCallback2 on deleteView.
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnClickListener(this, 2);
        synchronized(this) {
                // 0x8 falls inside both the 0xf and 0x8 masks, so the first pass sets the padding
                // and attaches the listeners.
                mDirtyFlags = 0x8L;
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
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // Every callback is treated as coming from the Surface registered in executeBindings.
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
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags in one locked step keeps any bits set during the bind
            // for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Design self = mSelf;
        Surface selfSurface = null;
        Insets selfSurfaceInsets = null;
        int selfSurfaceInsetsBottom = 0;
        int selfSurfaceInsetsEnd = 0;
        int selfSurfaceInsetsStart = 0;

        // Mask 0xf covers 0x1 (any surface change), 0x2, 0x4 (insets) and 0x8 (first pass); any of
        // them reloads the insets.
        if ((dirtyFlags & 0xfL) != 0) {

                    if (self != null) {
                        // read self.surface
                        selfSurface = self.surface;
                    }
                    // Registration is renewed on each pass with whatever surface self holds now.
                    updateRegistration(0, selfSurface);


                    if (selfSurface != null) {
                        // read self.surface.insets
                        selfSurfaceInsets = selfSurface.insets;
                    }


                    if (selfSurfaceInsets != null) {
                        // read self.surface.insets.end
                        selfSurfaceInsetsEnd = selfSurfaceInsets.end;
                        // read self.surface.insets.bottom
                        selfSurfaceInsetsBottom = selfSurfaceInsets.bottom;
                        // read self.surface.insets.start
                        selfSurfaceInsetsStart = selfSurfaceInsets.start;
                    }
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // click listeners are bound once, on the initial full rebind
            this.deleteView.setOnClickListener(mCallback2);
            this.mboundView1.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0xfL) != 0) {
            ViewBindingAdapter.setPaddingStart(this.mboundView0, selfSurfaceInsetsStart);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, selfSurfaceInsetsEnd);
            // The list keeps 16 units past the bottom inset. A bottom inset of 48 gives a padding
            // of 64, and with no surface the padding is 16.
            ViewBindingAdapter.setPaddingBottom(this.recyclerList, selfSurfaceInsetsBottom + 16);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId ) {
        // Id 1 (from mboundView1) offers StartLogcat and id 2 (from deleteView) offers DeleteAll
        // on the request channel. If self or the channel is null the click is dropped, and the
        // result of offer is not checked.
        switch(sourceId) {
            case 1: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(LogsDesign.Request.StartLogcat.INSTANCE);
                    }
                }
                break;
            }
            case 2: {
                Design self = mSelf;
                if (self != null) {
                    SendChannel selfRequests = self.requests;
                    if (selfRequests != null) {
                        selfRequests.offer(LogsDesign.Request.DeleteAll.INSTANCE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
