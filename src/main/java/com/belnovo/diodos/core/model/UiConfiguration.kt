/*
 * The part of the core's running configuration that the UI reads: the routing mode.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.Serializable

/**
 * When decoding from the core's text form, a missing mode falls back to Rule; across a Parcel the
 * default plays no part, since ParcelEncoder writes every element.
 */
@Serializable
data class UiConfiguration(
    val mode: TunnelState.Mode = TunnelState.Mode.Rule,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parcel holds just one int, the ordinal of mode, for example 2 for Rule.
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<UiConfiguration> {
        override fun createFromParcel(parcel: Parcel): UiConfiguration =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<UiConfiguration?> = arrayOfNulls(size)
    }
}
