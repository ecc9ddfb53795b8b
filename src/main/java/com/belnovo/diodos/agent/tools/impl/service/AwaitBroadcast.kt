/*
 * Suspends the ServiceControlTool until Remote.broadcasts delivers an event of type T, then
 * resumes with that event.
 */
package com.belnovo.diodos.agent.tools.impl.service

import com.belnovo.diodos.remote.Remote
import java.util.Observer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 挂起直到收到类型为 [T] 的广播事件；协程被取消时移除观察者。
 */
internal suspend inline fun <reified T> ServiceControlTool.awaitBroadcast(): T? {
    return suspendCancellableCoroutine<T?> { cont ->
        lateinit var observer: Observer
        observer = Observer { _, event ->
            if (event is T && cont.isActive) {
                Remote.broadcasts.deleteObserver(observer)
                // The isActive check keeps later matching events from resuming a continuation that
                // has already completed.
                cont.resume(event)
            }
        }
        Remote.broadcasts.addObserver(observer)
        cont.invokeOnCancellation { Remote.broadcasts.deleteObserver(observer) }
    }
}
