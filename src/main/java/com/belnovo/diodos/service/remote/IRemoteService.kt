/*
 * The binder RemoteService hands to the app: it gives out the clash manager and the profile
 * manager, each as its own binder. In the service's process the app gets the delegate itself and
 * calls it directly; across processes IRemoteServiceProxy fetches the two binders and wraps them
 * in their proxies.
 */
package com.belnovo.diodos.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager
}

class IRemoteServiceDelegate(service: IRemoteService) : Binder(), IRemoteService by service {
    override fun getInterfaceDescriptor(): String = DESCRIPTOR

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags)
        if (reply == null) return false
        data.enforceInterface(DESCRIPTOR)
        val binder: IBinder = if (code == 1) {
            clash().let { it as? IBinder ?: IClashManagerDelegate(it) }
        } else {
            profile().let { it as? IBinder ?: IProfileManagerDelegate(it) }
        }
        reply.writeNoException()
        reply.writeStrongBinder(binder)
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.belnovo.diodos.service.remote.IRemoteService"
    }
}

class IRemoteServiceProxy(val remote: IBinder) : IRemoteService {
    private fun query(code: Int): IBinder {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IRemoteServiceDelegate.DESCRIPTOR)
            remote.transact(code, data, reply, 0)
            reply.readException()
            return reply.readStrongBinder()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun clash(): IClashManager = IClashManagerProxy(query(1))

    override fun profile(): IProfileManager = IProfileManagerProxy(query(2))
}
