/*
 * Binds one log message to its list row: time, level and text. setMessage marks bit 0x1 and
 * requests a rebind; executeBindings writes the three texts when that bit is set.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.core.model.LogMessage;
import com.belnovo.diodos.meta.R;

import java.text.DateFormat;

/**
 * Bit 0x1 records a new message and bit 0x2 a full refresh. executeBindings acts when either bit
 * is set, and both cases rewrite all three texts.
 */
public final class AdapterLogMessageBindingImpl extends ViewDataBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    /**
     * Shared by the setters and executeBindings, and read or changed only inside
     * synchronized(this). The constructor replaces this all-ones starting value with 0x2.
     */
    public long mDirtyFlags = -1L;

    @Nullable
    public LogMessage mMessage;

    @NonNull
    public final LinearLayout mboundView0;

    @NonNull
    public final TextView mboundView1;

    @NonNull
    public final TextView mboundView2;

    @NonNull
    public final TextView mboundView3;

    public AdapterLogMessageBindingImpl(View root) {
        // Maps the root and its three tagged text views into a four-slot array. Indices 0 to 3
        // match mboundView0 to mboundView3, and there are no id-only views, so the table is null.
        this(root, ViewDataBinding.mapBindings(null, root, 4, null, sViewsWithIds));
    }

    private AdapterLogMessageBindingImpl(View root, Object[] bindings) {
        super(null, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        synchronized(this) {
                // Schedules a first pass before any message is set: 0x2 passes the 0x3 test, so
                // all three texts are set to null.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @NonNull
    public static AdapterLogMessageBindingImpl inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<AdapterLogMessageBindingImpl>inflateInternal(inflater, R.layout.adapter_log_message, root, attachToRoot, null);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object variable) {
        // variableId is not checked. Any id paired with a LogMessage or null sets the message, and
        // null clears the row on the next pass. Any other type returns false.
        if (variable == null || variable instanceof LogMessage) {
            setMessage((LogMessage) variable);
            return true;
        }
        return false;
    }

    public final void setMessage(@Nullable LogMessage message) {
        this.mMessage = message;
        synchronized(this) {
            // The OR keeps a pending 0x2 refresh instead of overwriting it.
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Nullable
    public final LogMessage getMessage() {
        return mMessage;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock. A setMessage that arrives during this pass
        // then sets a new bit and gets its own rebind, so it is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LogMessage message = mMessage;
        String messageTime = null;
        String messageLevel = null;
        String messageMessage = null;
        // Example: after setMessage alone the flags are 0x1, and 0x1 & 0x3 is 1, so the row is
        // rewritten.
        if ((dirtyFlags & 0x3L) != 0) {
            if (message != null) {
                // Uses the default locale's time style, so only the time of day is shown.
                messageTime = DateFormat.getTimeInstance().format(message.getTime());
                messageLevel = message.getLevel().name();
                messageMessage = message.getMessage();
            }
            // Runs even when the message is null, so clearing the binding blanks the row instead
            // of keeping the old texts.
            this.mboundView1.setText(messageTime);
            this.mboundView2.setText(messageLevel);
            this.mboundView3.setText(messageMessage);
        }
    }
}
