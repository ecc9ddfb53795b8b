/*
 * Binds one saved log file to its list row: the file name and the date taken from it. setLogFile
 * marks bit 0x1 and requests a rebind; executeBindings writes both texts when that bit is set.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.design.model.LogFile;

import java.text.DateFormat;

public final class AdapterLogFileBindingImpl extends AdapterLogFileBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    /**
     * Bit 0x1 marks a new log file and bit 0x2 a full rebind; the constructor and invalidateAll
     * set 0x2, so the first executeBindings writes the row even before any setLogFile.
     */
    public long mDirtyFlags = -1L;

    public final TextView mboundView1;

    public final TextView mboundView2;

    public AdapterLogFileBindingImpl(View root) {
        // mapBindings gathers the layout's three bound views into an array, indexed as the private
        // constructor reads them: 0 the root layout, 1 and 2 the text views.
        this(root, ViewDataBinding.mapBindings(null, root, 3, null, sViewsWithIds));
    }

    private AdapterLogFileBindingImpl(View root, Object[] bindings) {
        super(root, (LinearLayout) bindings[0]);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // The flags are changed here under the same lock that executeBindings uses to read and
        // clear them, so a change made during a binding pass is kept for the next pass.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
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
        // The variable id is not checked: a null or a LogFile becomes the log file, and any other
        // object is refused with false.
        if (variable == null || variable instanceof LogFile) {
            setLogFile((LogFile) variable);
            return true;
        }
        return false;
    }

    @Override
    public final void setLogFile(@Nullable LogFile logFile) {
        this.mLogFile = logFile;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LogFile logFile = mLogFile;
        String logFileFileName = null;
        String logFileDate = null;
        // The 0x3 mask matches either flag; with a null log file both texts are set to null, which
        // empties the row.
        if ((dirtyFlags & 0x3L) != 0) {
            if (logFile != null) {
                logFileFileName = logFile.getFileName();
                // Formats the date in the default locale's default date-time style.
                logFileDate = DateFormat.getDateTimeInstance().format(logFile.getDate());
            }
            this.mboundView1.setText(logFileFileName);
            this.mboundView2.setText(logFileDate);
        }
    }
}
