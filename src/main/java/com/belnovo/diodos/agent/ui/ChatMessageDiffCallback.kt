/*
 * Lets DiffUtil match chat rows by id and decide when a row's shown content has changed.
 */
package com.belnovo.diodos.agent.ui

import androidx.recyclerview.widget.DiffUtil
import com.belnovo.diodos.agent.api.AiMessage

class ChatMessageDiffCallback : DiffUtil.ItemCallback<ChatMessage>() {
    override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        // For non-assistant messages both casts give null, so their content counts as equal;
        // timestamp, isStopped and thinkingStartTime are not compared.
        return (oldItem.message as? AiMessage.Assistant)?.content ==
                (newItem.message as? AiMessage.Assistant)?.content &&
                oldItem.isStreaming == newItem.isStreaming &&
                oldItem.thinking == newItem.thinking &&
                oldItem.toolExecutions == newItem.toolExecutions
    }
}
