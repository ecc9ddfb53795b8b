/*
 * Serves the query_connections agent tool. It asks the running service for its connection list as
 * JSON, counts every entry, and returns the total, the number returned, and at most limit entries.
 */
package com.belnovo.diodos.agent.tools.impl.query

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.remote.Remote
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * 查询当前活动连接，返回连接总数以及最多 limit 条连接详情
 */
class ConnectionsTool : ToolDefinition() {
    override val name = "query_connections"
    override val description = "查询当前的网络连接信息，包括连接数量和连接详情"
    override val parameters = JsonSchemaBuilder.buildObject(
        mapOf("limit" to JsonSchemaBuilder.PropertySchema("integer", "返回的最大连接数量，默认 20"))
    )

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing or non-integer limit falls back to 20.
        val limit = arguments["limit"]?.jsonPrimitive?.intOrNull ?: 20
        return try {
            // If the remote or its clash manager is null, the early return leaves the try
            // expression with a failure before any query is made.
            val clashManager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            val response = json.parseToJsonElement(clashManager.queryConnections() ?: "{}")
            // If the response has no connections key, an empty array is used and totalCount is 0;
            // a non-object response throws and is reported by the catch.
            val connections = response.jsonObject["connections"]?.jsonArray ?: JsonArray(emptyList())

            val totalCount = connections.size
            // take keeps the first limit entries in response order; with 50 connections and limit
            // 20, totalCount is 50 and returnedCount is 20.
            val limitedConnections = connections.take(limit)

            val result = JsonObject(mapOf(
                "totalCount" to JsonPrimitive(totalCount),
                "returnedCount" to JsonPrimitive(limitedConnections.size),
                "connections" to JsonArray(limitedConnections)
            ))

            ToolResult(
                success = true,
                message = "当前共有 $totalCount 个活动连接",
                data = result
            )
        } catch (e: Exception) {
            // Parse or remote errors become an unsuccessful result that carries the exception
            // message, instead of propagating.
            ToolResult(false, "查询连接信息失败: ${e.message}", null)
        }
    }
}
