/*
 * If openOutputStream returns null, nothing is written and no error is raised. The use block
 * closes the stream.
 */
package com.belnovo.diodos.activity

import android.net.Uri

/**
 * 将 content 以 UTF-8 写入指定的 URI
 */
internal fun SubscriptionConverterActivity.writeConfigToUri(uri: Uri, content: String) {
    contentResolver.openOutputStream(uri)?.use { outputStream ->
        outputStream.write(content.toByteArray(Charsets.UTF_8))
    }
}
