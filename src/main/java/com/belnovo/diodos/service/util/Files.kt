/*
 * The service's working directories under filesDir, and the profile-changed notice in extension
 * form.
 */
package com.belnovo.diodos.service.util

import android.content.Context
import java.io.File
import java.util.UUID

/** Committed profiles, one directory per uuid. */
val Context.importedDir: File
    get() = filesDir.resolve("imported")

/** Profiles being created or edited, one directory per uuid. */
val Context.pendingDir: File
    get() = filesDir.resolve("pending")

/** Scratch directory a fetch is validated in before it replaces a profile's files. */
val Context.processingDir: File
    get() = filesDir.resolve("processing")

fun Context.sendProfileChanged(uuid: UUID) {
    kotlin.io.sendProfileChanged(this, uuid)
}
