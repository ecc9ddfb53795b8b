/*
 * App-side entry to the core's extension commands: the method name and its JSON parameters go to
 * the service's clash manager (extCall), which hands them to the core; the core's reply string
 * comes back unparsed.
 */
package com.belnovo.diodos.mitm

import org.json.JSONObject

object CoreExt {

    suspend fun call(method: String, params: JSONObject): String? =
        withClash { extCall(method, params.toString()) }
}
