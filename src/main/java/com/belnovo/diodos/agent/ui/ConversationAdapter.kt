/*
 * Feeds a RecyclerView a conversation list headed by a fixed "new conversation" row, with one view
 * type per kind of the sealed Item class. The caller submits a list of Items,
 * ConversationDiffCallback matches rows, and onBindViewHolder fills each row and routes taps to
 * the constructor lambdas. SwipeToDeleteCallback, attached through an ItemTouchHelper, lets
 * conversation rows be swiped left over a painted red delete strip. It reports the swipe through
 * onDeleteConversation, which is left to do the deletion.
 */
package com.belnovo.diodos.agent.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.store.Conversation
import com.belnovo.diodos.meta.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConversationAdapter(
    internal val onConversationClick: (Conversation) -> Unit,
    private val onNewConversationClick: () -> Unit,
    private val onDeleteConversation: (Conversation) -> Unit
) : ListAdapter<ConversationAdapter.Item, RecyclerView.ViewHolder>(ConversationDiffCallback()) {

    /**
     * A single header object and one entry per conversation, each carrying whether it is the
     * selected one, which drives the icon tint.
     */
    sealed class Item {
        object NewConversation : Item()
        data class ConversationItem(
            val conversation: Conversation,
            val isSelected: Boolean
        ) : Item()
    }

    inner class NewConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up its child views once at creation so every later bind reuses them.
     */
    inner class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.conversation_title)
        val timeText: TextView = itemView.findViewById(R.id.conversation_time)
        val messageCount: TextView = itemView.findViewById(R.id.message_count)
        val icon: android.widget.ImageView = itemView.findViewById(R.id.conversation_icon)
    }

    /**
     * Swiping a conversation row deletes it through onDeleteConversation.
     */
    fun createSwipeToDeleteHelper(): ItemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback(this))

    /**
     * View type 0 is the header and 1 a conversation row; onCreateViewHolder and the casts in
     * onBindViewHolder depend on this mapping.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is Item.NewConversation -> 0
            is Item.ConversationItem -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_new_conversation, parent, false)
                NewConversationViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation, parent, false)
                ConversationViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is Item.NewConversation -> {
                // The cast holds because view type 0 always produces a NewConversationViewHolder.
                val newConvHolder = holder as NewConversationViewHolder

                // 整个item点击
                newConvHolder.itemView.setOnClickListener {
                    onNewConversationClick()
                }

                //  内容区点击
                val contentLayout = newConvHolder.itemView.findViewById<android.view.View>(R.id.new_conversation_content)
                // The inner content view gets the same listener so a tap there also starts a new
                // conversation; if the layout has no such view, this step is skipped.
                contentLayout?.setOnClickListener {
                    onNewConversationClick()
                }
            }
            is Item.ConversationItem -> {
                val convHolder = holder as ConversationViewHolder
                val conversation = item.conversation

                convHolder.titleText.text = conversation.title

                val currentTime = System.currentTimeMillis()
                val updatedAt = conversation.updatedAt
                // Example: an update 150,000 ms ago falls under one hour, so the minutes string
                // gets 150,000 / 60,000 = 2; eight days passes every bucket and prints the date. A
                // future updatedAt gives a negative diff, which shows as "just now".
                val diff = currentTime - updatedAt

                convHolder.timeText.text = when {
                    diff < 60_000 -> convHolder.itemView.context.getString(R.string.ai_time_just_now)
                    diff < 3_600_000 -> convHolder.itemView.context.getString(R.string.ai_time_minutes_ago, (diff / 60_000).toInt())
                    diff < 86_400_000 -> convHolder.itemView.context.getString(R.string.ai_time_hours_ago, (diff / 3_600_000).toInt())
                    diff < 604_800_000 -> convHolder.itemView.context.getString(R.string.ai_time_days_ago, (diff / 86_400_000).toInt())
                    else -> {
                        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        sdf.format(Date(updatedAt))
                    }
                }

                // Only user and assistant entries count toward the total; messages with any other
                // role are left out.
                val messageCount = conversation.messages.count {
                    it.role == "user" || it.role == "assistant"
                }
                convHolder.messageCount.text = convHolder.itemView.context.getString(R.string.ai_message_count, messageCount)

                // The flag is part of the item's equality, so a change in selection makes DiffUtil
                // rebind the row with the other tint.
                if (item.isSelected) {
                    convHolder.icon.setColorFilter(convHolder.itemView.context.getSelectedTint())
                } else {
                    convHolder.icon.setColorFilter(convHolder.itemView.context.getUnselectedTint())
                }

                // Set on every bind, replacing the listener left from whatever a recycled holder
                // showed before.
                convHolder.itemView.setOnClickListener {
                    onConversationClick(conversation)
                }
            }
        }
    }

    // SwipeToDeleteCallback
    class SwipeToDeleteCallback(private val adapter: ConversationAdapter)
        : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        private val deleteBackground = android.graphics.Paint().apply {
            color = android.graphics.Color.parseColor("#FF3B30")  // 删除红色
        }
        private val deleteTextPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
        }

        /**
         * Decides swipe directions per row, so the header can never be swiped while conversation
         * rows move left only.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            //  只允许对 ConversationViewHolder 滑动删除
            return if (viewHolder is ConversationViewHolder) {
                makeMovementFlags(0, ItemTouchHelper.LEFT)
            } else {
                0  // NewConversationViewHolder 不允许滑动
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return false  // 禁用拖动排序
        }

        /**
         * Finds the swiped row by its current position and hands its conversation to
         * onDeleteConversation; nothing is removed here, so the row leaves only when a new list is
         * submitted.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            when (val item = adapter.getItem(position)) {
                is Item.ConversationItem -> {
                    adapter.onDeleteConversation(item.conversation)
                }
                else -> { }
            }
        }

        override fun onChildDraw(
            c: android.graphics.Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            //  只对 ConversationViewHolder 绘制删除背景
            if (viewHolder !is ConversationViewHolder) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }

            val itemView = viewHolder.itemView
            // Corner radius of 12dp in pixels; the text size below uses scaledDensity so it
            // follows the user's font scale.
            val radius = 12f * recyclerView.context.resources.displayMetrics.density

            //  更新 Paint 的文本大小
            deleteTextPaint.textSize = 14f * recyclerView.context.resources.displayMetrics.scaledDensity

            // The strip spans from the row's shifted right edge to its original one; for example,
            // dX = -200 on a row whose right is 1080 fills 880 to 1080.
            if (dX < 0) {
                //  向左滑动，显示删除背景，从右向左滑动
                c.drawRoundRect(
                    android.graphics.RectF(
                        itemView.right + dX,
                        itemView.top.toFloat(),
                        itemView.right.toFloat(),
                        itemView.bottom.toFloat()
                    ),
                    radius, radius, deleteBackground
                )

                //  "删除"文字
                val deleteText = recyclerView.context.getString(R.string.delete)
                // Baseline at the row's vertical middle plus a third of the text size, placing the
                // label near the visual center.
                val textY = itemView.top + (itemView.height / 2f) + (deleteTextPaint.textSize / 3f)
                val offset = 60 * recyclerView.context.resources.displayMetrics.density
                // With centered alignment the label's middle sits 60dp in from the right edge, so
                // the shifted row covers it until the swipe passes about that distance.
                val textX = itemView.right - offset
                c.drawText(deleteText, textX, textY, deleteTextPaint)
            }

            // Lets ItemTouchHelper move the row by dX after the strip and label are painted, so
            // the row covers whatever part of them it still overlaps.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    // DiffUtil
    class ConversationDiffCallback : DiffUtil.ItemCallback<Item>() {
        /**
         * The header matches only another header; conversation rows match by id, so an updated
         * conversation is treated as the same row.
         */
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return when {
                oldItem is Item.NewConversation && newItem is Item.NewConversation -> true
                oldItem is Item.ConversationItem && newItem is Item.ConversationItem ->
                    oldItem.conversation.id == newItem.conversation.id
                else -> false
            }
        }

        /**
         * Relies on Item equality: the header object equals itself, and ConversationItem, a data
         * class, compares its conversation and isSelected.
         */
        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem == newItem
        }
    }

    // 选择状态管理
    var selectedConversationId: String? = null
}

// Conversation icon tints: the accent for the open conversation, the secondary text color for the
// others.
private fun Context.getSelectedTint(): Int = ContextCompat.getColor(this, R.color.fly_primary)

private fun Context.getUnselectedTint(): Int = ContextCompat.getColor(this, R.color.fly_text_secondary)
