/*
 * Runs the core without a VPN (service mode 0): apps reach it through the proxy ports of the
 * loaded profile. It starts only when ServiceController lets this mode claim the slot, stays in the
 * foreground while the modules run, and stops itself when a module reports a load failure or a
 * stop is requested.
 */
package com.belnovo.diodos.service

import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.launch

class ClashService : BaseService() {
    private var reason: String? = null

    override fun onCreate() {
        super.onCreate()
        ClashRuntime.startForeground(this)
        if (!ServiceController.onServiceCreated(ClashServiceMode.Clash)) {
            stopSelf()
            return
        }
        ServiceController.setServiceRunning(true)
        launch {
            reason = ClashRuntime.runModules(this@ClashService, emptyList())
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        val owned = synchronized(ServiceController.lock) { ServiceController.current == ClashServiceMode.Clash }
        if (owned) {
            ClashRuntime.stop(applicationContext, ClashServiceMode.Clash, reason)
        }
    }
}
