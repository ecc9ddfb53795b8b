/*
 * Holds the app-wide MainApplication, which must be assigned before application is read, and an
 * IO-dispatcher coroutine scope for background work.
 */
package com.belnovo.diodos.common

import android.app.Application
import com.belnovo.diodos.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object Global : CoroutineScope by CoroutineScope(Dispatchers.IO) {
    lateinit var application_: MainApplication

    val application: Application
        get() = application_
}
