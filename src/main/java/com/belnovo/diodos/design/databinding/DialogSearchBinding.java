/*
 * Passes the binding component, root view and observable field count straight to ViewDataBinding,
 * and keeps no views of its own.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DialogSearchBinding extends ViewDataBinding {
  public DialogSearchBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
