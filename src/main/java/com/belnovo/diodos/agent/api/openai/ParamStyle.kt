/*
 * The companion's concurrent map is shared by all instances and threads, keyed by a string.
 */
package com.belnovo.diodos.agent.api.openai

import java.util.concurrent.ConcurrentHashMap

/**
 * Request parameter adaptations for a host; known styles are cached in [learned].
 */
data class ParamStyle(
    val maxCompletionTokens: Boolean,
    val omitTemperature: Boolean,
    val official: Boolean,
) {
    companion object {
        val learned = ConcurrentHashMap<String, ParamStyle>()
    }
}
