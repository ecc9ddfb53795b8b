/*
 * Where a profile's config.yaml is read from: the script-processed copy under effective/ when one
 * exists, else the imported copy, else the pending one. A directory counts only when it holds
 * config.yaml.
 */
package com.belnovo.diodos.service.store

import android.content.Context
import java.io.File
import java.util.UUID

object ProfileDirectories {
    @JvmStatic
    fun loadableProfileDir(context: Context, uuid: UUID): File? {
        val dir = context.filesDir.resolve("effective").resolve(uuid.toString())
        if (dir.resolve("config.yaml").exists()) return dir
        return rawProfileDir(context, uuid)
    }

    @JvmStatic
    fun rawProfileDir(context: Context, uuid: UUID): File? {
        val imported = context.filesDir.resolve("imported").resolve(uuid.toString())
        if (imported.resolve("config.yaml").exists()) return imported
        val pending = context.filesDir.resolve("pending").resolve(uuid.toString())
        if (pending.resolve("config.yaml").exists()) return pending
        return null
    }
}
