/*
 * Shows a toast reporting a failed speed test, with the exception's message.
 */
package com.belnovo.diodos.service

class ShowFailureToastAction(
    private val service: SystemProxySwitchService,
    private val e: Exception
) {
    
    suspend fun execute() {
        service.showToast("测速失败: ${e.message}")
    }
}
