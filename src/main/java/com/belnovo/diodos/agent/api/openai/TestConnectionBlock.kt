/*
 * Checks the endpoint and credentials with a blocking, authenticated GET to baseUrl/models and
 * returns whether the status was 2xx. Any Exception, including network failures, yields false
 * instead of propagating.
 */
package com.belnovo.diodos.agent.api.openai

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * testConnection 的协程体：请求 /models 接口，
 * 在 try/catch 中执行 HTTP 请求，返回连接是否成功的布尔值。
 */
class TestConnectionBlock(val client: OpenAiClient) {
    suspend fun CoroutineScope.run(): Boolean {
        return try {
            val request = Request.Builder()
            request.url("${client.config.baseUrl}/models")
            val authorization = "Bearer ${client.config.apiKey}"
            request.header("Authorization", authorization)
            request.method("GET", null)
            val call = client.httpClient.newCall(request.build())
            // execute blocks the calling thread until headers arrive, and use closes the response
            // once the status has been read.
            call.execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
