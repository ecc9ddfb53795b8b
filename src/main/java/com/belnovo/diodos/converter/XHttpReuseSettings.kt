/*
 * Groups five reuse limits, each a nullable String without default, so every one must be passed
 * explicitly.
 */
package com.belnovo.diodos.converter

data class XHttpReuseSettings(
    val maxConnections: String?,
    val maxConcurrency: String?,
    val cMaxReuseTimes: String?,
    val hMaxRequestTimes: String?,
    val hMaxReusableSecs: String?
)
