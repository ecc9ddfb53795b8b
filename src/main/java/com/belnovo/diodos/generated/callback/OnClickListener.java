/*
 * Forwards a view click to a data binding, together with a fixed source id, so one binding can
 * handle many views. The listener passed in must also be a ViewDataBinding, or the constructor's
 * cast throws.
 */
package com.belnovo.diodos.generated.callback;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class OnClickListener implements View.OnClickListener {
    public final ViewDataBinding mListener;
    public final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        this.mListener = (ViewDataBinding) listener;
        this.mSourceId = sourceId;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ((Listener) this.mListener)._internalCallbackOnClick(this.mSourceId);
    }

    /**
     * Receives clicks from OnClickListener, with sourceId naming the clicked view.
     */
    public interface Listener {
        void _internalCallbackOnClick(int sourceId);
    }
}
