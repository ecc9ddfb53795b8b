/*
 * Picks one service test by exact display name, waits a start delay based on that name's position
 * in the list, runs the matching MediaTestManager test, and passes the name and result to the
 * callback on the main dispatcher. Callers launching one coroutine per list entry get starts
 * spaced half a second apart.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs the test for a single service after a delay staggered by its position
 * in the list, then hands the result to the callback on the main thread.
 */
suspend fun runServiceTest(
    serviceNames: ArrayList<String>,
    serviceName: String,
    manager: MediaTestManager,
    callback: (String, MediaTestResult) -> Unit
) {
    // The delay is 500 ms times the list index, so the third entry (index 2) waits 1000 ms.
    // Duplicate names use the first match. A name missing from the list gives -1 and so -500, and
    // delay returns at once for values of zero or less.
    delay((serviceNames.indexOf(serviceName) * 500).toLong())

    // Names must match exactly, including case and spacing. Any other name skips the manager and
    // gets a result with both flags false and a fixed message.
    val result = when (serviceName) {
        "Netflix" -> manager.testNetflix()
        "YouTube Premium" -> manager.testYouTubePremium()
        "Disney+" -> manager.testDisneyPlus()
        "Bilibili台湾" -> manager.testBilibiliTW()
        "Bilibili港澳台" -> manager.testBilibiliHKMCTW()
        "Bilibili大陆限定" -> manager.testBilibiliChinaMainland()
        "Bahamut Anime" -> manager.testBahamutAnime()
        "myTVSuper" -> manager.testMyTVSuper()
        "ChatGPT" -> manager.testChatGPT()
        "Claude AI" -> manager.testClaudeAI()
        "Google Gemini" -> manager.testGoogleGemini()
        "Steam Currency" -> manager.testSteamCurrency()
        "HBO Max" -> manager.testHBOMax()
        "Hulu" -> manager.testHulu()
        "Hulu Japan" -> manager.testHuluJapan()
        "Bing区域" -> manager.testBingRegion()
        "Paramount+" -> manager.testParamountPlus()
        "BBC iPlayer" -> manager.testBBCiPlayer()
        "Peacock TV" -> manager.testPeacockTV()
        "DAZN" -> manager.testDazn()
        "Showmax" -> manager.testShowmax()
        "Viu.TV" -> manager.testViuTV()
        "Princess Connect Re:Dive Japan" -> manager.testPrincessConnectJP()
        "Pretty Derby Japan" -> manager.testPrettyDerbyJP()
        "SD Gundam G Generation Eternal" -> manager.testSDGundamGGE()
        "Kancolle Japan" -> manager.testKancolleJP()
        "Now E" -> manager.testNowE()
        "Pluto TV" -> manager.testPlutoTV()
        "AbemaTV" -> manager.testAbemaTV()
        "Starz" -> manager.testStarz()
        "MGM+" -> manager.testMGMPlus()
        "WOWOW" -> manager.testWowow()
        "Sling TV" -> manager.testSlingTV()
        "Mora" -> manager.testMora()
        "Lemino" -> manager.testLemino()
        "U-NEXT" -> manager.testUNext()
        "AnimeFesta" -> manager.testAnimeFesta()
        "Crackle" -> manager.testCrackle()
        "Meta AI" -> manager.testMetaAI()
        else -> MediaTestResult(false, false, "未知服务")
    }

    // The test runs on the caller's dispatcher. Only the callback is moved to Main, so it can
    // update UI state directly.
    withContext(Dispatchers.Main) {
        callback(serviceName, result)
    }
}
