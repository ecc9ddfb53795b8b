/*
 * Holds one tool call's id, name, integer status code and optional result or preview text, with a
 * toString that prints the status by name.
 */
package com.belnovo.diodos.agent.ui

data class ToolExecution(
    val id: String,           // 工具调用 ID
    val name: String,         // 工具名称
    val status: Int,          // 1=PENDING, 2=EXECUTING, 3=COMPLETED, 4=FAILED
    val result: String? = null, // 执行结果
    val preview: String? = null, // 预览内容
    val fullPreview: String? = null // 完整预览
) {
    /**
     * Status codes outside 1 to 4 print as the text "null", so status 0 gives status=null.
     */
    override fun toString(): String {
        val statusName = when (status) {
            1 -> "PENDING"
            2 -> "EXECUTING"
            3 -> "COMPLETED"
            4 -> "FAILED"
            else -> "null"
        }
        return "ToolExecution(id=$id, name=$name, status=$statusName, result=$result, preview=$preview, fullPreview=$fullPreview)"
    }
}
