/*
 * A kotlinx-serializable record of a uuid, a proxy and its selected value, all strings.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class SelectionBackup(
    val uuid: String,
    val proxy: String,
    val selected: String
)
