/*
 * ECH settings where enable and configList have no defaults and must be passed, even as null.
 */
package com.belnovo.diodos.converter

data class EchOpts(
    val enable: Boolean?,
    val config: String? = null,
    val configList: String?,
    val dynamicRecordSizingDisabled: Boolean? = null,
)
