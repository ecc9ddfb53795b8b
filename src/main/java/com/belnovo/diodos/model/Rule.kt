/*
 * Stores one rule value under an id that defaults to a fresh random UUID.
 */
package com.belnovo.diodos.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Rule(
    val id: String = UUID.randomUUID().toString(),
    val value: String
) : java.io.Serializable
