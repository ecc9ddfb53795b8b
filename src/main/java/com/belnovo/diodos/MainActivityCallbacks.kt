/*
 * Handles two events for MainActivity: the result of a launched activity and incoming window
 * insets. A successful result starts a coroutine tied to the activity's lifecycle, and any other
 * result shows a toast. The insets become bottom padding on the view the listener is attached to.
 */
package com.belnovo.diodos

import android.app.Activity
import android.os.Build
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.meta.R

import kotlinx.coroutines.launch

class MainActivityCallbacks(val activity: MainActivity) : ActivityResultCallback<Any?>,
    OnApplyWindowInsetsListener {
    override fun onActivityResult(result: Any?) {
        // The result is cast to ActivityResult, so an argument of any other type throws
        // ClassCastException.
        if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
            // lifecycleScope cancels this coroutine if the activity is destroyed.
            activity.lifecycleScope.launch {
                handleVpnPermissionGranted()
            }
        } else {
            activity.showToast(activity.getString(R.string.vpn_permission_required))
        }
    }

    override fun onApplyWindowInsets(
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Before API 30 the older system-window insets are used instead, and only their bottom
        // value matters.
        val insets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        } else {
            @Suppress("deprecation")
            Insets.of(
                windowInsets.systemWindowInsetLeft,
                windowInsets.systemWindowInsetTop,
                windowInsets.systemWindowInsetRight,
                windowInsets.systemWindowInsetBottom
            )
        }

        // Classify the navigation bar by its height in dp
        val density = activity.resources.displayMetrics.density
        // Example: 132 px at density 2.75 is 48 dp, so the bar counts as Three-button and the
        // padding is 132 + 11 = 143 px. With no bar the padding is a flat 8 dp, which is 22 px.
        // Only the first element of each label pair is kept.
        val bottomDp = insets.bottom / density
        val (type, _) =
            if (bottomDp >= 48f) "Three-button" to "传统三键导航栏"
            else if (bottomDp >= 20f) "Gesture" to "手势导航条"
            else if (bottomDp > 0) "Minimal" to "最小系统栏"
            else "None" to "无导航栏"

        val bottomPadding = when (type) {
            "Three-button" -> insets.bottom + (4 * density).toInt()
            "Gesture" -> insets.bottom + (2 * density).toInt()
            "Minimal" -> insets.bottom + (4 * density).toInt()
            else -> (8 * density).toInt()
        }
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    suspend fun handleVpnPermissionGranted() {
        activity.onVpnPermissionGranted()
    }
}
