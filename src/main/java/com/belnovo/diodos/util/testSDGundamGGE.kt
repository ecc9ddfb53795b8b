/*
 * Sends an empty protobuf POST to the game's consent endpoint with client-style headers, then maps
 * only the status code. 200 means full support tagged Global, 483 means a region restriction, and
 * any other code means a failed detection. The response body is never read.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun MediaTestManager.testSDGundamGGE(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.gl.eternal.channel.or.jp/api/pvt/consent/view?user_id=649635267711712178")
            .method("POST", ByteArray(0).toRequestBody("application/protobuf".toMediaType()))
            .header("Host", "api.gl.eternal.channel.or.jp")
            .header("X-Content-Is-Encrypted", "True")
            .header("X-Language", "hk")
            .header("Accept", "application/protobuf")
            .header("X-Unity-Version", "2022.3.45f1")
            .header("User-Agent", "GETERNAL/25041500 CFNetwork/3826.400.120 Darwin/24.3.0")
            .header("Content-Type", "application/protobuf")
            .build()

        val response = client.newCall(request).execute()

        when(response.use { it.code }){
            200 -> MediaTestResult(true, true, "完全支持", "Global")
            // 483 is not a standard HTTP status. The code treats it as the server's region-block
            // answer.
            483 -> MediaTestResult(false, false, "地区限制")
            else -> MediaTestResult(false, false, "检测失败")
        }

    } catch (e: Exception) {
        // Exceptions such as timeouts or DNS errors end up here, so the caller always gets a
        // result instead of an exception.
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
