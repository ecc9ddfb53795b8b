/*
 * Handles layout changes for owners chosen by classId. For id 0 it resizes and shifts the search
 * view's suggestion dropdown to follow its anchor. For any id other than 0 and 1 it records the
 * view's screen x position and visible window frame into a TooltipDrawable. The owner must be the
 * type its id expects.
 */
package androidx.appcompat.widget

import android.graphics.Rect
import android.view.View
import com.belnovo.diodos.meta.R
import com.google.android.material.tooltip.TooltipDrawable

class AnchorLayoutChangeListener(val classId: Int, val owner: Any) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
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
                // Aligns the suggestion dropdown with the search plate
                val searchView = owner as SearchView
                val anchor = searchView.findViewById<View>(searchView.mSearchSrcTextView.dropDownAnchor)
                // Widths of 0 or 1 are skipped, so nothing is computed before the anchor has a
                // real size.
                if (anchor.width > 1) {
                    val resources = searchView.context.resources
                    val paddingLeft = searchView.findViewById<View>(R.id.search_plate).paddingLeft
                    val rect = Rect()
                    val isRtl = ViewUtils.isLayoutRtl(searchView)
                    val iconOffset = if (searchView.isIconfiedByDefault) {
                        val iconWidth = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width)
                        resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left) + iconWidth
                    } else {
                        0
                    }
                    val searchSrcTextView = searchView.mSearchSrcTextView
                    searchSrcTextView.dropDownBackground.getPadding(rect)
                    // Example (left-to-right): with a background padding of 8 on each side,
                    // paddingLeft 10, no icon offset and an anchor width of 300, the offset is 10
                    // - 8 = 2 and the width is 300 + 8 + 8 - 10 = 306. In right-to-left layout the
                    // offset is -8.
                    searchSrcTextView.dropDownHorizontalOffset =
                        if (isRtl) -rect.left else paddingLeft - (rect.left + iconOffset)
                    searchSrcTextView.dropDownWidth =
                        anchor.width + rect.left + rect.right + iconOffset - paddingLeft
                }
            }
            1 -> {
                throw NullPointerException()
            }
            else -> {
                val drawable = owner as TooltipDrawable
                // view must be non-null here. setRelativeToView keeps only the x coordinate and
                // fills the drawable's display frame in place; the listener is already attached.
                drawable.setRelativeToView(view)
            }
        }
    }
}
