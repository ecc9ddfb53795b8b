/*
 * Runs a region or availability check for one named media, AI or game service and hands the
 * outcome to a callback. The caller passes a display name, a `when` expression picks the matching
 * per-service test, and the resulting `MediaTestResult` is then passed to the callback on the main
 * dispatcher. The class keeps no state, so one instance can serve any number of calls, including
 * concurrent ones.
 */
package com.belnovo.diodos.util

import android.content.Context
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.model.MediaTestResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class MediaTestManager {

    /** One client for every test, following redirects so final URLs show where a service sent us. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** A desktop browser's user agent, so services answer as they would to a browser. */
    val userAgent: String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /** Localized result texts come from the application's resources. */
    val context: Context
        get() = Global.application
    
    /**
     * Must be called from a coroutine, and it suspends until the chosen test finishes. If that
     * test throws, the exception leaves this method and the callback is never invoked.
     */
    suspend fun testService(serviceName: String, callback: (MediaTestResult) -> Unit) {
        // Names are matched exactly and case-sensitively against the labels below. For example,
        // "netflix" in lowercase matches no branch and falls to `else`, which yields
        // `MediaTestResult(false, false, …)` with a fixed message. Every branch except "Netflix"
        // switches to `Dispatchers.IO`, while `testNetflix()` runs on whatever dispatcher the
        // caller is using.
        val result = when (serviceName) {
            "Netflix" -> testNetflix()
            "YouTube Premium" -> withContext(Dispatchers.IO) { testYouTubePremium() }
            "Disney+" -> withContext(Dispatchers.IO) { testDisneyPlus() }
            "Steam Currency" -> withContext(Dispatchers.IO) { testSteamCurrency() }
            "ChatGPT" -> withContext(Dispatchers.IO) { testChatGPT() }
            "Claude AI" -> withContext(Dispatchers.IO) { testClaudeAI() }
            "Meta AI" -> withContext(Dispatchers.IO) { testMetaAI() }
            "Google Gemini" -> withContext(Dispatchers.IO) { testGoogleGemini() }
            "Hulu" -> withContext(Dispatchers.IO) { testHulu() }
            "Hulu Japan" -> withContext(Dispatchers.IO) { testHuluJapan() }
            "DAZN" -> withContext(Dispatchers.IO) { testDazn() }
            "HBO Max" -> withContext(Dispatchers.IO) { testHBOMax() }
            "Peacock TV" -> withContext(Dispatchers.IO) { testPeacockTV() }
            "Paramount+" -> withContext(Dispatchers.IO) { testParamountPlus() }
            "BBC iPlayer" -> withContext(Dispatchers.IO) { testBBCiPlayer() }
            "Viu.TV" -> withContext(Dispatchers.IO) { testViuTV() }
            "myTVSuper" -> withContext(Dispatchers.IO) { testMyTVSuper() }
            "Bilibili港澳台" -> withContext(Dispatchers.IO) { testBilibiliHKMCTW() }
            "Bilibili台湾" -> withContext(Dispatchers.IO) { testBilibiliTW() }
            "Bilibili大陆限定" -> withContext(Dispatchers.IO) { testBilibiliChinaMainland() }
            "AbemaTV" -> withContext(Dispatchers.IO) { testAbemaTV() }
            "Showmax" -> withContext(Dispatchers.IO) { testShowmax() }
            "U-NEXT" -> withContext(Dispatchers.IO) { testUNext() }
            "Starz" -> withContext(Dispatchers.IO) { testStarz() }
            "Sling TV" -> withContext(Dispatchers.IO) { testSlingTV() }
            "Pluto TV" -> withContext(Dispatchers.IO) { testPlutoTV() }
            "Crackle" -> withContext(Dispatchers.IO) { testCrackle() }
            "WOWOW" -> withContext(Dispatchers.IO) { testWowow() }
            "Now E" -> withContext(Dispatchers.IO) { testNowE() }
            "MGM+" -> withContext(Dispatchers.IO) { testMGMPlus() }
            "Lemino" -> withContext(Dispatchers.IO) { testLemino() }
            "Bahamut Anime" -> withContext(Dispatchers.IO) { testBahamutAnime() }
            "AnimeFesta" -> withContext(Dispatchers.IO) { testAnimeFesta() }
            "Mora" -> withContext(Dispatchers.IO) { testMora() }
            "SD Gundam G Generation Eternal" -> withContext(Dispatchers.IO) { testSDGundamGGE() }
            "Pretty Derby Japan" -> withContext(Dispatchers.IO) { testPrettyDerbyJP() }
            "Princess Connect Re:Dive Japan" -> withContext(Dispatchers.IO) { testPrincessConnectJP() }
            "Kancolle Japan" -> withContext(Dispatchers.IO) { testKancolleJP() }
            "Bing区域" -> withContext(Dispatchers.IO) { testBingRegion() }
            else -> MediaTestResult(false, false, "未知服务")
        }
        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            // Runs exactly once per call on `Dispatchers.Main`, so the callback may touch UI
            // state. This requires a main dispatcher to be available in the running environment.
            callback(result)
        }
    }
}

/** A random lowercase hex string, used as a per-request session value. */
internal fun generateRandomString(length: Int = 32): String {
    val random = java.security.SecureRandom()
    return buildString(length) { repeat(length) { append("0123456789abcdef"[random.nextInt(16)]) } }
}
