/*
 * Scrolls the owner fragment's chat list to its last message when posted to a view. classId picks
 * whether the auto-scroll setting and a non-empty list are checked first.
 */
package com.belnovo.diodos.agent

class AiAgentScrollRunnable(
    private val owner: AiAgentFragment,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val messages = owner.messages
                if (owner.autoScrollEnabled && messages.isNotEmpty()) {
                    owner.recyclerView.scrollToPosition(messages.size - 1)
                }
            }
            1 -> if (owner.autoScrollEnabled) {
                owner.recyclerView.scrollToPosition(owner.messages.size - 1)
            }
            // Case 2 scrolls whatever the setting is. The insets callback posts it when the
            // keyboard opens.
            2 -> {
                owner.recyclerView.scrollToPosition(owner.messages.size - 1)
            }
            else -> {
                owner.recyclerView.scrollToPosition(owner.messages.size - 1)
            }
        }
    }
}
