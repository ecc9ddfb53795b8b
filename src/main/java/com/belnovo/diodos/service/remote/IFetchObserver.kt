/*
 * Receives progress of a profile fetch (download, validation, providers) from the service. Across
 * processes it travels as a binder: IFetchObserverDelegate serves an app-side observer, and
 * IFetchObserverProxy is how the service calls it. The status crosses as a Parcelable under code 1.
 */
package com.belnovo.diodos.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.belnovo.diodos.core.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}

class IFetchObserverDelegate(observer: IFetchObserver) : Binder(), IFetchObserver by observer {
    override fun getInterfaceDescriptor(): String = DESCRIPTOR

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        updateStatus(FetchStatus.CREATOR.createFromParcel(data))
        reply?.writeNoException()
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.belnovo.diodos.service.remote.IFetchObserver"
    }
}

class IFetchObserverProxy(val remote: IBinder) : IFetchObserver {
    override fun updateStatus(status: FetchStatus) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IFetchObserverDelegate.DESCRIPTOR)
            status.writeToParcel(data, 0)
            remote.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
