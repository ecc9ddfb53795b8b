/*
 * Forwards every IClashManager call across a Binder connection to a remote object: each method
 * writes the IClashManagerDelegate descriptor and its arguments into a fresh data Parcel, sends it
 * under a fixed transaction code, and unpacks the reply. The receiving side must read the same
 * fields in the same order under the same code, so argument order, enum ordinals and the 1/0
 * encoding of booleans form a wire contract shared with that side. Blocking methods call
 * IBinder.transact with flags 0, while the suspend methods go through suspendTransact. Every reply
 * passes through readException before any payload is read, and both parcels are recycled in
 * finally whatever the outcome. Results come back as primitives, strings, parcelable models, or
 * models decoded by a serializer over ParcelDecoder.
 */
package com.belnovo.diodos.service.remote

import android.os.IBinder
import android.os.Parcel

import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProviderList
import com.belnovo.diodos.core.model.ProxyGroup
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.core.model.UiConfiguration
import com.belnovo.diodos.core.util.Parcelizer
import com.belnovo.diodos.core.util.Parcelizer.ParcelDecoder

import kotlin.io.suspendTransact

/**
 * Holds no state besides remote, and each call obtains its own pair of parcels, so no buffer is
 * shared between calls.
 */
public class IClashManagerProxy(public val remote: IBinder) : IClashManager {

