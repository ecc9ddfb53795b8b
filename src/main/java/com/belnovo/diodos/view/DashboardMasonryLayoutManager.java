/*
 * Lays out every item in fixed-width columns, filling them round-robin, and scrolls by moving the
 * views already laid out. onLayoutChildren measures and places all items on each pass, stores the
 * tallest column plus padding as totalHeight, and reapplies verticalScrollOffset.
 * scrollVerticallyBy clamps against that totalHeight, so it depends on a layout pass having run
 * first. Scrolling never adds or recycles views, so all items stay attached.
 */
package com.belnovo.diodos.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public final class DashboardMasonryLayoutManager extends RecyclerView.LayoutManager {
	public final int spanCount;
	public int totalHeight;
	public int verticalScrollOffset;

	public DashboardMasonryLayoutManager(int spanCount) {
		this.spanCount = spanCount;
	}

	@Override
	@NonNull
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT,
				RecyclerView.LayoutParams.WRAP_CONTENT);
	}

	@Override
	@NonNull
	public RecyclerView.LayoutParams generateLayoutParams(
			@Nullable ViewGroup.LayoutParams lp) {
		// RecyclerView and margin params are copied along with their margins; plain params keep
		// only width and height.
		if (lp instanceof RecyclerView.LayoutParams) {
			return new RecyclerView.LayoutParams((RecyclerView.LayoutParams) lp);
		}
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			return new RecyclerView.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		}
		return new RecyclerView.LayoutParams(lp != null ? lp.width : RecyclerView.LayoutParams.MATCH_PARENT,
				lp != null ? lp.height : RecyclerView.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
		// Any RecyclerView params are accepted; the casts in onLayoutChildren rely on this type.
		return lp != null;
	}

	@Override
	public boolean canScrollVertically() {
		return true;
	}

	@Override
	public boolean isAutoMeasureEnabled() {
		return true;
	}

	@Override
	public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler,
								 @NonNull RecyclerView.State state) {
		// With no items the views are scrapped and the scroll resets, leaving only the padding as
		// height.
		if (state.getItemCount() == 0) {
			detachAndScrapAttachedViews(recycler);
			verticalScrollOffset = 0;
			totalHeight = getPaddingTop() + getPaddingBottom();
			return;
		}

		detachAndScrapAttachedViews(recycler);
		int columns = Math.max(spanCount, 1);
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Example: width 1000 with 20 padding on each side and 2 columns gives 960 content and 480
		// per column. Integer division drops any remainder.
		int columnWidth = Math.max(Math.max(contentWidth, 0) / columns, 0);
		int[] columnHeights = new int[columns];
		for (int column = 0; column < columns; column++) {
			columnHeights[column] = getPaddingTop();
		}
		// Items go round-robin into the columns, each stacked under the previous one in its column.
		for (int position = 0, count = state.getItemCount(); position < count; position++) {
			View child = recycler.getViewForPosition(position);
			addView(child);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int childWidthSpec = View.MeasureSpec.makeMeasureSpec(
					Math.max(columnWidth - params.leftMargin - params.rightMargin, 0),
					View.MeasureSpec.EXACTLY);
			// Because scrolling is allowed, a wrap_content height gets an unspecified spec, so
			// each card takes its natural height.
			int childHeightSpec = getChildMeasureSpec(
					getHeight(),
					getHeightMode(),
					getPaddingTop() + getPaddingBottom()
							+ params.topMargin + params.bottomMargin,
					params.height,
					true);
			child.measure(childWidthSpec, childHeightSpec);

			RecyclerView.LayoutParams childParams =
					(RecyclerView.LayoutParams) child.getLayoutParams();
			// The double modulo keeps the column non-negative; with 3 columns, positions 0, 1, 2
			// and 3 go to columns 0, 1, 2 and 0.
			int column = (position % columns + columns) % columns;
			int left = getPaddingLeft() + column * columnWidth;
			int top = columnHeights[column];
			int bottom = top + childParams.topMargin
					+ getDecoratedMeasuredHeight(child) + childParams.bottomMargin;
			// Each card is placed at its unscrolled position minus the current offset, so a
			// relayout keeps the list where it was scrolled.
			layoutDecoratedWithMargins(
					child,
					left,
					top - verticalScrollOffset,
					left + columnWidth,
					bottom - verticalScrollOffset);
			columnHeights[column] = bottom;
		}

		Integer maxHeight = columns == 0 ? null : columnHeights[0];
		for (int index = 1, last = columns - 1; index <= last; index++) {
			int candidate = columnHeights[index];
			if (maxHeight < candidate) maxHeight = candidate;
			if (index == last) break;
		}
		int contentHeight = maxHeight != null ? maxHeight : getPaddingTop();
		totalHeight = contentHeight + getPaddingBottom();
		// Example: totalHeight 1200 in a 1000 view gives maxScroll 200. An earlier offset of 350
		// clamps to 200, and the children move down by the difference of 150.
		int maxScroll = Math.max(0, totalHeight - getHeight());
		int clampedScroll = Math.min(verticalScrollOffset, maxScroll);
		int scrollCorrection = verticalScrollOffset - clampedScroll;
		verticalScrollOffset = clampedScroll;
		if (scrollCorrection > 0) {
			offsetChildrenVertical(scrollCorrection);
		}
	}

	@Override
	public int scrollVerticallyBy(int dy,
								  @NonNull RecyclerView.Recycler recycler,
								  @NonNull RecyclerView.State state) {
		if (getChildCount() == 0 || dy == 0) return 0;
		int maxScroll = Math.max(0, totalHeight - getHeight());
		// Returns the distance actually scrolled. For example, offset 180, maxScroll 200 and dy 50
		// return 20, which lets RecyclerView see that the edge was reached.
		int nextOffset = Math.max(0, Math.min(verticalScrollOffset + dy, maxScroll));
		int deltaY = nextOffset - verticalScrollOffset;
		if (deltaY == 0) return 0;
		verticalScrollOffset = nextOffset;
		offsetChildrenVertical(-deltaY);
		return deltaY;
	}
}
