package com.belnovo.diodos.service.clash.module

import android.os.SystemClock
import android.util.Log

import com.belnovo.diodos.core.bridge.Bridge

import kotlinx.coroutines.CoroutineScope

// Stops the HTTP and TUN listeners
val closeTun: suspend CoroutineScope.() -> Int = {
    SystemClock.elapsedRealtime()
    Bridge.nativeStopHttp()
    SystemClock.elapsedRealtime()

    Bridge.nativeStopTun()
    SystemClock.elapsedRealtime()
    Log.d("Diodos", "TunModule: HTTP/TUN closed", null)
}
