/*
 * Follows whether any screen of the app is visible, through the process lifecycle. When the app
 * goes to the background it starts onAppBackground (lightweight mode may then end the frontend
 * process); coming back to the foreground cancels that. attach is called once from the
 * Application's onCreate.
 */
package com.belnovo.diodos.util

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.service.store.ServiceStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ApplicationObserver : DefaultLifecycleObserver {

    @Volatile
    var appVisible: Boolean = false
        private set

    internal lateinit var context: Context
        private set

    internal val serviceStore: ServiceStore by lazy { ServiceStore(context) }

    private var backgroundJob: Job? = null

    @JvmStatic
    fun attach(application: Application) {
        context = application
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        appVisible = true
        backgroundJob?.cancel()
        backgroundJob = null
    }

    override fun onStop(owner: LifecycleOwner) {
        appVisible = false
        backgroundJob?.cancel()
        backgroundJob = Global.launch { onAppBackground() }
    }
}