  /**
   * Sends only the descriptor under code 1 and decodes the reply with TunnelState's serializer
   * over a ParcelDecoder, then casts it; a reply in any other shape fails in deserialize or in the
   * cast.
   */
  public override fun queryTunnelState(): TunnelState {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // Flags 0 makes this a two-way call, so transact returns only after the remote has filled
      // _reply.
      `remote`.transact(1, `_data`, `_reply`, 0)
      // Must come before any payload read: it consumes the exception header the remote wrote and
      // rethrows a remote failure here, so later reads start at the payload.
      `_reply`.readException()
      // The return value is fully built before finally runs, which matters because a reply parcel
      // must not be read after recycle.
      return TunnelState.CREATOR.serializer().deserialize(ParcelDecoder(`_reply`, 0)) as TunnelState
    } finally {
      // Recycling in finally returns both parcels to the pool even when transact or readException
      // throws.
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun setMode(mode: TunnelState.Mode): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // Only the ordinal crosses the wire, so the Mode constants must keep the same order on both
      // sides; swapping two constants would make the remote apply the other mode.
      `_data`.writeInt(`mode`.ordinal)
      `remote`.transact(2, `_data`, `_reply`, 0)
      `_reply`.readException()
      // Booleans come back as an int, and any nonzero value counts as true.
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Both traffic queries send no arguments and read one long; they differ only in code, 3 here and
   * 4 below.
   */
  public override fun queryTrafficTotal(): Long {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(3, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readLong()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryTrafficNow(): Long {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(4, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readLong()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 5 returns one int, passed back as is.
   */
  public override fun queryConnectionCount(): Int {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(5, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryTrafficSnapshot(): LongArray? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(6, `_data`, `_reply`, 0)
      `_reply`.readException()
      // createLongArray reads a length first and returns null for a negative length, which is why
      // the result is nullable; a zero length gives an empty array.
      return `_reply`.createLongArray()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * The reply is a count followed by that many strings, and each readString may yield null, hence
   * List<String?>.
   */
  public override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String?> {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // Each do-while(false) block runs exactly once and only scopes a single write; what the
      // receiver depends on is the order of the writes.
      do { `_data`.writeInt(if(`excludeNotSelectable`) 1 else 0) } while (false)
      `remote`.transact(7, `_data`, `_reply`, 0)
      `_reply`.readException()
      // A count of 0 yields an empty list, while a negative count makes the ArrayList constructor
      // throw IllegalArgumentException.
      val `_size` = `_reply`.readInt()
      val `_value` = ArrayList<String?>(`_size`)
      do { repeat(`_size`) { `_value`.add(`_reply`.readString()) } }  while (false)
      return `_value`
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Writes name, then the ProxySort ordinal; unlike the serializer-based queries, the result is
   * read straight through ProxyGroup.CREATOR.createFromParcel.
   */
  public override fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      do { `_data`.writeInt(`proxySort`.ordinal) } while (false)
      `remote`.transact(8, `_data`, `_reply`, 0)
      `_reply`.readException()
      return ProxyGroup.CREATOR.createFromParcel(`_reply`)
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Same reply shape as queryProxyGroup but under code 9, with mitmProxy encoded as 1 or 0 after
   * the name.
   */
  public override fun queryProxyGroupSummary(name: String, mitmProxy: Boolean): ProxyGroup {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      do { `_data`.writeInt(if(`mitmProxy`) 1 else 0) } while (false)
      `remote`.transact(9, `_data`, `_reply`, 0)
      `_reply`.readException()
      return ProxyGroup.CREATOR.createFromParcel(`_reply`)
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Decoded through the UiConfiguration serializer, the same way queryTunnelState decodes its
   * result.
   */
  public override fun queryConfiguration(): UiConfiguration {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(10, `_data`, `_reply`, 0)
      `_reply`.readException()
      return UiConfiguration.CREATOR.serializer().deserialize(ParcelDecoder(`_reply`, 0)) as UiConfiguration
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Takes no arguments; the Provider entries in the reply are collected and wrapped in a
   * ProviderList.
   */
  public override fun queryProviders(): ProviderList {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(11, `_data`, `_reply`, 0)
      `_reply`.readException()
      // Providers arrive as a sliced list, 20 entries per slice
      return ProviderList.createFromParcel(`_reply`)
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryProviderDetail(name: String): Provider? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.transact(12, `_data`, `_reply`, 0)
      `_reply`.readException()
      // A leading int of 0 marks an absent provider and returns null without reading further; any
      // other value means a serialized Provider follows.
      if (`_reply`.readInt() == 0) return null
      return Provider.CREATOR.serializer().deserialize(ParcelDecoder(`_reply`, 0)) as Provider
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * The suspend methods pass no flags argument and go through suspendTransact, so the calling
   * coroutine waits for the reply; here the reply carries only the exception header.
   */
  public override suspend fun loadConfig(name: String) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.suspendTransact(13, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 14 takes no arguments, and the returned string may be null.
   */
  public override suspend fun loadActiveProfileForPreview(): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.suspendTransact(14, `_data`, `_reply`)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 15 sends no arguments, and only the exception header is read back.
   */
  public override suspend fun releasePreviewConfig() {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.suspendTransact(15, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * The group name is written before the selection, and swapping them would make the remote look
   * up the wrong group. Code 17 is used here while 16 belongs to syncMrsBundle further down, so
   * codes follow the receiver's table, not the order of methods in this class.
   */
  public override fun patchSelector(name: String, selected: String): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      do { `_data`.writeString(`selected`) } while (false)
      `remote`.transact(17, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 18 sends one name, and the int reply is read as a boolean.
   */
  public override fun resetSelector(name: String): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.transact(18, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override suspend fun syncMrsBundle(url: String, observe: IFetchObserver?) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`url`) } while (false)
      // A presence flag precedes the observer binder
      do {
        if (`observe` != null) {
          `_data`.writeInt(1)
          // An observer that already is an IBinder is sent as is; any other implementation is
          // wrapped in IFetchObserverDelegate so the remote receives a binder it can call back
          // through.
          `_data`.writeStrongBinder(if (`observe` is IBinder) `observe` else IFetchObserverDelegate(`observe`))
        } else {
          `_data`.writeInt(0)
        }
      } while (false)
      `remote`.suspendTransact(16, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Health checks suspend: code 19 carries one name, and code 20 below carries group and then
   * name.
   */
  public override suspend fun healthCheck(name: String) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.suspendTransact(19, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override suspend fun healthCheckProxy(group: String, name: String) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`group`) } while (false)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.suspendTransact(20, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Blocking, unlike the health checks: name and url are written in that order, and the delay
   * comes back from code 21 as a plain int.
   */
  public override fun queryProxyDelay(name: String, url: String): Int {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`name`) } while (false)
      do { `_data`.writeString(`url`) } while (false)
      `remote`.transact(21, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override suspend fun updateProvider(type: Provider.Type, name: String) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // The Provider.Type is sent as its ordinal ahead of the name, so Type constants follow the
      // same ordering rule as Mode.
      do { `_data`.writeInt(`type`.ordinal) } while (false)
      do { `_data`.writeString(`name`) } while (false)
      `remote`.suspendTransact(22, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override suspend fun sideUpdateProvider(
    type: Provider.Type,
    name: String,
    content: ByteArray?,
  ) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`type`.ordinal) } while (false)
      do { `_data`.writeString(`name`) } while (false)
      // writeByteArray with null writes a negative length, so the receiver reads back null rather
      // than an empty array; an empty array still arrives as a zero-length array.
      do { `_data`.writeByteArray(`content`) } while (false)
      `remote`.suspendTransact(23, `_data`, `_reply`)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * The slot travels as its ordinal, and the override comes back through the ConfigurationOverride
   * serializer.
   */
  public override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`slot`.ordinal) } while (false)
      `remote`.transact(24, `_data`, `_reply`, 0)
      `_reply`.readException()
      return ConfigurationOverride.CREATOR.serializer().deserialize(ParcelDecoder(`_reply`, 0)) as ConfigurationOverride
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun patchOverride(slot: Clash.OverrideSlot, oc: ConfigurationOverride) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`slot`.ordinal) } while (false)
      // The override is written in place with flags 0 and no presence flag, so the receiver must
      // read it unconditionally right after the slot.
      do { `oc`.writeToParcel(`_data`, 0) } while (false)
      `remote`.transact(25, `_data`, `_reply`, 0)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 26 sends only the slot and returns nothing but the exception header.
   */
  public override fun clearOverride(slot: Clash.OverrideSlot) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`slot`.ordinal) } while (false)
      `remote`.transact(26, `_data`, `_reply`, 0)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * This and the connection, rule and mitm queries below each return one nullable string from
   * readString, which this class passes on without parsing.
   */
  public override fun queryConnections(): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(27, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Offset is written before limit; code 29 is used here while queryTopConnections below uses 28.
   */
  public override fun queryConnectionsPaged(offset: Int, limit: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`offset`) } while (false)
      do { `_data`.writeInt(`limit`) } while (false)
      `remote`.transact(29, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryTopConnections(): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(28, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 31 sends no arguments, while the single-connection variant below uses 30 and sends an id.
   */
  public override fun closeConnections(): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      `remote`.transact(31, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * The id string is the only argument, and the reply int is read as a boolean.
   */
  public override fun closeConnection(connectionId: String): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`connectionId`) } while (false)
      `remote`.transact(30, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Paged like queryConnectionsPaged, with offset then limit, under code 32.
   */
  public override fun queryRules(offset: Int, limit: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`offset`) } while (false)
      do { `_data`.writeInt(`limit`) } while (false)
      `remote`.transact(32, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryRuleHitStats(flags: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // flags is forwarded untouched as one int; the hit and miss queries differ only in code, 33
      // and 34.
      do { `_data`.writeInt(`flags`) } while (false)
      `remote`.transact(33, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun queryRuleMissStats(flags: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`flags`) } while (false)
      `remote`.transact(34, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun setRuleDisabled(index: Int, disabled: Boolean): Boolean {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`index`) } while (false)
      // The index goes first and the flag second as 1 or 0, and the reply int is read as
      // nonzero-means-true.
      do { `_data`.writeInt(if(`disabled`) 1 else 0) } while (false)
      `remote`.transact(35, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readInt() != 0
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * One string goes out and one nullable string comes back, under code 36.
   */
  public override fun resolveProxyServer(tag: String): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`tag`) } while (false)
      `remote`.transact(36, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun probeHop(
    address: String,
    hop: Int,
    probes: Int,
    depth: Int,
  ): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // The four arguments go out as address, hop, probes, depth; three of them are ints, so a
      // receiver reading them in another order would silently mix the values instead of failing.
      do { `_data`.writeString(`address`) } while (false)
      do { `_data`.writeInt(`hop`) } while (false)
      do { `_data`.writeInt(`probes`) } while (false)
      do { `_data`.writeInt(`depth`) } while (false)
      `remote`.transact(37, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Host and port are sent in that order under code 38.
   */
  public override fun cloudflareColo(host: String, port: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`host`) } while (false)
      do { `_data`.writeInt(`port`) } while (false)
      `remote`.transact(38, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun mitmCertificate(wantPem: Boolean): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // wantPem is sent as 1 or 0 before the call.
      do { `_data`.writeInt(if(`wantPem`) 1 else 0) } while (false)
      `remote`.transact(39, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun mitmExchanges(query: String): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`query`) } while (false)
      `remote`.transact(40, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 42 carries only limit, while mitmParseModule below uses 41.
   */
  public override fun mitmSessions(limit: Int): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(`limit`) } while (false)
      `remote`.transact(42, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun mitmParseModule(source: String): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`source`) } while (false)
      `remote`.transact(41, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Generic passthrough: action and params are sent as two strings under code 43, and the reply
   * string is returned unparsed.
   */
  public override fun extCall(action: String, params: String): String? {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeString(`action`) } while (false)
      do { `_data`.writeString(`params`) } while (false)
      `remote`.transact(43, `_data`, `_reply`, 0)
      `_reply`.readException()
      return `_reply`.readString()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  public override fun setLogObserver(observer: ILogObserver?) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      // A presence flag precedes the observer binder
      do {
        if (`observer` != null) {
          `_data`.writeInt(1)
          // Uses the same wrapping as syncMrsBundle but with ILogObserverDelegate; a null observer
          // sends only the 0 flag and no binder.
          `_data`.writeStrongBinder(if (`observer` is IBinder) `observer` else ILogObserverDelegate(`observer`))
        } else {
          `_data`.writeInt(0)
        }
      } while (false)
      `remote`.transact(44, `_data`, `_reply`, 0)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }

  /**
   * Code 45 sends the foreground flag as 1 or 0, and only the exception header comes back.
   */
  public override fun setUiForeground(isForeground: Boolean) {
    val `_data` = Parcel.obtain()
    val `_reply` = Parcel.obtain()
    try {
      `_data`.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
      do { `_data`.writeInt(if(`isForeground`) 1 else 0) } while (false)
      `remote`.transact(45, `_data`, `_reply`, 0)
      `_reply`.readException()
    } finally {
      `_data`.recycle()
      `_reply`.recycle()
    }
  }
}
