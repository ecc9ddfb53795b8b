/*
 * Gson-mapped pair of module name and change description, both nullable and defaulting to null.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class HttpChange(
    @SerializedName("module")
    val module: String? = null,

    @SerializedName("description")
    val description: String? = null
)
