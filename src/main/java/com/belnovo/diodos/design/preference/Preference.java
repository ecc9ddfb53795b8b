/*
 * The common contract for a preference row: expose its view and allow it to be enabled or
 * disabled.
 */
package com.belnovo.diodos.design.preference;

import android.view.View;

public interface Preference {
    View getView();

    void setEnabled(boolean z);
}
