/*
 * Client side of a Binder interface for managing profiles: each suspend method packs its arguments
 * into a pooled Parcel and sends it over `remote` as a numbered transaction. It then rethrows any
 * exception the service wrote and unpacks the result from the reply Parcel. Every method follows
 * the same steps in the same order: write the interface token, write the arguments, call
 * `suspendTransact`, call `readException`, read the result, and recycle both Parcels in `finally`.
 * The write order and the transaction code of each method must match what the receiving side
 * reads, or the fields will be decoded from the wrong offsets.
 */
package com.belnovo.diodos.service.remote

import android.os.IBinder
import android.os.Parcel

import com.belnovo.diodos.service.model.Profile

import java.util.ArrayList
import java.util.UUID

/**
 * Holds only the `remote` binder and keeps no other state, so calls do not depend on each other
 * and can be made in any order.
 */
class IProfileManagerProxy(val remote: IBinder) : IProfileManager {
  override suspend fun clone(uuid: UUID): UUID {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      // Written first so the receiver can check that the Parcel targets this interface before
      // reading any arguments.
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      // The number is the dispatch key on the receiving side. Codes 1 to 17 are each used by
      // exactly one method in this class, so a new method needs a fresh code that the service also
      // handles.
      remote.suspendTransact(2, data, reply)
      // Must come before any result is read: if the service reported an error, this throws it here
      // instead of letting the caller decode error data as a UUID.
      reply.readException()
      // A null or non-UUID value in the reply makes this non-null cast throw.
      return reply.readSerializable() as java.util.UUID
    } finally {
      // Recycling in `finally` returns both Parcels to the pool even when the transaction or
      // `readException` throws. Neither Parcel may be touched after this.
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun commit(uuid: UUID, callback: IFetchObserver?) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      // A nullable callback is sent as a flag followed by the binder: 1 and a binder, or 0 alone.
      // The receiver reads the flag first.
      if (callback != null) {
        data.writeInt(1)
        // A callback that already is an IBinder is sent as is; any other implementation is wrapped
        // in `IFetchObserverDelegate` so that a binder can be written.
        data.writeStrongBinder(if (callback is IBinder) callback else IFetchObserverDelegate(callback))
      } else {
        data.writeInt(0)
      }
      remote.suspendTransact(3, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      // The enum is sent as its ordinal, so reordering the `Profile.Type` constants changes the
      // value on the wire, and both sides must share the same order.
      data.writeInt(type.ordinal)
      data.writeString(name)
      data.writeString(source)
      remote.suspendTransact(1, data, reply)
      reply.readException()
      return reply.readSerializable() as java.util.UUID
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun delete(uuid: UUID) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(5, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun patch(uuid: UUID, name: String?, source: String?, interval: Long, exclude: String?) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      data.writeString(name)
      data.writeString(source)
      // The long sits between the strings, so the service must read uuid, name, source, interval
      // and exclude in exactly that order.
      data.writeLong(interval)
      data.writeString(exclude)
      remote.suspendTransact(6, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun queryActive(): Profile? {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      remote.suspendTransact(13, data, reply)
      reply.readException()
      // A nonzero flag means a full Profile follows in the reply; zero means the service returned
      // null.
      return if (reply.readInt() != 0) Profile.CREATOR.createFromParcel(reply) else null
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun queryAll(): List<Profile> {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      remote.suspendTransact(12, data, reply)
      reply.readException()
      // The list is count-prefixed, with items read back to back. For example, a count of 3 reads
      // three Profiles in sequence, and 0 yields an empty list.
      val n = reply.readInt()
      val list = ArrayList<Profile>(n)
      for (i in 0 until n) {
        val item = Profile.CREATOR.createFromParcel(reply)
        list.add(item)
      }
      return list
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun queryByUUID(id: UUID): Profile? {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(id)
      remote.suspendTransact(11, data, reply)
      reply.readException()
      return if (reply.readInt() != 0) Profile.CREATOR.createFromParcel(reply) else null
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun release(uuid: UUID) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(4, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun setActive(profile: Profile) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      // The Profile is written inline with flags 0 and no presence flag, unlike the replies from
      // the query methods, because the parameter is non-null.
      profile.writeToParcel(data, 0)
      remote.suspendTransact(14, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun update(uuid: UUID) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(7, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  /**
   * Sends the same single-UUID payload as `update` and `updateSilent`; the three differ only in
   * transaction code (10, 7 and 9).
   */
  override suspend fun updateParallel(uuid: UUID) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(10, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun updateSilent(uuid: UUID) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(9, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  /**
   * Uses the same callback encoding as `commit` but transaction code 8 instead of 3.
   */
  override suspend fun updateWithCallback(uuid: UUID, callback: IFetchObserver?) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      if (callback != null) {
        data.writeInt(1)
        data.writeStrongBinder(if (callback is IBinder) callback else IFetchObserverDelegate(callback))
      } else {
        data.writeInt(0)
      }
      remote.suspendTransact(8, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun writeProfileContent(uuid: UUID, content: String) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      data.writeString(content)
      remote.suspendTransact(15, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  override suspend fun readProfileContent(uuid: UUID): String? {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      remote.suspendTransact(16, data, reply)
      reply.readException()
      // `readString` can return null, which matches the nullable return type.
      return reply.readString()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }

  /**
   * Uses the same payload layout as `writeProfileContent`; only the transaction code, 17, lets the
   * service tell the two apart.
   */
  override suspend fun writeImportedProfileContent(uuid: UUID, content: String) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeInterfaceToken("com.belnovo.diodos.service.remote.IProfileManager")
      data.writeSerializable(uuid)
      data.writeString(content)
      remote.suspendTransact(17, data, reply)
      reply.readException()
    } finally {
      data.recycle()
      reply.recycle()
    }
  }
}
