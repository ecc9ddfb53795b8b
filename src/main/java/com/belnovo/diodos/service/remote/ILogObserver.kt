/*
 * Receives the core's log lines from the service while an app screen watches them. Across
 * processes it travels as a binder, like IFetchObserver: the message crosses as a Parcelable under
 * code 1, one-way so a slow screen never holds up the core's log stream.
 */
package com.belnovo.diodos.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.belnovo.diodos.core.model.LogMessage

fun interface ILogObserver {
    fun newItem(log: LogMessage)
}

class ILogObserverDelegate(observer: ILogObserver) : Binder(), ILogObserver by observer {
    override fun getInterfaceDescriptor(): String = DESCRIPTOR

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        newItem(LogMessage.CREATOR.createFromParcel(data))
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.belnovo.diodos.service.remote.ILogObserver"
    }
}

class ILogObserverProxy(val remote: IBinder) : ILogObserver {
    override fun newItem(log: LogMessage) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(ILogObserverDelegate.DESCRIPTOR)
            log.writeToParcel(data, 0)
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}
