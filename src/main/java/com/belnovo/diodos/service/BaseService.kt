/*
 * Base of the service-process services that run coroutines: their scope lives from onCreate to
 * onDestroy, and the shared processing directory sits next to the imported and pending ones.
 */
package com.belnovo.diodos.service

import android.app.Service
import com.belnovo.diodos.service.util.processingDir
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class BaseService : Service(), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    /** Where a fetch is validated before it replaces a profile; guarded by ProfileProcessor.processLock. */
    fun getProcessingDir(): File = processingDir

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
