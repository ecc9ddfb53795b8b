/*
 * Hands a finished test result to the given callback after switching to the main dispatcher.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 通用服务测试结果处理
suspend fun testServiceResult(onResult: (MediaTestResult) -> Unit, result: MediaTestResult) {
    withContext(Dispatchers.Main) {
        onResult(result)
    }
}
