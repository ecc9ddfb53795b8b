/*
 * The common contract for a preference row: expose its view and allow it to be enabled or
 * disabled.
 */
package com.belnovo.diodos.design.preference

import android.view.View

interface Preference {
    val view: View

    var enabled: Boolean
        get() = view.isEnabled
        set(value) {
            view.isEnabled = value
        }
}
