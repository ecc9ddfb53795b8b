/*
 * Holds one tool call's id, name, status and optional result or preview text, with a toString that
 * prints the status by name.
 */
package com.belnovo.diodos.agent.ui

data class ToolExecution(
    val id: String,           // 工具调用 ID
    val name: String,         // 工具名称
    val status: ToolExecutionStatus, // PENDING, EXECUTING, COMPLETED, FAILED
    val result: String? = null, // 执行结果
    val preview: String? = null, // 预览内容
    val fullPreview: String? = null // 完整预览
) {
    override fun toString(): String {
        val statusName = status.name
        return "ToolExecution(id=$id, name=$name, status=$statusName, result=$result, preview=$preview, fullPreview=$fullPreview)"
    }
}
