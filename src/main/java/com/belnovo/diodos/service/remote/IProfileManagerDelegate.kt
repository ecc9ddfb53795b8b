/*
 * Serves IProfileManager transactions for a wrapped manager, the receiving side of
 * IProfileManagerProxy: each code reads its arguments in the order the proxy writes them, then
 * hands the call to suspendTransaction, which runs it in a coroutine and sends the reply back
 * through the caller's callback binder. UUIDs travel as Serializable, profiles as Parcelables
 * behind a 1/0 presence flag, and observers as binders behind a presence flag.
 */
package com.belnovo.diodos.service.remote

import android.os.Binder
import android.os.Parcel
import com.belnovo.diodos.service.model.Profile
import java.util.UUID
import kotlin.io.suspendTransaction

/**
 * Any IProfileManager call made on this object is forwarded to the wrapped manager by interface
 * delegation, so onTransact only decodes arguments and encodes results.
 */
class IProfileManagerDelegate(manager: IProfileManager) : Binder(), IProfileManager by manager {
    override fun getInterfaceDescriptor(): String = DESCRIPTOR

    /**
     * A null or non-UUID entry fails the cast with an exception instead of yielding null.
     */
    private fun Parcel.readUUID(): UUID = readSerializable() as UUID

    /**
     * A 0 flag means the caller sent no observer. If the binder is a local object that already
     * implements IFetchObserver, such as an IFetchObserverDelegate in this same process, it is
     * used directly; otherwise calls go through an IFetchObserverProxy.
     */
    private fun Parcel.readFetchObserver(): IFetchObserver? {
        if (readInt() == 0) return null
        val binder = readStrongBinder()
        return (binder as? IFetchObserver) ?: IFetchObserverProxy(binder)
    }

    /**
     * Any code outside 1 to 17 falls back to Binder's default handling. A call that carries no
     * reply parcel is refused, because every handled code writes its result into reply.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in 1..17) return super.onTransact(code, data, reply, flags)
        if (reply == null) return false
        // This throws if the caller's interface token differs from DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR)
        when (code) {
            1 -> {
                // The type travels as its ordinal, so both sides need the same enum order; for
                // example, 1 picks the second entry, and an out-of-range number throws.
                val type = Profile.Type.entries[data.readInt()]
                val name = data.readString()
                val source = data.readString()
                // Inside each block the receiver is the reply parcel. writeNoException comes first
                // because the caller reads the exception status before any result.
                suspendTransaction(data, reply) {
                    val uuid = create(type, name, source)
                    writeNoException()
                    writeSerializable(uuid)
                }
            }
            2 -> {
                val uuid = data.readUUID()
                suspendTransaction(data, reply) {
                    val clone = clone(uuid)
                    writeNoException()
                    writeSerializable(clone)
                }
            }
            3 -> {
                val uuid = data.readUUID()
                val callback = data.readFetchObserver()
                suspendTransaction(data, reply) {
                    commit(uuid, callback)
                    writeNoException()
                }
            }
            4 -> {
                val uuid = data.readUUID()
                suspendTransaction(data, reply) {
                    release(uuid)
                    writeNoException()
                }
            }
            5 -> {
                val uuid = data.readUUID()
                suspendTransaction(data, reply) {
                    delete(uuid)
                    writeNoException()
                }
            }
            6 -> {
                val uuid = data.readUUID()
                val name = data.readString()
                val source = data.readString()
                val interval = data.readLong()
                val exclude = data.readString()
                suspendTransaction(data, reply) {
                    patch(uuid, name, source, interval, exclude)
                    writeNoException()
                }
            }
            // Codes 7, 9 and 10 carry the same single UUID argument; the inner when maps 7 to
            // update, 9 to updateSilent and 10 to updateParallel.
            7, 9, 10 -> {
                val uuid = data.readUUID()
                suspendTransaction(data, reply) {
                    when (code) {
                        7 -> update(uuid)
                        9 -> updateSilent(uuid)
                        else -> updateParallel(uuid)
                    }
                    writeNoException()
                }
            }
            8 -> {
                val uuid = data.readUUID()
                val callback = data.readFetchObserver()
                suspendTransaction(data, reply) {
                    updateWithCallback(uuid, callback)
                    writeNoException()
                }
            }
            // Code 11 reads a UUID and looks up that profile; code 13 reads nothing and returns
            // the active one. The result is a 1 followed by the profile, or a lone 0.
            11, 13 -> {
                val uuid = if (code == 11) data.readUUID() else null
                suspendTransaction(data, reply) {
                    val profile = if (uuid != null) queryByUUID(uuid) else queryActive()
                    writeNoException()
                    if (profile != null) {
                        writeInt(1)
                        profile.writeToParcel(this, 0)
                    } else {
                        writeInt(0)
                    }
                }
            }
            12 -> {
                suspendTransaction(data, reply) {
                    val profiles = queryAll()
                    writeNoException()
                    // The list is a count followed by the profiles with no per-item flags. For
                    // example, two profiles are written as 2, p1, p2.
                    writeInt(profiles.size)
                    profiles.forEach { it.writeToParcel(this, 0) }
                }
            }
            14 -> {
                // The profile has no presence flag here, so the caller must always send one.
                val profile = Profile.CREATOR.createFromParcel(data)
                suspendTransaction(data, reply) {
                    setActive(profile)
                    writeNoException()
                }
            }
            15, 17 -> {
                val uuid = data.readUUID()
                val content = data.readString()
                suspendTransaction(data, reply) {
                    if (code == 15) writeProfileContent(uuid, content) else writeImportedProfileContent(uuid, content)
                    writeNoException()
                }
            }
            16 -> {
                val uuid = data.readUUID()
                suspendTransaction(data, reply) {
                    // A null content is written as a null string, which the reader reads back as
                    // null.
                    val content = readProfileContent(uuid)
                    writeNoException()
                    writeString(content)
                }
            }
        }
        // Returning true tells Binder that the code was handled.
        return true
    }

    companion object {
        /**
         * This must equal the token that IProfileManagerProxy writes, or enforceInterface rejects
         * the call.
         */
        const val DESCRIPTOR = "com.belnovo.diodos.service.remote.IProfileManager"
    }
}
