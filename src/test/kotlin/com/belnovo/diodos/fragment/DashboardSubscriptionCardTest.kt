/*
 * Inserts an imported URL profile record directly into the service's store, marks it active, and
 * reads the map the dashboard builds for its subscription card. This checks how the remaining
 * traffic and progress are derived when usage exceeds the total.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.settle
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The dashboard's subscription card figures for the active URL profile. */
@RunWith(AppTestRunner::class)
class DashboardSubscriptionCardTest {
    /** 700 B up and 600 B down of a 1000 B quota: nothing is left, not a negative amount. */
    @Test
    fun quotaUsedBeyondItsTotalLeavesNothingRemaining() {
        val app = RuntimeEnvironment.getApplication()
        // A random UUID keeps this record apart from any other profile rows.
        val uuid = UUID.randomUUID()
        // The figures are 700 up, 600 down and a total of 1000; the used traffic is 1300, which is
        // more than the total.
        callOffMain { ImportedDao().insert(Imported(uuid, "Sub", Profile.Type.Url, "https://sub.example/a", 0L, 700L, 600L, 1000L, 0L)) }
        // Set before launch, so the dashboard's first load finds this profile active.
        ServiceStore(app).activeProfile = uuid
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val dashboard = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        // The data is null, or not a map, until the card has loaded.
        val data = { dashboard.latestSubscriptionInfoData as? Map<*, *> }
        assertTrue(settle { data()?.get("profileName") == "Sub" })
        assertEquals("0 B", data()!!["remainingTraffic"])
        // Progress is capped at 100 even though usage is 130% of the total.
        assertEquals(100, data()!!["progressPercentage"])
    }
}
