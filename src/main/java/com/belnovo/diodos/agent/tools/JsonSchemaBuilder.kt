/*
 * Builds the JSON schema objects that describe a tool's parameters to the model.
 */
package com.belnovo.diodos.agent.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object JsonSchemaBuilder {

    data class PropertySchema(
        val type: String,
        val description: String,
        val enumValues: List<String>? = null,
    )

    /**
     * An object schema with the given properties, in map order, and the required names.
     */
    fun buildObject(
        properties: Map<String, PropertySchema>,
        required: List<String> = emptyList(),
    ): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            for ((name, schema) in properties) {
                putJsonObject(name) {
                    put("type", schema.type)
                    put("description", schema.description)
                    schema.enumValues?.let { values ->
                        putJsonArray("enum") { values.forEach { add(it) } }
                    }
                }
            }
        }
        putJsonArray("required") { required.forEach { add(it) } }
    }
}
