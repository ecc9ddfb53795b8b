package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.JsOverrideManager
import com.belnovo.diodos.util.JsScriptManager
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
        repeat(800) {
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

    /** A committed FILE profile whose config.yaml is [yaml], in the service of this test's Application. */
    fun profileWith(yaml: String): UUID {
        freshRemote()
        return created(yaml)
    }

    fun freshRemote() {
        // Remote is process-wide: the binding of an earlier test's Application is dropped, and
        // the next one is made from this test's Application.
        Remote.service.unbind()
        Remote.Service::class.java.getDeclaredField("context").apply { isAccessible = true }.set(Remote.service, context)
        // So are JsOverrideManager, whose lock an earlier test's work may hold on a looper now gone,
        // and the managers that would keep the earlier Application's files and scripts.
        for (manager in listOf(JsOverrideManager::class.java, ProfileManager::class.java, JsScriptManager::class.java)) {
            manager.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun created(yaml: String): UUID = await {
        val uuid = createProfile(Profile.Type.FILE, "Editor", "")
        check(writeProfileContent(uuid, yaml))
        check(commitProfile(uuid))
        uuid
    }

    fun content(uuid: UUID): String = await { readProfileContent(uuid)!! }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The text field of a form row, found by the row's title. */
    fun field(root: View, label: String): EditText = all(root).filterIsInstance<EditText>().first { edit ->
        val row = generateSequence(edit.parent as ViewGroup) { it.parent as? ViewGroup }
            .first { p -> all(p).any { it is TextView && it !is EditText && it.text.isNotEmpty() } }
        all(row).any { it is TextView && it !is EditText && it.text.toString() == label }
    }

    /** The form that [caller] last started, opened and worked by [fill]; once it closes, its result goes back. */
    fun <A : Activity> saveForm(caller: Activity, cls: Class<A>, fill: A.() -> Unit): A {
        val started = shadowOf(caller).nextStartedActivityForResult
        val form = Robolectric.buildActivity(cls, started.intent).setup().get()
        form.fill()
        val result = shadowOf(form)
        if (form.isFinishing) shadowOf(caller).receiveResult(started.intent, result.resultCode, result.resultIntent)
        return form
    }

    fun <A : Activity> open(cls: Class<A>, uuid: UUID): A {
        val intent = Intent(context, cls).putExtra("extra_profile_uuid", uuid.toString())
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
