/*
 * A proxy group as the core reports it: its kind, its members, the member now in use, an icon
 * URL and the name of a pinned member, if any.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.Serializable

@Serializable
data class ProxyGroup(
    val type: Proxy.Type = Proxy.Type.Unknown,
    val proxies: List<Proxy> = emptyList(),
    val now: String = "",
    val icon: String? = null,
    val pinned: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<ProxyGroup> {
        override fun createFromParcel(parcel: Parcel): ProxyGroup =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<ProxyGroup?> = arrayOfNulls(size)
    }
}
