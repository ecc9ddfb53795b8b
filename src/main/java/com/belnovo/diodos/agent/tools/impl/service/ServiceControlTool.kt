/*
 * The service control side of the agent's control_service tool: waits for the outcome of a start
 * that was just requested, as the service broadcasts it.
 */
package com.belnovo.diodos.agent.tools.impl.service

object ServiceControlTool {
    /**
     * Suspends until the service reports Started, or Failed with its stop reason.
     */
    suspend fun startServiceResult(): ServiceResult? = awaitBroadcast<ServiceResult>()
}
