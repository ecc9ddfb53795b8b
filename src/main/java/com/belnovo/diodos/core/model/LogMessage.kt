/*
 * One log line of the core: level, text and time. The time travels as epoch milliseconds through
 * DateSerializer.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.DateSerializer
import com.belnovo.diodos.core.util.Parcelizer
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogMessage(
    val level: Level,
    val message: String,
    @Serializable(with = LogTimeSerializer::class)
    val time: Date,
) : Parcelable {
    /** The serial names are the core's log-level keywords. */
    @Serializable
    enum class Level {
        @SerialName("debug")
        Debug,

        @SerialName("info")
        Info,

        @SerialName("warning")
        Warning,

        @SerialName("error")
        Error,

        @SerialName("silent")
        Silent,
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    companion object CREATOR : Parcelable.Creator<LogMessage> {
        override fun createFromParcel(parcel: Parcel): LogMessage =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        override fun newArray(size: Int): Array<LogMessage?> = arrayOfNulls(size)
    }
}

/** The plugin needs an object; DateSerializer is the Java singleton that does the work. */
private object LogTimeSerializer : KSerializer<Date> by DateSerializer.INSTANCE
