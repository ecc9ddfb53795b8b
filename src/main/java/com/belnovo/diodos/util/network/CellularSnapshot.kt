/*
 * Holds one immutable set of cellular readings, where nullable fields may be absent while the
 * Boolean flags and simCount always carry a value.
 */
package com.belnovo.diodos.util.network

/**
 * Being a data class, two snapshots are equal only when every field matches, and copy can change
 * single fields.
 */
data class CellularSnapshot(
    val hasTelephony: Boolean,
    val simReady: Boolean,
    val simCount: Int,
    val operatorName: String?,
    val networkOperatorName: String?,
    val mccMnc: String?,
    val countryIso: String?,
    val generation: String?,
    val networkType: String?,
    val roaming: Boolean?,
    val dataEnabled: Boolean?,
    val dataActive: Boolean,
    val signalLevel: Int?,
    val dbm: Int?,
    val rsrp: Int?,
    val rsrq: Int?,
    val sinr: Int?,
    val cellId: String?,
    val pci: Int?,
    val tac: Int?,
    val arfcn: Int?,
    val bands: String?,
    val ipv4: String?,
    val ipv6: String?,
    val needsPhonePermission: Boolean,
)
