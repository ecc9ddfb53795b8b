/*
 * Drives long-press drag reordering of dashboard cards through ItemTouchHelper; swiping is off.
 * onMove decides whether the dragged card may swap with the hovered one and hands the swap to the
 * adapter. onSelectedChanged and clearView lift and then settle the card, and report the start and
 * end of a drag to an optional listener. onMoved keeps the scroll position steady after a swap.
 * isDragEnabled controls both long-press start and the allowed directions, so changing it at
 * runtime turns reordering on or off.
 */
package com.belnovo.diodos.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.util.DragStateListener;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DashboardDragHelper extends ItemTouchHelper.Callback {
	public final DraggableCardAdapter adapter;
	public boolean isDragEnabled;
	public DragStateListener onDragStateChangedListener;
	public RecyclerView.ViewHolder draggedViewHolder;


	public DashboardDragHelper(DraggableCardAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return isDragEnabled;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView,
								@NonNull RecyclerView.ViewHolder viewHolder) {
		// With drag disabled the flags are 0, so no direction is allowed.
		int dragFlags = isDragEnabled
				? ItemTouchHelper.UP | ItemTouchHelper.DOWN
						| ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
		return makeMovementFlags(dragFlags, 0);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView,
						  @NonNull RecyclerView.ViewHolder source,
						  @NonNull RecyclerView.ViewHolder target) {
		int fromPosition = source.getAdapterPosition();
		int toPosition = target.getAdapterPosition();
		// A holder without a valid adapter position cannot be swapped.
		if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
			return false;
		}
		if (fromPosition == toPosition) return false;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// The masonry layout has no span lookup, so every move there goes straight to the adapter,
		// skipping the grid rules below.
		if (layoutManager instanceof DashboardMasonryLayoutManager) {
			return adapter.onItemMove(fromPosition, toPosition);
		}
		GridLayoutManager gridManager = layoutManager instanceof GridLayoutManager
				? (GridLayoutManager) layoutManager : null;
		if (gridManager == null) return false;
		int fromSpan = gridManager.getSpanSizeLookup().getSpanSize(fromPosition);
		int toSpan = gridManager.getSpanSizeLookup().getSpanSize(toPosition);
		int fromIndex = gridManager.getSpanSizeLookup().getSpanIndex(
				fromPosition, gridManager.getSpanCount());
		int toIndex = gridManager.getSpanSizeLookup().getSpanIndex(
				toPosition, gridManager.getSpanCount());
		// Cards of different span sizes may only swap with an immediate neighbor.
		if (fromSpan != toSpan && Math.abs(fromPosition - toPosition) != 1) return false;
		// For two single-span cards, getColumnIndex gives each card's row. When the rows match,
		// only adjacent positions may swap; otherwise the span indexes must be equal, which keeps
		// the move within one column.
		if (fromSpan == 1 && toSpan == 1) {
			int fromColumn = getColumnIndex(fromPosition, gridManager);
			int toColumn = getColumnIndex(toPosition, gridManager);
			boolean isSameColumn = fromIndex == toIndex;
			boolean isSameRow = fromColumn == toColumn;
			if (isSameRow) {
				if (Math.abs(fromPosition - toPosition) != 1) return false;
			} else {
				if (!isSameColumn) return false;
			}
		}
		boolean moved = adapter.onItemMove(fromPosition, toPosition);
		if (moved) {
			// A swap can change the span index where later items start, so the cached span indexes
			// are dropped after each successful move.
			gridManager.getSpanSizeLookup().invalidateSpanIndexCache();
		}
		return moved;
	}

	/** Returns the row that holds {@code targetPosition}, counting span sizes of the items before it. */
	private int getColumnIndex(int targetPosition, GridLayoutManager gridManager) {
		// Example: span count 2 and span sizes 2, 1, 1 for positions 0 to 2. For target 3 the
		// result is 2: position 0 fills row 0, and positions 1 and 2 fill row 1. The cost grows
		// linearly with targetPosition.
		int spanCount = gridManager.getSpanCount();
		int spanIndex = 0;
		int row = 0;
		for (int position = 0; position < targetPosition; position++) {
			int spanSize = gridManager.getSpanSizeLookup().getSpanSize(position);
			if (spanIndex + spanSize > spanCount) {
				spanIndex = 0;
				row++;
			}
			spanIndex += spanSize;
			if (spanIndex >= spanCount) {
				spanIndex = 0;
				row++;
			}
		}
		if (spanIndex + gridManager.getSpanSizeLookup().getSpanSize(targetPosition) > spanCount) {
			row++;
		}
		return row;
	}

	/**
	 * Left empty because swiping is never enabled.
	 */
	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {}

	@Override
	public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder,
								  int actionState) {
		if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
			// Idle clears the held card and tells the listener the drag has ended.
			draggedViewHolder = null;
			DragStateListener onDragStateChangedListener = this.onDragStateChangedListener;
			if (onDragStateChangedListener != null) {
				onDragStateChangedListener.invoke(false);
			}
			return;
		}
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			draggedViewHolder = viewHolder;
			// The adapter is marked as dragging before the listener runs, so the listener already
			// sees the flag set.
			adapter.isDragging = true;
			DragStateListener onDragStateChangedListener = this.onDragStateChangedListener;
			if (onDragStateChangedListener != null) {
				onDragStateChangedListener.invoke(true);
			}
			RecyclerView.ViewHolder currentDragged = viewHolder;
			if (currentDragged != null) {
				View itemView = currentDragged.itemView;
				if (itemView != null) {
					// Lifts the card: 5% larger, slightly transparent and raised 16 in Z over 150
					// ms. clearView animates these values back.
					ViewPropertyAnimator animator = itemView.animate();
					if (animator != null) {
						ViewPropertyAnimator scaledX = animator.scaleX(1.05f);
						if (scaledX != null) {
							ViewPropertyAnimator scaledY = scaledX.scaleY(1.05f);
							if (scaledY != null) {
								ViewPropertyAnimator alpha = scaledY.alpha(0.9f);
								if (alpha != null) {
									ViewPropertyAnimator translationZ = alpha.translationZ(16f);
									if (translationZ != null) {
										ViewPropertyAnimator duration = translationZ.setDuration(150);
										if (duration != null) {
											duration.start();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView,
						  @NonNull RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		viewHolder.itemView.animate()
				.scaleX(1f)
				.scaleY(1f)
				.alpha(1f)
				.translationZ(0f)
				.setDuration(200)
				.start();
		// Posted instead of run now, so it runs after this clearView call has returned: the drag
		// is over, and the new order is reported once.
		recyclerView.post(() -> {
			adapter.isDragging = false;
			Function1<List<DashboardCard>, Unit> listener = adapter.getOrderChangedListener();
			if (listener != null) {
				listener.invoke(adapter.getCards());
			}
		});
	}

	@Override
	public void onMoved(@NonNull RecyclerView recyclerView,
						@NonNull RecyclerView.ViewHolder viewHolder, int fromPosition,
						@NonNull RecyclerView.ViewHolder target,
						int toPosition, int x, int y) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		GridLayoutManager gridManager = layoutManager instanceof GridLayoutManager
				? (GridLayoutManager) layoutManager : null;
		if (gridManager == null) return;
		// After a swap, scans the attached first-column cards other than the two swapped ones.
		// Removed items and views without grid params are skipped.
		int childCount = gridManager.getChildCount();
		for (int child = 0; child < childCount; child++) {
			View view = gridManager.getChildAt(child);
			if (view != null
					&& view != viewHolder.itemView
					&& view != target.itemView) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				GridLayoutManager.LayoutParams gridParams = layoutParams
						instanceof GridLayoutManager.LayoutParams
						? (GridLayoutManager.LayoutParams) layoutParams : null;
				boolean canScroll = gridParams != null
						&& gridParams.getSpanIndex() == 0
						&& !gridParams.isItemRemoved();
				if (!canScroll) continue;
				int childTop = gridManager.getDecoratedTop(view) - gridParams.topMargin;
				int childBottom = gridManager.getDecoratedBottom(view)
						+ gridParams.bottomMargin;
				// A first-column row that just scrolled out above the padding: keep it in view.
				if (childTop < recyclerView.getPaddingTop()
						&& childBottom == recyclerView.getPaddingTop()) {
					int targetPosition = recyclerView.getChildViewHolder(view)
							.getBindingAdapterPosition();
					if (targetPosition != RecyclerView.NO_POSITION) {
						// Here the offset is negative, because the row's top lies above the
						// padding. Scrolling to the row with that offset anchors the layout on it
						// and leaves it exactly where it is. Only the first such row is handled.
						gridManager.scrollToPositionWithOffset(targetPosition,
								childTop - recyclerView.getPaddingTop());
					}
					return;
				}
			}
		}
	}
}
