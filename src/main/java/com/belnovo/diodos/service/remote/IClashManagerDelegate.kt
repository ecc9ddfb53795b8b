/*
 * Serves incoming Binder transactions for an IClashManager by turning each numeric transaction
 * code into one call on a wrapped implementation. onTransact first checks the interface token,
 * then reads the arguments from the request parcel and calls the matching method. It writes a
 * no-exception header and then the result to the reply parcel. The caller must write its arguments
 * in exactly the order each branch reads them, since parcels carry no field names. Enums travel as
 * ordinals, booleans as ints, and nullable objects or binders carry a leading 1/0 presence flag.
 * Some codes hand their work and reply writing to suspendTransaction instead of writing to reply
 * directly.
 */
package com.belnovo.diodos.service.remote

import android.os.Binder
import android.os.Parcel
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.core.util.Parcelizer
import kotlin.io.suspendTransaction

/**
 * Every IClashManager method comes from the manager passed in, through Kotlin class delegation, so
 * the unqualified calls in onTransact such as queryTunnelState() run on that manager. The Binder
 * superclass is what lets this object be returned from a service and receive transactions from
 * other processes.
 */
class IClashManagerDelegate(manager: IClashManager) :
    Binder(),
    IClashManager by manager {
    /**
     * This string must match the token the calling side writes before its arguments, because every
     * branch below passes the same literal to enforceInterface. Binder's default handling of the
     * interface-descriptor query also returns this value.
     */
    override fun getInterfaceDescriptor(): String =
        "com.belnovo.diodos.service.remote.IClashManager"

    companion object {
        const val DESCRIPTOR = "com.belnovo.diodos.service.remote.IClashManager"
    }

    /**
     * Returns true when a known code was handled. For an unknown code it returns whatever Binder's
     * default handling returns. Any exception thrown by the delegate or by an out-of-range enum
     * ordinal propagates out of this method rather than being written as a reply.
     */
    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        // Each code from 1 to 45 selects one manager method, so the calling side must send the
        // same numbers for the same methods.
        when (code) {
            1 -> {
                // Every branch returns false before touching data when reply is null, so a call
                // that supplies no reply parcel never reaches the manager.
                if (reply == null) return false
                // enforceInterface reads the interface token at the front of data and throws if it
                // differs from this descriptor. It must run before any argument read because the
                // token sits ahead of the arguments.
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryTunnelState()
                reply.writeNoException()
                // The result object writes itself straight after the no-exception header, with
                // flags 0, so the reader must unparcel it in the same layout.
                _res.writeToParcel(reply, 0)
            }

            2 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The mode arrives as an enum ordinal: an int of 1 selects the second declared
                // TunnelState.Mode. An ordinal outside the entries range throws
                // IndexOutOfBoundsException.
                val _res = setMode(TunnelState.Mode.entries[data.readInt()])
                reply.writeNoException()
                // Booleans go back as an int, 1 for true and 0 for false. On the request side any
                // nonzero int counts as true.
                reply.writeInt(if (_res) 1 else 0)
            }

            3 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryTrafficTotal()
                reply.writeNoException()
                reply.writeLong(_res)
            }

            4 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryTrafficNow()
                reply.writeNoException()
                reply.writeLong(_res)
            }

            5 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryConnectionCount()
                reply.writeNoException()
                reply.writeInt(_res)
            }

            6 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryTrafficSnapshot()
                reply.writeNoException()
                reply.writeLongArray(_res)
            }

            7 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The single boolean argument is decoded as nonzero means true, so a caller
                // sending 2 gets the same result as one sending 1.
                val _res = queryProxyGroupNames(data.readInt() != 0)
                reply.writeNoException()
                // The list is written as its size followed by each string in order. An empty
                // result therefore writes just a 0.
                reply.writeInt(_res.size)
                for (item in _res) {
                    reply.writeString(item)
                }
            }

            8 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // Kotlin evaluates arguments left to right, so the group name string must precede
                // the ProxySort ordinal in data. Swapping the order on the caller side would
                // misread both values.
                val _res = queryProxyGroup(data.readString(), ProxySort.entries[data.readInt()])
                reply.writeNoException()
                _res.writeToParcel(reply, 0)
            }

            9 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The string is read before the boolean flag, matching the parameter order of
                // queryProviderDetail's neighbour queryProxyGroupSummary.
                val _res = queryProxyGroupSummary(data.readString(), data.readInt() != 0)
                reply.writeNoException()
                _res.writeToParcel(reply, 0)
            }

            10 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryConfiguration()
                reply.writeNoException()
                _res.writeToParcel(reply, 0)
            }

            11 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryProviders()
                reply.writeNoException()
                _res.writeToParcel(reply, 0)
            }

            12 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryProviderDetail(data.readString())
                reply.writeNoException()
                // A nullable result is sent with a presence flag. The reader gets 1 followed by
                // the object, or a lone 0 when queryProviderDetail returned null.
                if (_res != null) {
                    reply.writeInt(1)
                    _res.writeToParcel(reply, 0)
                } else {
                    reply.writeInt(0)
                }
            }

            13 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The argument is read from data before suspendTransaction is entered, so the
                // block only makes the call and writes the reply header.
                val _arg0 = data.readString()
                // Here the reply writes happen on the receiver of the block given to
                // suspendTransaction, not on reply directly. Whatever suspendTransaction does with
                // data and reply therefore decides when the caller sees the result.
                suspendTransaction(data, reply) {
                    loadConfig(_arg0)
                    writeNoException()
                }
            }

            14 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // This code and code 15 take no arguments, so nothing is read from data after the
                // interface token.
                suspendTransaction(data, reply) {
                    val _res = loadActiveProfileForPreview()
                    writeNoException()
                    writeString(_res)
                }
            }

            15 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                suspendTransaction(data, reply) {
                    releasePreviewConfig()
                    writeNoException()
                }
            }

            16 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 = data.readString()
                // The observer is optional. A flag of 0 passes null to syncMrsBundle, while a
                // nonzero flag means a strong binder follows in data.
                val _arg1 = if (data.readInt() != 0) {
                    val _iob = data.readStrongBinder()
                    (_iob as? IFetchObserver) ?: IFetchObserverProxy(_iob)
                } else null
                // Both arguments are decoded before the block runs: first the string, then the
                // optional observer.
                suspendTransaction(data, reply) {
                    syncMrsBundle(_arg0, _arg1)
                    writeNoException()
                }
            }

            17 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The first string read becomes patchSelector's first parameter and the second its
                // second, because arguments evaluate left to right.
                val _res = patchSelector(data.readString(), data.readString())
                reply.writeNoException()
                reply.writeInt(if (_res) 1 else 0)
            }

            18 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = resetSelector(data.readString())
                reply.writeNoException()
                reply.writeInt(if (_res) 1 else 0)
            }

            19 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 = data.readString()
                suspendTransaction(data, reply) {
                    healthCheck(_arg0)
                    writeNoException()
                }
            }

            20 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 = data.readString()
                val _arg1 = data.readString()
                suspendTransaction(data, reply) {
                    healthCheckProxy(_arg0, _arg1)
                    writeNoException()
                }
            }

            21 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryProxyDelay(data.readString(), data.readString())
                reply.writeNoException()
                reply.writeInt(_res)
            }

            22 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The provider type is sent as an ordinal of Provider.Type.entries. A value at or
                // beyond the entry count throws before the provider name is read.
                val _arg0 =
                    Provider.Type.entries[data.readInt()]
                val _arg1 = data.readString()
                suspendTransaction(data, reply) {
                    updateProvider(_arg0, _arg1)
                    writeNoException()
                }
            }

            23 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 =
                    Provider.Type.entries[data.readInt()]
                val _arg1 = data.readString()
                // The payload is read with createByteArray after the type ordinal and the name, so
                // the caller must write it last.
                val _arg2 = data.createByteArray()
                suspendTransaction(data, reply) {
                    sideUpdateProvider(_arg0, _arg1, _arg2)
                    writeNoException()
                }
            }

            24 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The override slot is chosen by ordinal, and the returned override writes itself
                // into reply after the no-exception header.
                val _res = queryOverride(Clash.OverrideSlot.entries[data.readInt()])
                reply.writeNoException()
                _res.writeToParcel(reply, 0)
            }

            25 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 = Clash.OverrideSlot.entries[data.readInt()]
                // After the slot ordinal, the rest of the request is decoded by the
                // ConfigurationOverride serializer through a Parcelizer.ParcelDecoder that reads
                // from data. The caller must encode the override with the matching encoder
                // immediately after the ordinal.
                val _arg1 =
                    ConfigurationOverride.serializer()
                        .deserialize(Parcelizer.ParcelDecoder(data))
                // Unlike the suspendTransaction branches, patchOverride is called synchronously
                // here, and only the no-exception header is written afterwards.
                patchOverride(_arg0, _arg1)
                reply.writeNoException()
            }

            26 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _arg0 = Clash.OverrideSlot.entries[data.readInt()]
                clearOverride(_arg0)
                reply.writeNoException()
            }

            27 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryConnections()
                reply.writeNoException()
                reply.writeString(_res)
            }

            28 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryTopConnections()
                reply.writeNoException()
                reply.writeString(_res)
            }

            29 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The two ints are passed in the order read, so the first int written by the
                // caller becomes queryConnectionsPaged's first parameter.
                val _res = queryConnectionsPaged(data.readInt(), data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            30 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = closeConnection(data.readString())
                reply.writeNoException()
                reply.writeInt(if (_res) 1 else 0)
            }

            31 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = closeConnections()
                reply.writeNoException()
                reply.writeInt(if (_res) 1 else 0)
            }

            32 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryRules(data.readInt(), data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            33 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryRuleHitStats(data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            34 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = queryRuleMissStats(data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            35 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The rule is chosen by the first int, and the second int is turned into the
                // boolean, where nonzero means true.
                val _res = setRuleDisabled(data.readInt(), data.readInt() != 0)
                reply.writeNoException()
                reply.writeInt(if (_res) 1 else 0)
            }

            36 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = resolveProxyServer(data.readString())
                reply.writeNoException()
                reply.writeString(_res)
            }

            37 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // Takes one string and then three ints, passed positionally. A caller that writes
                // fewer than three ints gets whatever Parcel returns when reading past the end of
                // the data.
                val _res = probeHop(data.readString(), data.readInt(), data.readInt(), data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            38 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = cloudflareColo(data.readString(), data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            39 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = mitmCertificate(data.readInt() != 0)
                reply.writeNoException()
                reply.writeString(_res)
            }

            40 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = mitmExchanges(data.readString())
                reply.writeNoException()
                reply.writeString(_res)
            }

            41 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = mitmParseModule(data.readString())
                reply.writeNoException()
                reply.writeString(_res)
            }

            42 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = mitmSessions(data.readInt())
                reply.writeNoException()
                reply.writeString(_res)
            }

            43 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                val _res = extCall(data.readString(), data.readString())
                reply.writeNoException()
                reply.writeString(_res)
            }

            44 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The log observer follows the same flag-then-binder layout as code 16. A flag of
                // 0 passes null to setLogObserver.
                val _arg0 = if (data.readInt() != 0) {
                    val _iob = data.readStrongBinder()
                    (_iob as? ILogObserver) ?: ILogObserverProxy(_iob)
                } else null
                setLogObserver(_arg0)
                reply.writeNoException()
            }

            45 -> {
                if (reply == null) return false
                data.enforceInterface("com.belnovo.diodos.service.remote.IClashManager")
                // The boolean is decoded before the call so that setUiForeground receives true for
                // any nonzero int.
                val _arg0 = data.readInt() != 0
                setUiForeground(_arg0)
                reply.writeNoException()
            }

            else -> {
                // Codes not listed above go to Binder's own onTransact. That covers the standard
                // interface and dump queries, and for any other code it returns false.
                return super.onTransact(code, data, reply, flags)
            }
        }
        // Every handled branch that did not return false earlier falls through to here and reports
        // the transaction as handled.
        return true
    }
}
