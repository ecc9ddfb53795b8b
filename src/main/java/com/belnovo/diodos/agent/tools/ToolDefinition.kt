/*
 * Base type for an agent tool. Subclasses supply a name, a description and a JSON parameters
 * object, and execute with JSON arguments and a context; by default no confirmation is requested.
 * (The Kotlin form of ToolDefinition.java, whose execute is this suspend function seen from Java.)
 */
package com.belnovo.diodos.agent.tools

import kotlinx.serialization.json.JsonObject

abstract class ToolDefinition {
    abstract val name: String

    abstract val description: String

    abstract val parameters: JsonObject

    open fun confirmation(arguments: JsonObject): ToolConfirmRequest? = null

    abstract suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult
}
