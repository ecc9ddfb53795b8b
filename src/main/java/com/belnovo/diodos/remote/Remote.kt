/*
 * The app's link to the service: broadcasts carries the state the service reports, and service
 * holds the binder of RemoteService once bound. Both are made on first use in the process, which
 * also registers the broadcast receiver.
 */
package com.belnovo.diodos.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.belnovo.diodos.AppCrashedActivity
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.service.RemoteService
import com.belnovo.diodos.service.remote.IRemoteService
import com.belnovo.diodos.service.remote.IRemoteServiceProxy
import kotlinx.coroutines.CompletableDeferred

object Remote {
    val broadcasts: Broadcasts by lazy { Broadcasts(Global.application).also { it.register() } }

    val service: Service by lazy { Service(Global.application) }

    /** A value that is set when it becomes available and that callers can wait for. */
    class Resource<T>(private val request: () -> Unit) {
        @Volatile
        private var deferred = CompletableDeferred<T>()

        /** Waits for the value, asking for it (binding the service) if none is there yet. */
        suspend fun get(): T {
            val current = deferred
            if (!current.isCompleted) request()
            return current.await()
        }

        fun set(value: T) {
            synchronized(this) {
                if (deferred.isCompleted) deferred = CompletableDeferred()
                deferred.complete(value)
            }
        }

        /** Drops [value] if it is still the current one, so the next get waits for a fresh one. */
        fun reset(value: T) {
            synchronized(this) {
                if (deferred.isCompleted && deferred.getCompleted() == value) {
                    deferred = CompletableDeferred()
                }
            }
        }

        fun clear() {
            synchronized(this) {
                if (deferred.isCompleted) deferred = CompletableDeferred()
            }
        }
    }

    class Service(private val context: Context) {
        val remote = Resource<IRemoteService> { bind() }

        @Volatile
        private var bound = false

        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder == null) return
                remote.set(binder as? IRemoteService ?: IRemoteServiceProxy(binder))
            }

            // Called only when the service's process died while bound, not on unbind.
            override fun onServiceDisconnected(name: ComponentName?) {
                remote.clear()
                context.startActivity(
                    Intent(context, AppCrashedActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        @Synchronized
        fun bind() {
            if (bound) return
            bound = context.bindService(Intent(context, RemoteService::class.java), connection, Context.BIND_AUTO_CREATE)
        }

        @Synchronized
        fun unbind() {
            if (!bound) return
            bound = false
            context.unbindService(connection)
            remote.clear()
        }
    }
}
