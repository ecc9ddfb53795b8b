/*
 * One proxy or rule provider of the loaded profile, as the core reports it: how it is fetched,
 * when it was last updated (epoch milliseconds, 0 for never) and the traffic counters its
 * subscription announced, if any.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Provider(
    val name: String,
    val type: Type,
    val vehicleType: VehicleType,
    val updatedAt: Long = 0,
    @Serializable(with = SubscriptionInfoSerializer::class)
    val subscriptionInfo: SubscriptionInfo? = null,
) : Parcelable {
    /** The ordinal crosses the binder in updateProvider calls. */
    enum class Type {
        Proxy,
        Rule,
    }

    enum class VehicleType {
        HTTP,
        File,
        Inline,
        Compatible,
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<Provider> {
        override fun createFromParcel(parcel: Parcel): Provider =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<Provider?> = arrayOfNulls(size)
    }
}

/** The plugin needs an object; SubscriptionInfo's own Java serializer does the work. */
@Suppress("UNCHECKED_CAST")
private object SubscriptionInfoSerializer :
    KSerializer<SubscriptionInfo> by (SubscriptionInfo.CREATOR.serializer() as KSerializer<SubscriptionInfo>)
