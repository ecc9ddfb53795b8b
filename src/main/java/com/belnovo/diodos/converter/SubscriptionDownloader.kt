/*
 * Declares a download result: content plus two optional text values, and fetches a subscription
 * URL into one.
 */
package com.belnovo.diodos.converter

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class SubscriptionDownloader {

    data class Result(
        val content: String,
        val subscriptionUserinfo: String?,
        val profileUpdateInterval: String?,
    )

    companion object {
        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        /**
         * GETs the URL with the given User-Agent; a non-2xx answer throws IOException. The
         * subscription headers are passed on as the upstream sent them.
         */
        fun download(url: String, userAgent: String): Result {
            val request = Request.Builder().url(url).header("User-Agent", userAgent).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body?.string() ?: throw IOException("Empty response body")
                return Result(
                    body,
                    response.header("Subscription-Userinfo"),
                    response.header("Profile-Update-Interval"),
                )
            }
        }
    }
}
