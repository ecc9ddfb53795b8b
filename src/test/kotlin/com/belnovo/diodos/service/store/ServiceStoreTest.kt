package com.belnovo.diodos.service.store

import com.belnovo.diodos.AppTestRunner
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ServiceStoreTest {
    /** On a fresh install, the profile activated while other callers open the store stays active. */
    @Test
    fun activeProfileSetBeforeTheFileExistsSurvivesStoresOpenedMeanwhile() {
        val app = RuntimeEnvironment.getApplication()
        var lost = 0
        repeat(100) {
            // Each round starts with no file, as a fresh install does (the last round's write may still make it again).
            while (app.getSharedPreferencesPath("service").delete()) Thread.sleep(5)
            val uuid = UUID.randomUUID()
            val done = AtomicBoolean()
            val others = thread { while (!done.get()) ServiceStore(app).activeProfile }
            Thread.sleep(2)
            ServiceStore(app).activeProfile = uuid
            Thread.sleep(5)
            done.set(true)
            others.join()
            if (ServiceStore(app).activeProfile != uuid) lost++
        }
        assertEquals(0, lost)
    }
}
