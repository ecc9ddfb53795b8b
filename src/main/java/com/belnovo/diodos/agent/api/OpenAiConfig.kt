/*
 * Holds the connection and sampling settings for calls to the OpenAI API, plus two mode flags.
 */
package com.belnovo.diodos.agent.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without apiKey; every other missing field, including both flags, takes its
 * default.
 */
@Serializable
data class OpenAiConfig(
    val apiKey: String,
    val baseUrl: String = "https://api.openai.com",
    val model: String = "gpt-6.2-sol",
    val maxTokens: Int = 4096,
    val temperature: Float = 0.7f,
    val toolCallCompatMode: Boolean = false,
    val useResponsesApi: Boolean = false,
)
