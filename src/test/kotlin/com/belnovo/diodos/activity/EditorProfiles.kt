package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import java.util.UUID
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of the config editor tests: a FILE profile holding the YAML given, the editor opened on it. */
object EditorProfiles {
    val context get() = RuntimeEnvironment.getApplication()
    val profiles get() = ProfileManager.getInstance(context)

    /** Works the main looper (the service binds there) until [done] holds. */
    fun until(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        if (!done()) fail("condition not reached")
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun <T> await(block: suspend ProfileManager.() -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { profiles.block() }
        until { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** A committed FILE profile whose config.yaml is [yaml]. */
    fun profileWith(yaml: String): UUID = await {
        val uuid = createProfile(Profile.Type.FILE, "Editor", "")
        check(writeProfileContent(uuid, yaml))
        check(commitProfile(uuid))
        uuid
    }

    fun content(uuid: UUID): String = await { readProfileContent(uuid)!! }

    fun <A : Activity> open(cls: Class<A>, uuid: UUID, extras: Intent.() -> Unit = {}): A {
        val intent = Intent(context, cls).putExtra("extra_profile_uuid", uuid.toString()).apply(extras)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
