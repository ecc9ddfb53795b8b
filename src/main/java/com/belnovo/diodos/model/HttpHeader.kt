/*
 * Holds one request or response header as a name and value pair, read by Gson.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class HttpHeader(
    @SerializedName("name") val name: String = "",
    @SerializedName("value") val value: String = "",
)
