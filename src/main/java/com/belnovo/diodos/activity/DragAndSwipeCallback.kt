/*
 * Drives RecyclerView gestures for two editor screens, chosen by classId: 0 treats the host as
 * ConfigProxiesEditorActivity, and any other value treats it as ConfigProvidersEditorActivity. The
 * host's isSortMode decides each gesture. In sort mode rows drag vertically, and onMove mirrors
 * each step into both the host list and the adapter and sets pendingOrderSave; clearView then
 * persists the order once the row is released. Outside sort mode rows swipe left, onChildDraw
 * paints a delete strip behind them, and onSwiped restores the row and asks for confirmation
 * before anything is deleted.
 */
package com.belnovo.diodos.activity

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.dialog.ConfirmDeleteDialog
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.launch

/**
 * classId must match the activity passed in, because every callback casts activity by classId and
 * a mismatch throws ClassCastException. cornerRadius and paint style the swipe background, and
 * iconMargin is the gap in pixels between deleteIcon and the row's right edge; a null deleteIcon
 * draws the background alone.
 */
class DragAndSwipeCallback(
    private val activity: AppCompatActivity,
    private val cornerRadius: Float,
    private val paint: Paint,
    private val deleteIcon: Drawable?,
    private val iconMargin: Int,
    private val classId: Int,
) : ItemTouchHelper.SimpleCallback(3, 4) {

    /**
     * Re-read at every gesture start, so toggling isSortMode takes effect on the next touch: sort
     * mode allows only UP and DOWN drags with no swipe, otherwise only LEFT swipes with no drag.
     */
    override fun getMovementFlags(view: RecyclerView, holder: RecyclerView.ViewHolder): Int {
        when (classId) {
            0 -> {
                val isSortMode = (activity as ConfigProxiesEditorActivity).isSortMode
                return ItemTouchHelper.Callback.makeMovementFlags(
                    if (isSortMode) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0,
                    if (!isSortMode) ItemTouchHelper.LEFT else 0
                )
            }
            else -> {
                val isSortMode = (activity as ConfigProvidersEditorActivity).isSortMode
                return ItemTouchHelper.Callback.makeMovementFlags(
                    if (isSortMode) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0,
                    if (!isSortMode) ItemTouchHelper.LEFT else 0
                )
            }
        }
    }

    override fun onMove(view: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        when (classId) {
            0 -> {
                val activity = this.activity as ConfigProxiesEditorActivity
                if (!activity.isSortMode) return false
                // Positions are read from the holders at call time; NO_POSITION means an adapter
                // update is still pending, and the move is refused.
                val from = holder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                if (from !in activity.proxies.indices || to !in activity.proxies.indices) return false
                // Remove-then-insert shifts the rows in between: moving from 2 to 0 on [a, b, c]
                // gives [c, a, b]. The same pair of operations is applied to the adapter so both
                // lists keep the same order.
                val item = activity.proxies.removeAt(from)
                activity.proxies.add(to, item)
                val adapter = activity.adapter
                // The adapter list is checked on its own; if its size differs from the host list,
                // the host list still moves but the adapter is neither updated nor notified.
                if (from in adapter.items.indices && to in adapter.items.indices) {
                    adapter.items.add(to, adapter.items.removeAt(from))
                    adapter.notifyItemMoved(from, to)
                }
                // Returning true lets ItemTouchHelper keep dragging; the save waits for clearView,
                // so a long drag writes once rather than once per step.
                activity.pendingOrderSave = true
                return true
            }
            else -> {
                val activity = this.activity as ConfigProvidersEditorActivity
                if (!activity.isSortMode) return false
                val from = holder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                // Same reorder as the proxies branch, with indices checked against
                // providerEntries.
                if (from !in activity.providerEntries.indices || to !in activity.providerEntries.indices) return false
                val item = activity.providerEntries.removeAt(from)
                activity.providerEntries.add(to, item)
                val adapter = activity.adapter
                if (from in adapter.items.indices && to in adapter.items.indices) {
                    adapter.items.add(to, adapter.items.removeAt(from))
                    adapter.notifyItemMoved(from, to)
                }
                activity.pendingOrderSave = true
                return true
            }
        }
    }

    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
        when (classId) {
            0 -> {
                val activity = activity as ConfigProxiesEditorActivity
                // getMovementFlags turns off swiping in sort mode; if a swipe still arrives, the
                // row is rebound so it slides back, and nothing else happens.
                if (activity.isSortMode) {
                    val position = holder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        activity.recyclerView.post {
                            activity.adapter.notifyItemChanged(position)
                        }
                    }
                    return
                }
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return
                // Put the swiped row back; deletion only happens after confirmation
                activity.recyclerView.post {
                    // Posting defers the rebind until ItemTouchHelper has finished handling the
                    // swipe; notifyItemChanged then rebinds the holder at that position.
                    activity.adapter.notifyItemChanged(position)
                }
                // The item is looked up by the position captured before the dialog; if that index
                // is no longer in the list, no dialog is shown.
                val proxy = activity.proxies.getOrNull(position) ?: return
                // The primary button runs DeleteProxyWithCleanup and the secondary button runs
                // DeleteProxyOnly, both holding the proxy captured here.
                ConfirmDeleteDialog.show(
                    activity,
                    activity.getString(R.string.config_proxy_delete_title),
                    activity.getString(R.string.config_proxy_delete_message, proxy.name),
                    DeleteProxyWithCleanup(activity, proxy),
                    confirmText = activity.getString(R.string.config_delete_and_cleanup),
                    secondaryText = activity.getString(R.string.config_delete_only),
                    onSecondary = DeleteProxyOnly(activity, proxy)
                )
                return
            }
            else -> {
                val activity = activity as ConfigProvidersEditorActivity
                if (activity.isSortMode) {
                    val position = holder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        activity.recyclerView.post {
                            activity.adapter.notifyItemChanged(position)
                        }
                    }
                    return
                }
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return
                // Put the swiped row back; deletion only happens after confirmation
                activity.recyclerView.post {
                    activity.adapter.notifyItemChanged(position)
                }
                val provider = activity.providerEntries.getOrNull(position) ?: return
                // Providers get a single confirm action with no secondary choice; the provider
                // object captured here is what deleteProvider receives.
                ConfirmDeleteDialog.show(
                    activity,
                    activity.getString(R.string.config_provider_delete_title),
                    activity.getString(R.string.config_provider_delete_message, provider.name),
                    { activity.deleteProvider(provider) }
                )
                return
            }
        }
    }

    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
        when (classId) {
            0 -> {
                // Only the start of a drag gets the lift effect: the row grows by 3%, fades to 92%
                // opacity and rises 16 px in translationZ over 150 ms. Swipe selection and the
                // null holder sent when a gesture ends leave the view alone; clearView undoes the
                // effect.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                    val itemView = holder.itemView
                    itemView?.animate()
                        ?.scaleX(1.03f)
                        ?.scaleY(1.03f)
                        ?.alpha(0.92f)
                        ?.translationZ(16f)
                        ?.setDuration(150)
                        ?.start()
                }
                return;
            }
            else -> {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                    val itemView = holder.itemView
                    itemView?.animate()
                        ?.scaleX(1.03f)
                        ?.scaleY(1.03f)
                        ?.alpha(0.92f)
                        ?.translationZ(16f)
                        ?.setDuration(150)
                        ?.start()
                }
                return;
            }
        }
    }

    override fun clearView(view: RecyclerView, holder: RecyclerView.ViewHolder) {
        when (classId) {
            0 -> {
                // super.clearView resets ItemTouchHelper's own view state first. The animation
                // then returns scale, alpha and elevation to rest over 200 ms, whether the gesture
                // was a drag or a swipe.
                super.clearView(view, holder)
                holder.itemView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .translationZ(0f)
                    .setDuration(200)
                    .start()
                val activity = activity as ConfigProxiesEditorActivity
                if (!activity.pendingOrderSave) return
                // The flag is cleared before the uuid and AST checks, so a drop with either one
                // missing discards the pending save instead of carrying it to the next gesture.
                activity.pendingOrderSave = false
                val profileUuid = activity.profileUuid ?: return
                val ast = activity.currentAst ?: return
                val currentContent = activity.currentContent
                // The loading indicator is shown before the coroutine starts; persistProxyOrder
                // runs in lifecycleScope, which ties it to the activity's lifecycle.
                activity.showLoading(activity.getString(R.string.config_editor_saving), true)
                activity.lifecycleScope.launch {
                    PersistProxyOrderTask(activity, currentContent, profileUuid, ast).run()
                }
                return
            }
            else -> {
                super.clearView(view, holder)
                holder.itemView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .translationZ(0f)
                    .setDuration(200)
                    .start()
                val activity = activity as ConfigProvidersEditorActivity
                if (!activity.pendingOrderSave) return
                activity.pendingOrderSave = false
                val profileUuid = activity.profileUuid ?: return
                // The names are copied now into a new list, so the lambda passed to commitChange
                // reorders by the order at release even if providerEntries changes afterwards.
                val orderedNames = activity.providerEntries.map { it.name }
                activity.commitChange(profileUuid, null) { content ->
                    activity.reorderProviders(content, orderedNames)
                }
                return
            }
        }
    }

    /**
     * Returns false for every classId, so a long press never starts a drag; ItemTouchHelper then
     * starts drags only through an explicit startDrag call.
     */
    override fun isLongPressDragEnabled(): Boolean {
        if (classId != 0) {
            return false
        }
        return false
    }

    override fun onChildDraw(canvas: Canvas, view: RecyclerView, holder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        when (classId) {
            0 -> {
                val itemView = holder.itemView
                val activity = activity as ConfigProxiesEditorActivity
                // In sort mode nothing is painted behind the row. A negative dX means a leftward
                // swipe, so the strip runs from the row's moved edge to its right edge: a right
                // edge of 1080 with dX -200 gives a rect from 880 to 1080.
                if (activity.isSortMode) {
                } else if (dX < 0f) {
                    val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    canvas.drawRoundRect(background, cornerRadius, cornerRadius, paint)
                    deleteIcon?.let { icon ->
                        val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
                        // The icon is centred vertically and pinned iconMargin from the right
                        // edge, independent of dX: top 100, height 120 and a 48 px icon give an
                        // iconTop of 136.
                        icon.setBounds(
                            itemView.right - iconMargin - icon.intrinsicWidth,
                            iconTop,
                            itemView.right - iconMargin,
                            iconTop + icon.intrinsicHeight
                        )
                        icon.draw(canvas)
                    }
                }
                // Painting happens before super.onChildDraw, which applies dX and dY to the row,
                // so the row is drawn over the strip.
                super.onChildDraw(canvas, view, holder, dX, dY, actionState, isCurrentlyActive)
                return
            }
            else -> {
                val itemView = holder.itemView
                val activity = activity as ConfigProvidersEditorActivity
                // Same background drawing as the proxies branch, with the host cast to
                // ConfigProvidersEditorActivity.
                if (activity.isSortMode) {
                } else if (dX < 0f) {
                    val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    canvas.drawRoundRect(background, cornerRadius, cornerRadius, paint)
                    deleteIcon?.let { icon ->
                        val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
                        icon.setBounds(
                            itemView.right - iconMargin - icon.intrinsicWidth,
                            iconTop,
                            itemView.right - iconMargin,
                            iconTop + icon.intrinsicHeight
                        )
                        icon.draw(canvas)
                    }
                }
                super.onChildDraw(canvas, view, holder, dX, dY, actionState, isCurrentlyActive)
                return
            }
        }
    }
}
