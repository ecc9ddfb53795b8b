/*
 * Writes exported configuration text as UTF-8 bytes to a URI through the content resolver.
 */
package com.belnovo.diodos.fragment

import android.net.Uri

internal suspend fun ConfigFragment.writeExportContent(uri: Uri, configContent: String) {
    requireContext().contentResolver.openOutputStream(uri)?.use { outputStream ->
        outputStream.write(configContent.toByteArray(Charsets.UTF_8))
    }
}
