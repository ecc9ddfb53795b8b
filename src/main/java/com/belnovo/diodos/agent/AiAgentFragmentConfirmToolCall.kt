/*
 * Suspends the calling coroutine until the user allows or denies a tool action in a confirmation
 * dialog, and returns true only for an explicit allow. It returns false at once when the fragment
 * has no context or is not added.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.tools.ToolConfirmRequest
import com.belnovo.diodos.dialog.DiodosConfirmDialog
import com.belnovo.diodos.meta.R

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun AiAgentFragment.confirmToolCall(request: ToolConfirmRequest): Boolean {
    val ctx = context ?: return false
    if (!isAdded) return false
    // The text is the action, then any non-blank detail after a blank line, then a line naming the
    // tool.
    val message = buildString {
        append(request.action)
        request.detail?.takeIf { it.isNotBlank() }?.let {
            append("\n\n")
            append(it)
        }
        append("\n\n")
        append(getString(R.string.ai_tool_confirm_source, request.toolName))
    }
    return suspendCancellableCoroutine { continuation ->
        // Allow resumes with true; deny closes the dialog, which counts as a denial below.
        val dialog = DiodosConfirmDialog(
            ctx,
            getString(R.string.ai_tool_confirm_title),
            message,
            getString(R.string.ai_tool_confirm_allow),
            getString(R.string.ai_tool_confirm_deny),
            {
                if (continuation.isActive) continuation.resume(true, null)
            }
        )
        // Dismissing the dialog without a choice counts as a denial
        dialog.setOnDismissListener {
            // The isActive check means only the first of a choice, a dismissal or a cancellation
            // resumes the coroutine.
            if (continuation.isActive) continuation.resume(false, null)
        }
        // Cancelling the coroutine closes the dialog. The dismiss listener then finds the
        // continuation inactive and does nothing.
        continuation.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }
}
