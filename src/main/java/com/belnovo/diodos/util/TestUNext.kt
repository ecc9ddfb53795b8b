/*
 * Posts a GraphQL playlist request to the U-NEXT endpoint on the IO dispatcher and classifies
 * access from the resultStatus number in the JSON reply. A non-2xx status gives a network failure,
 * and any exception becomes a failure carrying its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// UNEXT 测试
suspend fun MediaTestManager.testUNext(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            // The body is a JSON GraphQL operation for a fixed content code. Inside the Kotlin raw
            // string, ${'$'} writes a literal dollar sign so the query keeps its $-prefixed
            // variables. trimIndent removes the common leading whitespace before the text is sent
            // as application/json.
            val req = Request.Builder()
                .url("https://cc.unext.jp")
                .method("POST", """
{
    "operationName":"cosmo_getPlaylistUrl",
    "variables":{
        "code":"ED00479780",
        "playMode":"caption",
        "bitrateLow":192,
        "bitrateHigh":null,
        "validationOnly":false
    },
    "query":"query cosmo_getPlaylistUrl(${'$'}code: String, ${'$'}playMode: String, ${'$'}bitrateLow: Int, ${'$'}bitrateHigh: Int, ${'$'}validationOnly: Boolean) {\n  webfront_playlistUrl(\n    code: ${'$'}code\n    playMode: ${'$'}playMode\n    bitrateLow: ${'$'}bitrateLow\n    bitrateHigh: ${'$'}bitrateHigh\n    validationOnly: ${'$'}validationOnly\n  ) {\n    subTitle\n    playToken\n    playTokenHash\n    beaconSpan\n    result {\n      errorCode\n      errorMessage\n      __typename\n    }\n    resultStatus\n    licenseExpireDate\n    urlInfo {\n      code\n      startPoint\n      resumePoint\n      endPoint\n      endrollStartPosition\n      holderId\n      saleTypeCode\n      sceneSearchList {\n        IMS_AD1\n        IMS_L\n        IMS_M\n        IMS_S\n        __typename\n      }\n      movieProfile {\n        cdnId\n        type\n        playlistUrl\n        movieAudioList {\n          audioType\n          __typename\n        }\n        licenseUrlList {\n          type\n          licenseUrl\n          __typename\n        }\n        __typename\n      }\n      umcContentId\n      movieSecurityLevelCode\n      captionFlg\n      dubFlg\n      commodityCode\n      movieAudioList {\n        audioType\n        __typename\n      }\n      __typename\n    }\n    __typename\n  }\n}\n"
}
""".trimIndent().toRequestBody("application/json".toMediaType()))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .build()
            val call = client.newCall(req)
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext MediaTestResult(false, false, "网络连接失败")
            }
            val body = response.body?.string() ?: ""
            // Only the digits after the resultStatus key are captured, and find takes the first
            // occurrence in the body.
            val statusRegex = Pattern.compile("\"resultStatus\"\\s*:\\s*(\\d+)")
            val statusMatcher = statusRegex.matcher(body)
            if (statusMatcher.find()) {
                // Status 200 or 475 maps to full support with JP, and 467 maps to a region
                // restriction. Any other number is echoed in the failure message, so 500 gives
                // 检测失败: 500.
                when (statusMatcher.group(1)) {
                    "200", "475" -> MediaTestResult(true, true, "完全支持", "JP")
                    "467" -> MediaTestResult(false, false, "地区限制")
                    else -> MediaTestResult(false, false, "检测失败: ${statusMatcher.group(1)}")
                }
            } else {
                // A reply with no resultStatus number at all is a plain detection failure without
                // a code.
                MediaTestResult(false, false, "检测失败")
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
