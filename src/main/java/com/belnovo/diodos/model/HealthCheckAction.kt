/*
 * Runs a health check on a named proxy group inside withClash.
 */
package com.belnovo.diodos.model

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.healthCheckAction(group: String) = withClash {
    healthCheck(group)
}
