/*
 * The app's Application: publishes itself through Global and holds an application-wide coroutine
 * scope for work that must outlive a screen.
 */
package com.belnovo.diodos

import android.app.Application
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.util.ApplicationObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Global.application_ = this
        ApplicationObserver.attach(this)
    }

    companion object {
        /** Outlives any screen; work launched here finishes even when its fragment is gone. */
        val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
