/*
 * A single callback with no arguments, used to signal that something changed.
 */
package com.belnovo.diodos.design.preference;

public interface OnChangedListener {
    void onChanged();
}
