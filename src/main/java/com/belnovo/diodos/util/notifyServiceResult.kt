/*
 * Passes one service's name and result to the given callback unchanged, in the same call.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

fun notifyServiceResult(
    onServiceResult: (String, MediaTestResult) -> Unit,
    serviceName: String,
    result: MediaTestResult
) {
    onServiceResult.invoke(serviceName, result)
}
