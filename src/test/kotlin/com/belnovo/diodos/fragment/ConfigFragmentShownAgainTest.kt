package com.belnovo.diodos.fragment

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.settle
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The profile page and profiles changed while another tab shows (issue 34), in a class of its own:
 * run in one process before the page's other tests, their profile activations did not finish.
 */
@RunWith(AppTestRunner::class)
class ConfigFragmentShownAgainTest {
    @Test
    fun profilesAddedAndDeletedElsewhereAreListedWhenThePageIsShownAgain() {
        val profiles = ProfileManager.getInstance(RuntimeEnvironment.getApplication())
        val file = { name: String -> callOffMain { profiles.createProfile(Profile.Type.FILE, name, "").also { profiles.commitProfile(it) } } }
        callOffMain { profiles.ensureDefaultProfile() }
        val gone = file("gone")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.switchToNavigationItem("config")
        val names = { activity.supportFragmentManager.fragments.filterIsInstance<ConfigFragment>().singleOrNull()?.profileAdapter?.profiles?.map { it.name } }
        assertTrue(settle(400) { names()?.contains("gone") == true })

        activity.switchToNavigationItem("dashboard")
        // As the converter's "Add to profiles" and the AI agent's manage_profiles delete do.
        file("added")
        callOffMain { profiles.deleteProfile(gone) }
        activity.switchToNavigationItem("config")
        assertTrue("${names()}", settle(400) { names()!!.contains("added") && !names()!!.contains("gone") })
    }
}
