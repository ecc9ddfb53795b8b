/*
 * Feeds subscription-userinfo style strings to SubscriptionInfoManager and reads the saved record
 * back under either of the two names passed in.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.model.SubscriptionInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SubscriptionInfoManagerTest {
    private val manager = SubscriptionInfoManager(RuntimeEnvironment.getApplication())

    @Test
    fun userInfoNumbersInAnyFormAreReadAndAMalformedHeaderKeepsTheLastRecord() = runBlocking {
        // Keys are matched in any case, and numbers may use decimals or exponents. 1.5E3 becomes
        // 1500, the empty download 0, 2e10 becomes 20,000,000,000, and 1700000000.5 is cut to
        // 1700000000.
        manager.saveSubscriptionInfoFromUserInfo("airport", "Main", "Upload=1.5E3;download=;total=2e10; expire=1700000000.5")
        val saved = SubscriptionInfo(1500, 0, 20_000_000_000, 1700000000)
        // The name padded with spaces still finds the record.
        assertEquals(saved, manager.getSubscriptionInfo(" Main "))
        assertEquals(mapOf("airport" to saved, "Main" to saved), manager.getAllSubscriptionInfo())

        // The test treats this string as malformed and expects the record saved above to remain
        // unchanged.
        manager.saveSubscriptionInfoFromUserInfo("airport", "Main", "upload=0.5; total=9")
        assertEquals(saved, manager.getSubscriptionInfo("airport"))
    }
}
