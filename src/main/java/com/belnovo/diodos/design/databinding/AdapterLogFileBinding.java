/*
 * Holds the root layout of a log file list item, with zero observed fields.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.design.model.LogFile;

/**
 * The base binding for the log file adapter item
 */
public abstract class AdapterLogFileBinding extends ViewDataBinding {

  // views
  public final LinearLayout rootLayout;

  /**
   * Set directly by callers; nothing in this class reads it or rebinds when it changes.
   */
  public LogFile mLogFile;

  public AdapterLogFileBinding(View root,
                               LinearLayout rootLayout) {

    super(null, root, 0);

    this.rootLayout = rootLayout;
  }

  @NonNull
  public static AdapterLogFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<AdapterLogFileBinding>inflateInternal(inflater, R.layout.adapter_log_file, root, attachToRoot, null);
  }

  @NonNull
  public static AdapterLogFileBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<AdapterLogFileBinding>inflateInternal(inflater, R.layout.adapter_log_file, null, false, null);
  }

  public abstract void setLogFile(@Nullable LogFile logFile);
}
