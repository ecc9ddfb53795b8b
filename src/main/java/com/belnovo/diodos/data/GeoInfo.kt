/*
 * Holds map coordinates plus optional place names, and builds a readable location label from those
 * names.
 */
package com.belnovo.diodos.data

data class GeoInfo(
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    val country: String?,
    val countryCode: String?,
    val anycast: Boolean = false,
    val pop: String? = null
) {
    fun getLocationText(): String {
        val parts = mutableListOf<String>()
        city?.let { parts.add(it) }
        country?.let { parts.add(it) }
        // City and country join with a comma, one alone stands as is, and neither gives "Unknown".
        return if (parts.isNotEmpty()) parts.joinToString(", ") else "Unknown"
    }
}
