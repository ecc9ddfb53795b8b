/*
 * Result types of the Netflix availability probes: one probe's outcome (whether the request
 * worked, whether the title is playable, the region seen and any error text) and the data read
 * from a Netflix page's embedded React context.
 */
package com.belnovo.diodos.util

import org.json.JSONObject

object NetflixDetector {

    data class NetflixTestResult(
        val testName: String,
        val success: Boolean,
        val playable: Boolean,
        val region: String?,
        val errorMessage: String? = null
    ) {
        /** A probe that got an answer: playable or not, in [region]. */
        constructor(testName: String, region: String?, playable: Boolean) :
            this(testName, true, playable, region, null)
    }

    data class ReactContextData(
        val graphqlData: JSONObject?,
        val region: String?
    )
}
