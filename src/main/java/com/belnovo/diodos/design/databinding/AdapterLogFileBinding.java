/*
 * Holds the root layout of a log file list item, with zero observed fields.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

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
}
