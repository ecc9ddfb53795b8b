/*
 * Binds a Design object's surface insets to the padding of a settings-override screen, and sends
 * taps on the reset button into the design's request channel. The constructor maps the views once,
 * sets bit 0x8 and asks for a rebind. onFieldChange sets bit 0x1 when the observed Surface reports
 * field 0, and bit 0x4 for field 5. executeBindings swaps the flags out under the lock and
 * reapplies padding whenever any of the low four bits is set. mDirtyFlags is the state these
 * methods share, and the shown code always reads and writes it inside synchronized(this).
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.belnovo.diodos.design.Design;
import com.belnovo.diodos.design.OverrideSettingsDesign;
import com.belnovo.diodos.design.ui.Insets;
import com.belnovo.diodos.design.ui.Surface;
import com.belnovo.diodos.generated.callback.OnClickListener;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.BlurEngineLayout;
import com.belnovo.diodos.view.BlurredFrameLayout;

public final class DesignSettingsOverideBindingImpl extends DesignSettingsOverideBinding implements OnClickListener.Listener {

    /**
     * Maps view ids to slots 4 through 9 of the array built by mapBindings. Slots 0 to 3 hold the
     * tagged views, so ten slots are requested in all.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    /**
     * Shared click handler for the reset button. Its id 1 is passed back to
     * _internalCallbackOnClick, which does not inspect it.
     */
    public final OnClickListener mCallback3;

    static {
        final SparseIntArray spi = new SparseIntArray();
        spi.put(R.id.scroll_root, 4);
        spi.put(R.id.title_bar_container, 5);
        spi.put(R.id.title_bar, 6);
        spi.put(R.id.back_button, 7);
        spi.put(R.id.title_text, 8);
        spi.put(R.id.clear_view, 9);
        sViewsWithIds = spi;
    }

    public DesignSettingsOverideBindingImpl(final View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 10, null, sViewsWithIds));
    }

    // The views are mapped once and then handed to the superclass
    private DesignSettingsOverideBindingImpl(final View root, final Object[] bindings) {
        super(root, (BlurredFrameLayout) bindings[7], (BlurredFrameLayout) bindings[3], (FrameLayout) bindings[2], (CoordinatorLayout) bindings[1], (BlurEngineLayout) bindings[0], (LinearLayout) bindings[5]);
        mDirtyFlags = ~0;
        btnResetOverride.setTag(null);
        content.setTag(null);
        overrideSettingsContainer.setTag(null);
        rootContainer.setTag(null);
        setRootTag(root);
        mCallback3 = new OnClickListener(this, 1);
        synchronized (this) {
            // Only bit 0x8 is left set, so the first executeBindings attaches the click listener.
            // Because 0x8 lies inside the 0xF mask, padding is also applied on that pass.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        return onChangeSelfSurface((Surface) (observable), fieldId);
    }

    /**
     * Returns true only for the two tracked field ids, so any other change from the Surface is
     * ignored without scheduling work.
     */
    private boolean onChangeSelfSurface(final Surface object, final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == 5) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared in one locked step, so a change that arrives during the
        // binding pass sets fresh bits instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final Design self = mSelf;
        int selfInsetsBottom = 0;
        int selfInsetsEnd = 0;
        int selfInsetsStart = 0;
        Insets selfInsets = null;
        Surface selfSurface = null;
        boolean dirtyFlagsAny = (dirtyFlags & 0xFL) != 0;

        if (dirtyFlagsAny) {
            // read self.surface
            selfSurface = (self != null) ? self.surface : null;
            // Registers the current surface for change callbacks, so its later field 0 or 5
            // notifications reach onChangeSelfSurface.
            updateRegistration(0, selfSurface);
            // read self.surface.insets
            selfInsets = (selfSurface != null) ? selfSurface.insets : null;

            // With no design, surface or insets, all three values stay 0, but the bottom value
            // still gets 16 added. Null insets therefore give a bottom padding of 16, and a bottom
            // inset of 24 gives 40.
            if(selfInsets != null) {
                // read self.surface.insets.bottom
                selfInsetsBottom = selfInsets.bottom;
                // read self.surface.insets.end
                selfInsetsEnd = selfInsets.end;
                // read self.surface.insets.start
                selfInsetsStart = selfInsets.start;
            }


            // bottom inset plus 16
            selfInsetsBottom = selfInsetsBottom + 16;
        }
        // The listener is set only on a pass that carries 0x8, and this class raises that bit only
        // in the constructor.
        if ((dirtyFlags & 0x8L) != 0) {
            this.btnResetOverride.setOnClickListener(mCallback3);
        }
        if (dirtyFlagsAny) {
            // Bottom padding goes on the content view, while the start and end paddings go on the
            // inner settings container.
            ViewBindingAdapter.setPaddingBottom(this.content, selfInsetsBottom);
            ViewBindingAdapter.setPaddingStart(this.overrideSettingsContainer, selfInsetsStart);
            ViewBindingAdapter.setPaddingEnd(this.overrideSettingsContainer, selfInsetsEnd);
        }
    }

    @Override
    public final void _internalCallbackOnClick(final int callbackId) {
        // localize variables for thread safety
        final Design self = mSelf;
        // self != null
        boolean selfJavaLangObjectNull = false;

        selfJavaLangObjectNull = (self) != (null);
        // With no design bound, the tap is dropped. Otherwise ResetOverride is offered to the
        // requests channel through trySend, which does not suspend, and its result is not checked.
        if (selfJavaLangObjectNull) {


            self.requests.offer(OverrideSettingsDesign.Request.ResetOverride);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        // Pending means any dirty bit is set, including the initial 0x8 until the first pass has
        // run.
        synchronized (this) {
            return mDirtyFlags != 0;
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
