/*
 * Serializable rule pairing a regex with icon data of a chosen type, an enable flag and a
 * priority.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class ProxyIconRule(
    val id: String,
    val name: String,
    val regex: String,
    val iconType: IconType,
    val iconData: String,
    val enabled: Boolean = true,
    val priority: Int = 0
) {
    enum class IconType { BASE64, URL }
}
