/*
 * Holds the agent's tools by name, in registration order; the tool list sent to the model is
 * map.values.
 */
package com.belnovo.diodos.agent.tools

class ToolRegistry {
    val map = LinkedHashMap<String, ToolDefinition>()

    fun register(tool: ToolDefinition) {
        map[tool.name] = tool
    }

    fun getTool(name: String): ToolDefinition? = map[name]
}
