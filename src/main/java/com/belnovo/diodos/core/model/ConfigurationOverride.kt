/*
 * Settings written over the profile's own: a null field leaves the profile's value alone. The
 * serial names are the profile keys the core applies them to; dns and sniffer are nested the same
 * way. The last two fields only steer the app's speed test and are ignored by the core.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.diodos.core.util.Parcelizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null except dns and sniffer, so a fresh ConfigurationOverride()
 * changes nothing. Those two are non-null holders whose own fields all start null. The fields are
 * var so an instance can be edited in place, and dns and sniffer stay val while their contents
 * remain mutable.
 */
@Serializable
data class ConfigurationOverride(
    @SerialName("port")
    var httpPort: Int? = null,
    @SerialName("socks-port")
    var socksPort: Int? = null,
    @SerialName("mixed-port")
    var mixedPort: Int? = null,
    @SerialName("redir-port")
    var redirectPort: Int? = null,
    @SerialName("tproxy-port")
    var tproxyPort: Int? = null,
    @SerialName("allow-lan")
    var allowLan: Boolean? = null,
    @SerialName("ipv6")
    var ipv6: Boolean? = null,
    @SerialName("mode")
    var mode: TunnelState.Mode? = null,
    @SerialName("log-level")
    var logLevel: LogMessage.Level? = null,
    @SerialName("unified-delay")
    var unifiedDelay: Boolean? = null,
    @SerialName("geodata-mode")
    var geodataMode: Boolean? = null,
    @SerialName("tcp-concurrent")
    var tcpConcurrent: Boolean? = null,
    @SerialName("find-process-mode")
    var findProcessMode: FindProcessMode? = null,
    @SerialName("dns")
    val dns: Dns = Dns(),
    @SerialName("sniffer")
    val sniffer: Sniffer = Sniffer(),
    @SerialName("override-test-url")
    var overrideTestUrl: Boolean? = null,
    @SerialName("test-url")
    var testUrl: String? = null,
) : Parcelable {
    /**
     * Each null field keeps the profile's DNS value. A non-null field replaces it, for example
     * enable = false.
     */
    @Serializable
    data class Dns(
        @SerialName("enable")
        var enable: Boolean? = null,
        @SerialName("ipv6")
        var ipv6: Boolean? = null,
        @SerialName("prefer-h3")
        var preferH3: Boolean? = null,
        @SerialName("use-hosts")
        var useHosts: Boolean? = null,
        @SerialName("enhanced-mode")
        var enhancedMode: DnsEnhancedMode? = null,
    )

    /**
     * The sniffer overrides follow the same rule: null keeps the profile's value.
     */
    @Serializable
    data class Sniffer(
        @SerialName("enable")
        var enable: Boolean? = null,
        @SerialName("force-dns-mapping")
        var forceDnsMapping: Boolean? = null,
        @SerialName("parse-pure-ip")
        var parsePureIp: Boolean? = null,
        @SerialName("override-destination")
        var overrideDestination: Boolean? = null,
    )

    @Serializable
    enum class FindProcessMode {
        @SerialName("off")
        Off,

        @SerialName("strict")
        Strict,

        @SerialName("always")
        Always,
    }

    /**
     * The Kotlin names differ from the written names, so None is stored as "normal" and Mapping as
     * "redir-host". Renaming a constant leaves stored data readable, but changing a SerialName
     * does not.
     */
    @Serializable
    enum class DnsEnhancedMode {
        @SerialName("normal")
        None,

        @SerialName("fake-ip")
        FakeIp,

        @SerialName("redir-host")
        Mapping,
    }

    /**
     * It returns 0 because no file descriptors are carried.
     */
    override fun describeContents(): Int = 0

    /**
     * The parcel is written through the same generated serializer as JSON, so the order of the
     * constructor properties sets the parcel layout, and createFromParcel must read with the
     * matching decoder. flags is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializer().serialize(Parcelizer.ParcelEncoder(parcel), this)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * needs.
     */
    companion object CREATOR : Parcelable.Creator<ConfigurationOverride> {
        override fun createFromParcel(parcel: Parcel): ConfigurationOverride =
            serializer().deserialize(Parcelizer.ParcelDecoder(parcel))

        /**
         * This returns an all-null array for the caller to fill.
         */
        override fun newArray(size: Int): Array<ConfigurationOverride?> = arrayOfNulls(size)
    }
}
