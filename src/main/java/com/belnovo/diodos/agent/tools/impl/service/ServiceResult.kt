/*
 * The outcome awaited from a service broadcast: started, or failed with a reason.
 */
package com.belnovo.diodos.agent.tools.impl.service

/**
 * 取自广播带回的等待结果：服务已启动，或带失败原因返回。
 */
sealed class ServiceResult {
    object Started : ServiceResult()
    data class Failed(val reason: String) : ServiceResult()
}
