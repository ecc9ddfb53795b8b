/*
 * Page transformer for the outbound-mode pager: pages turn like the faces of a cube seen from
 * outside, pivoting on the edge they share with the centred page.
 */
package com.belnovo.diodos.design

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class CubeOutTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.pivotX = if (position < 0f) page.width.toFloat() else 0f
        page.pivotY = page.height * 0.5f
        page.rotationY = 90f * position
        page.alpha = if (position <= -1f || position >= 1f) 0f else 1f
    }
}
