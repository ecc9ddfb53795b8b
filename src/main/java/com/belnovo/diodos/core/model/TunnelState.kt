/*
 * The core's tunnel state: the routing mode in force. Crosses the binder through its serializer
 * over Parcelizer.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TunnelState(
    val mode: Mode,
) : Parcelable {
    /** The names are the core's mode keywords; the ordinal is what crosses the binder. */
    @Serializable
    enum class Mode {
        @SerialName("direct")
        Direct,

        @SerialName("global")
        Global,

        @SerialName("rule")
        Rule,
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<TunnelState> {
        override fun createFromParcel(parcel: Parcel): TunnelState =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<TunnelState?> = arrayOfNulls(size)
    }
}
