package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class GuideToolTest {
    @Test
    fun deleteTakesOnlyTheProfileOfTheGivenName() {
        val profiles = ProfileManager.getInstance(RuntimeEnvironment.getApplication())
        callOffMain { profiles.createProfile(Profile.Type.FILE, "Home backup", "").also { profiles.commitProfile(it) } }

        val result = callOffMain { GuideTool(3).deleteProfile(buildJsonObject { put("profile_name", "Home") }, profiles) }

        assertFalse(result.message, result.success)
        assertEquals(listOf("Home backup"), callOffMain { profiles.getAllProfiles() }.map { it.name })
    }
}
