/*
 * A tool's request for the user's consent before it runs: which tool, what it will do and an
 * optional detail line.
 */
package com.belnovo.diodos.agent.tools

data class ToolConfirmRequest(
    val toolName: String,
    val action: String,
    val detail: String? = null,
)
