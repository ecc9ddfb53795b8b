/*
 * Runs one of three unrelated jobs on an untyped argument, selected by kind: 0 appends tool-call
 * entries to a JSON array, 1 reorders a config's proxy-groups to follow a list of names, and any
 * other value appends flat tool definitions. Both arg0 and items are cast inside each branch, so a
 * mismatched kind, argument and list combination throws ClassCastException.
 */
package com.belnovo.diodos.agent.api.openai

import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.util.ConfigAst
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 多用途回调：
 * kind=0：向 JsonArrayBuilder 添加 tool_calls 数组项；
 * kind=1：按给定顺序重排配置中的 proxy-groups；
 * 其他：向 JsonArrayBuilder 添加扁平格式的工具定义项。
 */
class OpenAiClientLambda3(private val items: List<Any>, private val kind: Int) :
    Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg0: Any?) {
        when (kind) {
            0 -> {
                val builder = arg0 as JsonArrayBuilder
                // Produces the same shape as the assistant tool_calls entries in
                // ChatRequestArrayWriter: id, a fixed type, and name plus arguments under "function".
                for (tc in items as List<AiToolCall>) {
                    builder.addJsonObject {
                        put("id", tc.id)
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", tc.name)
                            put("arguments", tc.arguments)
                        }
                    }
                }
            }

            1 -> {
                val ast = arg0 as ConfigAst
                // Here items is the list of names in the desired order; reorder takes it as the
                // groups' current positions under the "proxy-groups" key.
                val names = ast.namesOf("proxy-groups")
                ast.reorder("proxy-groups", (items as List<String>).map { names.indexOf(it) })
            }

            else -> {
                val builder = arg0 as JsonArrayBuilder
                // Unlike ChatRequestArrayWriter, name, description and parameters sit at the top
                // level with no "function" wrapper, and strict is always false.
                for (tool in items as List<ToolDefinition>) {
                    builder.add(
                        buildJsonObject {
                            put("type", "function")
                            put("name", tool.name)
                            put("description", tool.description)
                            put("parameters", tool.parameters)
                            put("strict", false)
                        },
                    )
                }
            }
        }
    }
}
