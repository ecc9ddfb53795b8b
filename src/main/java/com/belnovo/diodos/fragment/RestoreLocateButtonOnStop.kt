/*
 * Shows the locate-current-node button on stop, but only in tab display mode; a missing button or
 * any other mode changes nothing.
 */
package com.belnovo.diodos.fragment

import android.view.View

import com.belnovo.diodos.model.ProxyDisplayMode

internal suspend fun ProxyFragment.restoreLocateButtonOnStop() {
    locateCurrentNodeButton?.let {
        if (currentDisplayMode == ProxyDisplayMode.TAB) {
            it.visibility = View.VISIBLE
        }
    }
}
