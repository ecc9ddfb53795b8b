/*
 * One progress report of a profile fetch: the stage, its arguments (a source or provider name),
 * and a progress count out of max, where a negative progress or a max of 0 means unknown.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.Serializable

@Serializable
data class FetchStatus(
    val action: Action,
    val args: List<String> = emptyList(),
    val progress: Int = -1,
    val max: Int = 0,
) : Parcelable {
    /** In the order the stages run; callers map the ordinal to text. */
    enum class Action {
        FetchConfiguration,
        FetchProviders,
        Verifying,
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<FetchStatus> {
        override fun createFromParcel(parcel: Parcel): FetchStatus =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<FetchStatus?> = arrayOfNulls(size)
    }
}
