/*
 * Region checks of the services that MediaTestManager and runServiceTest name beside the ones in
 * their own files: each fetches the service's page or API with the manager's client and user
 * agent on the IO dispatcher and reads availability and region from the status, the final URL
 * after redirects, or markers in the body. An exception becomes a failure result with its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

private fun MediaTestManager.fetch(url: String): Response =
    client.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute()

/** Two-letter region from a URL path such as /jp/title/1 or /en-gb/, upper-cased. */
private fun regionFromPath(path: String): String? {
    val first = path.trim('/').substringBefore('/')
    return when {
        first.length == 2 && first.all { it.isLetter() } -> first.uppercase()
        first.length == 5 && first[2] == '-' -> first.substring(3).uppercase()
        else -> null
    }
}

private fun find(body: String, pattern: String): String? = Regex(pattern).find(body)?.groupValues?.get(1)

/**
 * Netflix: two licensed (non-original) titles are opened. Either one playing means the full
 * catalogue; both missing means only Netflix originals; a 403 means the service refuses the
 * region.
 */
suspend fun MediaTestManager.testNetflix(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val probes = listOf("81280792", "70143836").map { id ->
            fetch("https://www.netflix.com/title/$id").use { response ->
                val region = regionFromPath(response.request.url.encodedPath)
                    ?: find(response.body?.string().orEmpty(), "\"requestCountry\":\\{\"id\":\"([A-Z]{2})\"")
                when (response.code) {
                    200 -> NetflixDetector.NetflixTestResult(id, region, true)
                    404 -> NetflixDetector.NetflixTestResult(id, region, false)
                    else -> NetflixDetector.NetflixTestResult(id, false, false, region, "HTTP ${response.code}")
                }
            }
        }
        val region = probes.firstNotNullOfOrNull { it.region } ?: "US"
        when {
            probes.any { it.playable } -> MediaTestResult(true, true, "完全支持", region)
            probes.all { it.success } -> MediaTestResult(true, false, "仅支持自制剧", region)
            else -> MediaTestResult(false, false, "不支持")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Disney+: the home page sends unsupported regions to an "unavailable" page. */
suspend fun MediaTestManager.testDisneyPlus(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.disneyplus.com/").use { response ->
            val finalUrl = response.request.url
            when {
                finalUrl.toString().contains("unavailable") -> MediaTestResult(false, false, "地区限制")
                finalUrl.toString().contains("preview") -> MediaTestResult(false, false, "即将上线")
                !response.isSuccessful -> MediaTestResult(false, false, "网络连接失败")
                else -> {
                    val region = find(response.body?.string().orEmpty(), "\"countryCode\"\\s*:\\s*\"([A-Z]{2})\"")
                        ?: regionFromPath(finalUrl.encodedPath)
                    MediaTestResult(true, true, "完全支持", region)
                }
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Meta AI: blocked regions get the geo-block page instead of the app. */
suspend fun MediaTestManager.testMetaAI(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.meta.ai/").use { response ->
            val body = response.body?.string().orEmpty()
            when {
                body.contains("AbraGeoBlockedError") || response.request.url.toString().contains("unavailable") ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", find(body, "\"code\"\\s*:\\s*\"([A-Z]{2})\""))
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Google Gemini: the page carries an availability flag and the three-letter region code. */
suspend fun MediaTestManager.testGoogleGemini(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://gemini.google.com/").use { response ->
            if (!response.isSuccessful) return@use MediaTestResult(false, false, "网络连接失败")
            val body = response.body?.string().orEmpty()
            val region = find(body, ",2,1,200,\"([A-Z]{3})\"")
            if (body.contains("45631641,null,true")) {
                MediaTestResult(true, true, "完全支持", region)
            } else {
                MediaTestResult(false, false, "地区限制", region)
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Hulu (US): outside the US the site answers 403 or sends visitors to its blocked page. */
suspend fun MediaTestManager.testHulu(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.hulu.com/welcome").use { response ->
            val finalUrl = response.request.url.toString()
            when {
                response.code == 403 || finalUrl.contains("unavailable") || finalUrl.contains("blocked") ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "US")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Hulu Japan: visitors from outside Japan are redirected to the restriction notice. */
suspend fun MediaTestManager.testHuluJapan(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.hulu.jp/login").use { response ->
            when {
                response.request.url.toString().contains("restrict") || response.code == 403 ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "JP")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** HBO Max: unsupported regions land on the geo-availability page; others carry their country. */
suspend fun MediaTestManager.testHBOMax(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.max.com/").use { response ->
            val finalUrl = response.request.url
            when {
                finalUrl.toString().contains("geo-availability") || response.code == 403 ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> {
                    val region = regionFromPath(finalUrl.encodedPath)
                        ?: find(response.body?.string().orEmpty(), "\"countryCode\"\\s*:\\s*\"([A-Z]{2})\"")
                    MediaTestResult(true, true, "完全支持", region)
                }
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** myTVSuper: the session endpoint reports region 1 for Hong Kong viewers. */
suspend fun MediaTestManager.testMyTVSuper(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.mytvsuper.com/api/auth/getSession/self/").use { response ->
            if (!response.isSuccessful) return@use MediaTestResult(false, false, "网络连接失败")
            val region = find(response.body?.string().orEmpty(), "\"region\"\\s*:\\s*(\\d+)")
            if (region == "1") {
                MediaTestResult(true, true, "完全支持", "HK")
            } else {
                MediaTestResult(false, false, "地区限制")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** MGM+: a US service that refuses other regions with 403. */
suspend fun MediaTestManager.testMGMPlus(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://www.mgmplus.com/").use { response ->
            when {
                response.code == 403 || response.request.url.toString().contains("unavailable") ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "US")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Lemino: Japan only; other regions get 403. */
suspend fun MediaTestManager.testLemino(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://lemino.docomo.ne.jp/").use { response ->
            when {
                response.code == 403 -> MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "JP")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Mora: the music store answers 403 outside Japan. */
suspend fun MediaTestManager.testMora(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://mora.jp/").use { response ->
            when {
                response.code == 403 || response.request.url.toString().contains("error") ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "JP")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}

/** Kancolle: the DMM game page sends visitors from outside Japan to its "foreign" notice. */
suspend fun MediaTestManager.testKancolleJP(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        fetch("https://play.games.dmm.com/game/kancolle").use { response ->
            when {
                response.request.url.toString().contains("foreign") || response.code == 403 ->
                    MediaTestResult(false, false, "地区限制")
                response.isSuccessful -> MediaTestResult(true, true, "完全支持", "JP")
                else -> MediaTestResult(false, false, "网络连接失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
