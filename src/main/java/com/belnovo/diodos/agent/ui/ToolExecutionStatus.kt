/*
 * The state of one tool call in the chat, in order: waiting, running, done or failed.
 */
package com.belnovo.diodos.agent.ui

enum class ToolExecutionStatus {
    PENDING,
    EXECUTING,
    COMPLETED,
    FAILED,
}
