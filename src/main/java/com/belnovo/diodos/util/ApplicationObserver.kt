/*
 * Follows whether any screen of the app is visible by counting started activities. When the last
 * one stops it starts onAppBackground (lightweight mode may then end the frontend process); a
 * screen starting again cancels that. attach is called once from the Application's onCreate.
 */
package com.belnovo.diodos.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.service.store.ServiceStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ApplicationObserver : Application.ActivityLifecycleCallbacks {

    @Volatile
    var appVisible: Boolean = false
        private set

    internal lateinit var context: Context
        private set

    internal val serviceStore: ServiceStore by lazy { ServiceStore(context) }

    private var startedActivities = 0

    private var backgroundJob: Job? = null

    @JvmStatic
    fun attach(application: Application) {
        context = application
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1) {
            appVisible = true
            backgroundJob?.cancel()
            backgroundJob = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
        if (startedActivities == 0) {
            appVisible = false
            backgroundJob?.cancel()
            backgroundJob = Global.launch { onAppBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
