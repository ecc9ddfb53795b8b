/*
 * Loads one Steam store app page on the IO dispatcher and extracts the price currency from its
 * HTML. It reports the currency both in the message and as the fourth result argument, while
 * non-2xx statuses and exceptions become failure results.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

// Steam 货币检测
suspend fun MediaTestManager.testSteamCurrency(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://store.steampowered.com/app/761830")
                .header("User-Agent", userAgent)
                .build()
            val call = client.newCall(req)
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext MediaTestResult(false, false, "网络连接失败")
            }
            val body = response.body?.string() ?: ""
            // Either a single or a double quote may close the key and wrap the value, so
            // priceCurrency":"USD" captures USD. The value stops at the next quote.
            val currencyRegex = Pattern.compile("priceCurrency[\"\']\\s*:\\s*[\"\']([^\"\']+)[\"\']")
            val matcher = currencyRegex.matcher(body)
            // Only the first match in the page is used, and a page without one is a detection
            // failure, not a region block.
            if (matcher.find()) {
                val currency = matcher.group(1)
                MediaTestResult(true, true, "货币: $currency", currency)
            } else {
                MediaTestResult(false, false, "检测失败")
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
