/*
 * A profile as the service reports it to the app: the imported or pending record merged with the
 * active flag. It crosses the binder as a Parcelable, field by field in constructor order.
 */
package com.belnovo.diodos.service.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * writeToParcel and createFromParcel must keep the same field order and the same types. Adding,
 * removing or reordering a field on one side only shifts every value read after it.
 */
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val active: Boolean,
    val interval: Long,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val updatedAt: Long,
    val imported: Boolean,
    val pending: Boolean,
    val iconUrl: String? = null,
) : Parcelable {
    enum class Type {
        File, Url, External
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid.toString())
        parcel.writeString(name)
        // The type crosses as its ordinal, and the reader indexes Type.entries with it. For
        // example, Url is 1. Reordering the entries changes how existing parcels read, and an
        // ordinal out of range throws.
        parcel.writeInt(type.ordinal)
        parcel.writeString(source)
        // Booleans are written as 1 or 0, and the reader takes any non-zero value as true.
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeLong(interval)
        parcel.writeLong(upload)
        parcel.writeLong(download)
        parcel.writeLong(total)
        parcel.writeLong(expire)
        parcel.writeLong(updatedAt)
        parcel.writeInt(if (imported) 1 else 0)
        parcel.writeInt(if (pending) 1 else 0)
        // iconUrl may be null; writeString carries the null and readString returns it unchanged.
        parcel.writeString(iconUrl)
    }

    companion object CREATOR : Parcelable.Creator<Profile> {
        /**
         * A null name or source reads back as an empty string. A missing or malformed uuid string
         * makes UUID.fromString throw, so the whole read fails.
         */
        override fun createFromParcel(parcel: Parcel): Profile = Profile(
            UUID.fromString(parcel.readString()),
            parcel.readString().orEmpty(),
            Type.entries[parcel.readInt()],
            parcel.readString().orEmpty(),
            parcel.readInt() != 0,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readString(),
        )

        /**
         * Slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<Profile?> = arrayOfNulls(size)
    }
}
