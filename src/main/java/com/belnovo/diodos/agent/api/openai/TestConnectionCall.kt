/*
 * Sends a minimal non-streamed request to the configured model and returns true only for a
 * successful HTTP status; any exception, including a network failure, yields false.
 */
package com.belnovo.diodos.agent.api.openai

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun OpenAiResponsesClient.testConnectionCall(): Boolean {
    return try {
        val body = buildJsonObject {
            put("model", config.model)
            put("input", "Hi")
            put("max_output_tokens", 16)
            put("store", false)
        }.toString()
        val response = httpClient.newCall(request(body, stream = false))
            .execute()
        // use closes the response even though only its status is read.
        response.use { it.isSuccessful }
    } catch (_: Exception) {
        false
    }
}
