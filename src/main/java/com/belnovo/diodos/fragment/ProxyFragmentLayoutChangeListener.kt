/*
 * Routes layout changes from several screens by classId to the owner passed as target, cast to the
 * type that branch expects. Several branches redo sizing work only when the width they depend on
 * has changed. The proxy list reapplies its responsive layout, the theme settings segment resizes
 * its thumb, and the navigation bar redraws its capsule shadow at the container's bounds. A target
 * of the wrong type for its id throws ClassCastException on the first layout pass.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.graphics.RectF
import android.view.View


import com.belnovo.diodos.activity.ConfigEditorActivity
import com.belnovo.diodos.activity.ThemeSettingsActivity
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.util.ThemeManager


class ProxyFragmentLayoutChangeListener(
    private val classId: Int,
    private val target: Any,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (classId) {
            0 -> {
                val width = right - left
                // Zero widths before the first layout are skipped, as are unchanged widths, so
                // height-only changes don't rebuild the layout.
                if (width <= 0 || width == oldRight - oldLeft) return
                val fragment = target as ProxyFragment
                // proxyGroupAdapter is lateinit and may not be set yet
                if (fragment.isAdded && runCatching { fragment.proxyGroupAdapter }.isSuccess) {
                    fragment.applyResponsiveProxyLayout(width)
                }
            }

            1 -> {
                (target as ConfigEditorActivity).applyEditorInsets()
            }

            2 -> {
                val segmentWidth = right - left
                if (segmentWidth == oldRight - oldLeft) return

                val activity = target as ThemeSettingsActivity
                // The thumb width is the segment's inner width split evenly across the modes,
                // truncated by integer division. For example, 330 px with 15 px padding on each
                // side and three modes gives 100 px.
                val modeSegmentWidth = (segmentWidth - activity.themeModeSegment.paddingLeft - activity.themeModeSegment.paddingRight) / ThemeSettingsActivity.MODE_ORDER.size

                activity.themeModeThumb.layoutParams = activity.themeModeThumb.layoutParams.apply {
                    width = modeSegmentWidth
                }
                // The runnable is posted to the thumb so it runs after the new layout params take
                // effect.
                activity.themeModeThumb.post { activity.moveModeThumb(activity.uiStore.darkMode, false) }
            }

            3 -> {
                // Unlike branches 0 and 2, this runs on every layout change, even when the width
                // is unchanged.
                val width = v.width
                (target as ConfigFragment).updateProfileGridSpanCount(width)
            }

            4 -> {
                val height = v.height
                (target as ConnectionsFragment).syncFilterIndicatorTopMargin(height)
            }

            5 -> {
                // All nine bounds are forwarded unchanged to SettingsFragment's handler.
                (target as View.OnLayoutChangeListener).onLayoutChange(
                    v,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom,
                )
            }

            else -> {
                val navigationController = target as ModernBottomNavigationController
                // Nothing is drawn until both the blurred container and the shadow drawable exist.
                val bottomNavigation = navigationController.blurContainer ?: return
                val capsuleShadowDrawable = navigationController.capsuleShadowDrawable ?: return
                val context = navigationController.context
                // The shadow rectangle follows the container's bounds within its parent. The
                // navigation_advanced_material setting defaults to false, and enabling it turns
                // the last flag off.
                val oneUi8Enabled = context
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getBoolean("navigation_advanced_material", false)
                capsuleShadowDrawable.update(
                    RectF(
                        bottomNavigation.left.toFloat(),
                        bottomNavigation.top.toFloat(),
                        bottomNavigation.right.toFloat(),
                        bottomNavigation.bottom.toFloat(),
                    ),
                    ThemeManager.getCurrentIsDarkMode(context),
                    !oneUi8Enabled,
                )
            }
        }
    }
}
