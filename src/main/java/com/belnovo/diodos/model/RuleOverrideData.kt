/*
 * Holds an enable flag, off by default, and a rule; serializable via kotlinx and Java.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class RuleOverrideData(
    val enable: Boolean = false,
    val rule: OverrideRule = OverrideRule()
) : java.io.Serializable
