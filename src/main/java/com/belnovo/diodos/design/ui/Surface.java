/*
 * Data-binding observable that carries a single public Insets value, insets.
 */
package com.belnovo.diodos.design.ui;

import androidx.databinding.BaseObservable;

public final class Surface extends BaseObservable {

  public Insets insets;

}
