/*
 * Reads the whole document behind a URI as UTF-8 text, or null if no stream opens.
 */
package com.belnovo.diodos.fragment

import android.net.Uri

internal suspend fun ConfigFragment.readSelectedFileContent(uri: Uri): String? =
    requireContext().contentResolver.openInputStream(uri)?.use { stream ->
        stream.bufferedReader().readText()
    }
