/*
 * The bound service through which the app reaches the service process: its binder hands out the
 * clash manager (the running core) and the profile manager. Its creation is broadcast as
 * ACTION_SERVICE_RECREATED, so app screens reload state after the background process restarts.
 */
package com.belnovo.diodos.service

import android.content.Intent
import android.os.IBinder
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.service.remote.IClashManager
import com.belnovo.diodos.service.remote.IProfileManager
import com.belnovo.diodos.service.remote.IRemoteService
import com.belnovo.diodos.service.remote.IRemoteServiceDelegate

class RemoteService : BaseService(), IRemoteService {
    private val clash by lazy { ClashManager(this) }
    private val profile by lazy { ProfileManager(this) }
    private val binder by lazy { IRemoteServiceDelegate(this) }

    override fun onCreate() {
        super.onCreate()
        sendBroadcastSelf(Intent(Intents.ACTION_SERVICE_RECREATED))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun clash(): IClashManager = clash

    override fun profile(): IProfileManager = profile
}
