/*
 * Base of the screens that run as one suspend main(): onCreate launches main() in the activity's
 * coroutine scope, lifecycle and service broadcasts arrive on the events channel, a screen shows
 * its Design with setContentDesign, and the defer block runs once when the activity is destroyed.
 * A screen that registers itself with Remote.broadcasts gets the service's news as events.
 */
package com.belnovo.diodos

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.design.Design
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.store.UiStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.io.applyLanguageCompatible

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope(), Broadcasts.Observer {
    /** Kinds of what happened to the activity or the service. */
    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
    }

    val uiStore: UiStore by lazy { UiStore(this) }
    val events = Channel<Event>(Channel.UNLIMITED)

    /** Runs once in onDestroy, after main() is cancelled, in the application-wide scope. */
    var defer: suspend () -> Unit = {}

    fun defer(operation: suspend () -> Unit) {
        defer = operation
    }

    abstract suspend fun main()

    fun setContentDesign(design: Design<*>) {
        setContentView(design.root)
    }

    /** The chosen language reaches each screen built on this base, as it reaches the others. */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.applyLanguageCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch { main() }
    }

    override fun onStart() {
        super.onStart()
        events.trySend(Event.ActivityStart)
    }

    override fun onStop() {
        super.onStop()
        events.trySend(Event.ActivityStop)
    }

    override fun onDestroy() {
        cancel()
        val pending = defer
        Global.launch { pending() }
        super.onDestroy()
    }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileUpdateStarted(uuid: UUID) {}

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {}
}
